/*
 * Plain JUnit checks of Utility's time formatters: 125000 ms gives "2:05", and 125 s and 3725 s
 * give "02:05" and "01:02:05".
 */
package com.ixvoza.bluetoothvoiceRecorder.UI;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilityTest {

    @Test
    public void formatsMillisecondsAsMinutesAndSeconds() {
        assertEquals("2:05", Utility.formateMilliSeccond(125000));
    }

    @Test
    public void displaysSecondsAsElapsedTime() {
        assertEquals("02:05", Utility.geTimeDisplay(125));
        assertEquals("01:02:05", Utility.geTimeDisplay(3725));
    }
}
