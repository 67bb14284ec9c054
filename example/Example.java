// Example: opens the board, switches single relays, all on and all off, runs one cycle, closes.
// Usage: java -cp target/classes example/Example.java SERIAL RELAYS MODE
import belvovik.BelvoVik;

public class Example
{
    public static void main(String[] args) {
        BelvoVik relays = new BelvoVik(args[0], Integer.parseInt(args[1]));
        if (relays.open() == 0)
            System.exit(1);
        relays.turnOn(1);
        relays.turnOn(3);
        relays.turnOff(1);
        relays.turnOff(3);
        relays.turnOnAll();
        relays.turnOffAll();
        relays.cycle(1, BelvoVik.CYCLEDELAY_MS_MIN, BelvoVik.CycleMode.valueOf(args[2]));
        relays.close();
    }
}
