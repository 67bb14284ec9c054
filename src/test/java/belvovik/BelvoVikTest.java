/*
 * Tests BelvoVik against the jd2xx.JD2XX class, which opens only the serial number given in the
 * system property jd2xx.serial and prints each written byte as a "pins" line of eight binary
 * digits. Before each test, System.out is redirected into a buffer. Each test opens a board
 * through open() and compares the values that pins() parses from that buffer with an expected
 * sequence. The after-hook restores System.out and closes the last board opened.
 */
package belvovik;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs BelvoVik against the jd2xx.JD2XX stand-in and reads the pins that it prints. */
public class BelvoVikTest
{
    private static final String SERIAL = "TEST01";
    private final PrintStream out = System.out;
    private ByteArrayOutputStream printed;
    private BelvoVik relays;

    @BeforeClass
    public static void attachBoard() {
        // This must be set before any open, since JD2XX compares the requested serial number with
        // this property.
        System.setProperty("jd2xx.serial", SERIAL);
    }

    @Before
    public void capture() {
        printed = new ByteArrayOutputStream();
        // Autoflush pushes each println into the buffer before pins() reads it.
        System.setOut(new PrintStream(printed, true));
    }

    @After
    public void release() {
        System.setOut(out);
        if (relays != null)
            relays.close();
    }

    private BelvoVik open(int numRelays) {
        relays = new BelvoVik(SERIAL, numRelays);
        assertEquals(1, relays.open());
        return relays;
    }

    /** The pin states written since the last call, one "pins" line each. */
    private List<Integer> pins() {
        List<Integer> values = new ArrayList<Integer>();
        for (String line : printed.toString().split("\n"))
            if (line.startsWith("pins "))
                values.add(Integer.parseInt(line.substring(5).trim(), 2));
        // Resetting the buffer makes each call return only the writes since the previous call.
        printed.reset();
        return values;
    }

    @Test
    public void openAndClose() {
        assertEquals(0, new BelvoVik("UNKNOWN", 4).open());
        BelvoVik board = new BelvoVik(SERIAL, 4);
        assertEquals(1, board.open());
        assertEquals(1, board.close());
        assertEquals(0, board.close());

        BelvoVik unnamed = new BelvoVik("", 4);
        assertEquals(1, unnamed.open());
        assertEquals(0, unnamed.turnOn(1));
        // An empty list means no byte reached the pins.
        assertEquals(List.of(), pins());
    }

    @Test
    public void allOnAllOff() {
        open(4);
        assertEquals(1, relays.turnOnAll());
        assertEquals(1, relays.turnOffAll());
        assertEquals(List.of(0b1111, 0), pins());
        relays.close();

        open(8).turnOnAll();
        assertEquals(List.of(0xFF), pins());
        relays.close();

        // Relay counts 0 and 9 are expected to fall back to four relays, so turnOnAll writes
        // 0b1111.
        for (int outOfRange : new int[] {0, 9}) {
            open(outOfRange).turnOnAll();
            assertEquals(List.of(0b1111), pins());
            relays.close();
        }
    }

    @Test
    public void oneRelay() {
        open(4);
        assertEquals(1, relays.turnOn(1));
        assertEquals(1, relays.turnOn(3));
        assertEquals(1, relays.turnOff(1));
        // Relay n maps to bit n-1, so turning on 1 and then 3 writes 0b001 and then 0b101.
        assertEquals(List.of(0b001, 0b101, 0b100), pins());

        assertEquals(0, relays.turnOn(0));
        assertEquals(0, relays.turnOn(9));
        assertEquals(0, relays.turnOff(0));
        assertEquals(0, relays.turnOff(9));
        assertEquals(List.of(), pins());

        relays.close();
        assertEquals(0, relays.turnOn(2));
        // The relay state survives close and reopen: relay 3 is still on, so turning on relay 1
        // writes 0b101.
        assertEquals(1, relays.open());
        relays.turnOn(1);
        assertEquals(List.of(0b101), pins());
    }

    @Test
    public void cycle() {
        open(4);
        relays.cycle(1, BelvoVik.CYCLEDELAY_MS_MIN, BelvoVik.CycleMode.BINARYCOUNTER);
        // Each run is expected to start and end by writing 0, with the counter stepping from 0 to
        // 15 in between.
        assertEquals(List.of(0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 0), pins());
        relays.cycle(1, BelvoVik.CYCLEDELAY_MS_MIN, BelvoVik.CycleMode.SHIFTONE);
        assertEquals(List.of(0, 1, 2, 4, 8, 0), pins());
        relays.cycle(2, BelvoVik.CYCLEDELAY_MS_MIN, BelvoVik.CycleMode.KNIGHTRIDER);
        assertEquals(List.of(0, 1, 2, 4, 8, 4, 2, 1, 2, 4, 8, 4, 2, 1, 0), pins());
        relays.cycle(1, BelvoVik.CYCLEDELAY_MS_MIN, BelvoVik.CycleMode.SHIFTFOUR);
        assertEquals(List.of(0, 1, 3, 7, 15, 14, 12, 8, 0, 0), pins());

        // A count of 0 or a delay below CYCLEDELAY_MS_MIN is expected to write nothing at all.
        relays.cycle(0, BelvoVik.CYCLEDELAY_MS_MIN, BelvoVik.CycleMode.SHIFTONE);
        relays.cycle(1, BelvoVik.CYCLEDELAY_MS_MIN - 1, BelvoVik.CycleMode.SHIFTONE);
        assertEquals(List.of(), pins());
    }
}
