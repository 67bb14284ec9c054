/*
 * Drives a relay board through a JD2XX handle in bit-bang mode, where each byte written sets one
 * relay per bit, with bit 0 as relay 1. Callers construct with a serial number and relay count,
 * call open() before any writes, and call close() to release the handle. The field currentValue
 * mirrors the last byte written, so turnOn and turnOff can change a single bit. cycle() plays
 * timed patterns and ends with all relays off. Methods report 1 for success and 0 for a device
 * error; sendRawValue also reports -1 for an out-of-range byte.
 */
package belvovik;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import jd2xx.JD2XX;

public class BelvoVik
{
    private static final int RELAYNUMBER_MIN = 1;
    private static final int RELAYNUMBER_MAX = 8;
    /**
     * Lower bound in milliseconds; cycle() returns without touching the relays when given a
     * smaller delay.
     */
    public static final int CYCLEDELAY_MS_MIN = 100;
    /**
     * With an empty serial number, open() skips the device entirely and still returns 1.
     */
    public String serialNumber = "";
    public enum CycleMode
    {
        BINARYCOUNTER,
        SHIFTONE,
        KNIGHTRIDER,
        SHIFTFOUR
    }
    /**
     * Static, so every BelvoVik instance drives the same device handle, whatever serial number
     * each one holds.
     */
    private static JD2XX board = new JD2XX();
    /**
     * Set only after a write succeeds, so a failed write leaves the previous state in place.
     */
    private int currentValue = 0;
    /**
     * Default of 4, kept when the constructor rejects the count. It bounds turnOnAll and the cycle
     * patterns, but turnOn and turnOff still accept relays 1 through 8.
     */
    private int relayCount = 4;
    
    public BelvoVik (String serialNumber, int numRelays) {
        this.serialNumber = serialNumber;
        if (numRelays >= RELAYNUMBER_MIN && numRelays <= RELAYNUMBER_MAX)
            relayCount = numRelays;
        else
            System.out.println("invalid number of relays.  using default: " + relayCount);            
    }

    public int open()
    {
        int status = 1;
        
        if (!serialNumber.equals(""))
        {
            try {
                board.openBySerialNumber(serialNumber);
                // The open status becomes whatever setBitMode reports, so an open followed by a
                // failed mode change returns 0.
                status = setBitMode ();
            } 
            catch (IOException ex) {
                Logger.getLogger(BelvoVik.class.getName()).log(Level.SEVERE, null, ex);
                status = 0;
            }
        }
        
        return status;
    }
        
    private int setBitMode ()
    {
        int status = 1;
                
        try {
            // all pins as outputs, asynchronous bit-bang mode
            board.setBitMode(0xFF, 1);
        } 
        catch (IOException ex) {
            // A driver failure is logged and reported as 0 rather than thrown.
            Logger.getLogger(BelvoVik.class.getName()).log(Level.SEVERE, null, ex);
            status = 0;
        }
        
        return status;
    }
    
    public int close()
    {
        int status = 1;
        
        try {
            board.close();
        } 
        catch (IOException ex) {
            Logger.getLogger(BelvoVik.class.getName()).log(Level.SEVERE, null, ex);
            status = 0;
        }
        
        return status;
    }
    
    private int sendRawValue (int val) {
        int status = 1;
        // Always 2^8 - 1 = 255, independent of relayCount. For example, 300 prints a message and
        // returns -1 without writing.
        int maxVal = (int)(Math.pow(2, RELAYNUMBER_MAX) - 1);
        
        if (val >= 0 && val <= maxVal)
        {
            try {
                board.write(val);
                currentValue = val;
            } catch (IOException ex) {
                Logger.getLogger(BelvoVik.class.getName()).log(Level.SEVERE, null, ex);
                status = 0;
            }
        }
        else
        {
            System.out.println("invalid value: " + val  + ". must be a number 0 through " + maxVal);
            status = -1;
        }
        return status;
    }
    
    public int turnOnAll() {
        // With 4 relays this is 2^4 - 1 = 15 (0b1111), which replaces the whole byte, so relays 5
        // to 8 are switched off.
        return sendRawValue((int)(Math.pow(2, relayCount) - 1));
    }
    
    public int turnOffAll() {
        return sendRawValue(0);
    }
        
    public int turnOn (int relayNumber) {
        int status = 1;
        int val = 0;
        if (relayNumber >= RELAYNUMBER_MIN && relayNumber <= RELAYNUMBER_MAX) {   
            // For relay 3, 1 << 2 = 4, so a currentValue of 0b0001 becomes 0b0101.
            val = currentValue | (0x01 << (relayNumber-1));
            status = sendRawValue(val);
        }
        else {
            System.out.println("invalid relay number: " + relayNumber + ".  must be a number 1 through 8. ");
            status = 0;
        }
        return status;
    }
    
    public int turnOff (int relayNumber) {
        int status = 1;
        int val = 0;
        if (relayNumber >= RELAYNUMBER_MIN && relayNumber <= RELAYNUMBER_MAX) {
            // For relay 1 with currentValue 5 (0b0101), the mask ~1 clears bit 0 and leaves 4.
            val = currentValue & (~(0x01 << (relayNumber-1)));
            status = sendRawValue(val);
        }
        else {
            System.out.println("invalid relay number: " + relayNumber + ".  must be a number 1 through 8. ");
            status = 0;
        }
        return status;
    }
    
    /**
     * Blocks the calling thread for roughly delay_ms per write and ignores the write results.
     */
    public void cycle (int numberOfCycles, int delay_ms, CycleMode mode) {

        if (numberOfCycles < 1) {
            System.out.println("invalid number of cycles: " + numberOfCycles);
            return;
        }
        
        if (delay_ms < CYCLEDELAY_MS_MIN) {
            System.out.println("invalid delay time: " + delay_ms + ". must be >=" + CYCLEDELAY_MS_MIN);
            return;
        }

        try {   
            sendRawValue(0);
            for (int cycle=0; cycle<numberOfCycles; cycle++) {
                switch (mode) {
                
                    case BINARYCOUNTER:
                    
                        // With 4 relays this counts the values 0 through 15.
                        for (int i=0; i<(int)Math.pow(2, relayCount); i++) {
                            sendRawValue(i);
                            Thread.sleep(delay_ms);
                        }
                        break;
                        
                    case SHIFTONE:
                        
                        for (int i=0; i<relayCount; i++) {
                            sendRawValue(0x01 << i);
                            Thread.sleep(delay_ms);
                        }
                        break;
                        
                    case KNIGHTRIDER:

                        // Only the first pass lights relay 1 up front, because each later pass
                        // starts right after the previous pass ended on relay 1. With 4 relays the
                        // first pass writes 1,2,4,8,4,2,1 and later passes write 2,4,8,4,2,1.
                        if (cycle == 0) {
                            sendRawValue(0x01);
                            Thread.sleep(delay_ms);
                        }
                        
                        for (int i=1; i<relayCount; i++) {
                            sendRawValue(0x01 << i);
                            Thread.sleep(delay_ms);
                        }
                        // Starting at relayCount-2 avoids writing the top relay twice in a row.
                        for (int i=(relayCount-2); i >= 0; i--) {
                            sendRawValue(0x01 << i);
                            Thread.sleep(delay_ms);
                        }
                        break;

                    case SHIFTFOUR:
                        // Bits accumulate through currentValue here. With 4 relays the writes are
                        // 1,3,7,15 and then 14,12,8,0.
                        for (int i=1; i <= relayCount; i++) {
                            turnOn(i);
                            Thread.sleep(delay_ms);
                        }
                        for (int i=1; i <= relayCount; i++) {
                            turnOff(i);
                            Thread.sleep(delay_ms);
                        }
                        break;
                }
            }
            // Leaves all relays off afterwards; an interrupt during a sleep does so below.
            sendRawValue(0);
        } catch (InterruptedException ex) {
            // An interrupt still turns all relays off and restores the interrupt flag so callers
            // can detect it.
            Logger.getLogger(BelvoVik.class.getName()).log(Level.SEVERE, null, ex);
            sendRawValue(0);
            Thread.currentThread().interrupt();
        }
    }
}
