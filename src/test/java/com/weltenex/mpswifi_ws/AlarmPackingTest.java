/*
 * Checks how an alarm packs into one int and back, and how its days turn into a bit value and a
 * Spanish list.
 */
package com.weltenex.mpswifi_ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Alarms and AlarmDays: hour, minute, track and days one byte each, days bit 0 Sunday to bit 6 Saturday. */
public class AlarmPackingTest {

    @Test
    public void packsAndUnpacksOneByteEachHourHighest() {
        AlarmDays mondayFriday = new AlarmDays(false, true, false, false, false, true, false);
        // 7, 30 and 5 are 0x07, 0x1E and 0x05, and Monday at bit 1 plus Friday at bit 5 make 0x22.
        assertEquals(0x071E0522, new Alarms(7, 30, 5, mondayFriday).Enconde());
        Alarms back = new Alarms(0x171E05A2);
        assertEquals(23, back.hour);
        assertEquals(30, back.minute);
        assertEquals(5, back.track);
        // The days byte was 0xA2, yet only the seven day bits come back: 0x22, or 34.
        assertEquals(34, back.days.Integer_Encode());
    }

    @Test
    public void dayBitsAndTextRunFromSundayToSaturday() {
        AlarmDays all = new AlarmDays(true, true, true, true, true, true, true);
        assertEquals(0x7F, all.Integer_Encode());
        assertEquals("Dom - Lun - Mar - Mier - Jue - Vie - Sab", all.String_Enconde());
        // A days byte of 8 is bit 3 alone, which is Wednesday.
        AlarmDays wednesday = new Alarms(8).days;
        assertTrue(wednesday.wednesday);
        assertFalse(wednesday.sunday || wednesday.thursday);
        assertEquals("Mier", wednesday.String_Enconde());
        assertEquals("", new AlarmDays(false, false, false, false, false, false, false).String_Enconde());
    }
}
