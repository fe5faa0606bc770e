/*
 * Represents one alarm as hour, minute, track and days, and converts it to and from one packed
 * integer. The hour is in bits 24–31, the minute in 16–23, the track in 8–15 and the day mask in
 * 0–7. The adapter and fragment dialogs build the same layout by hand before sending it over the
 * connection.
 */
package com.weltenex.mpswifi_ws;

public class Alarms
{
    int hour;
    int minute;
    int track;
    AlarmDays days;

    /**
     * Each field must fit in eight bits, or it spills into the next field's byte. With hour 7,
     * minute 30, track 5 and days 34, the result is 119407906.
     */
    public int Enconde()
    {
        int configuration = 0;
        configuration = hour << 8 | minute;
        configuration = configuration << 8 | track;
        configuration = configuration << 8 | days.Integer_Encode();
        return configuration;
    }

    /**
     * Reverses Enconde by shifting each byte down and masking it to 0–255. It then reads bits 0 to
     * 6 of the low byte into the days in Sunday-to-Saturday order, and bit 7 is not read.
     */
    public Alarms(int configuration)
    {
        //Extraer configuracion
        this.hour = (configuration>>24) & 0xff;
        this.minute = (configuration >>16) & 0xff;
        this.track = (configuration >>8 ) & 0xff;

        int encodeDays = configuration & 0xff;

        //Extraer los dias
        this.days = new AlarmDays(
                ((encodeDays) & 1) == 1,
                ((encodeDays>>1) & 1) == 1,
                ((encodeDays>>2) &1) == 1,
                ((encodeDays>>3) & 1) ==1,
                ((encodeDays>>4) &1   ) == 1,
                ((encodeDays>>5) &1   ) == 1,
                ((encodeDays>>6) & 1)  ==1);
    }
    public Alarms(int hour,int minute,int track,AlarmDays days)
    {
        this.hour = hour;
        this.minute = minute;
        this.track = track;
        this.days = days;
    }

}
