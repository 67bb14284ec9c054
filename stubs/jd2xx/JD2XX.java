// Stand-in for jd2xx.JD2XX, the Java wrapper of FTDI's D2XX USB driver, with only the members that
// BelvoVik calls. It drives no device: it stands for one attached board whose serial number is the
// system property jd2xx.serial, and prints each byte written as its 8 pin states, bit 0 (relay 1) on
// the right. On a real machine the jd2xx jar and FTDI's driver take its place.
package jd2xx;

import java.io.IOException;

public class JD2XX
{
    private boolean open = false;

    public JD2XX() {
    }

    public void openBySerialNumber(String serialNumber) throws IOException {
        if (!serialNumber.equals(System.getProperty("jd2xx.serial")))
            throw new IOException("no board with serial number " + serialNumber);
        open = true;
    }

    public void setBitMode(int mask, int mode) throws IOException {
        checkOpen();
    }

    public void close() throws IOException {
        checkOpen();
        open = false;
    }

    public void write(int value) throws IOException {
        checkOpen();
        System.out.println("pins " + Integer.toBinaryString(0x100 | (value & 0xFF)).substring(1));
    }

    private void checkOpen() throws IOException {
        if (!open)
            throw new IOException("board is not open");
    }
}
