/*
 * Holds which of the seven weekdays an alarm is set for and turns that set into two forms: a short
 * Spanish label list for display, and a seven-bit mask with Sunday in bit 0 up to Saturday in bit
 * 6. Alarms packs the mask into the low byte of its configuration integer and rebuilds an instance
 * from it.
 */
package com.weltenex.mpswifi_ws;

class AlarmDays
{
    boolean sunday;
    boolean monday;
    boolean tuesday;
    boolean wednesday;
    boolean thursday;
    boolean friday;
    boolean saturday;


    /**
     * Appends each set day in week order and adds the " - " separator only once the string is
     * non-empty, so Sunday and Monday give "Dom - Lun" and no day set gives an empty string.
     */
    public String String_Enconde()
    {
        String alarmDays="";
        alarmDays+=sunday ? "Dom" : "";
        alarmDays+=monday ? (alarmDays.equals("") ? "Lun" :" - Lun") : "";
        alarmDays+=tuesday ? (alarmDays.equals("") ? "Mar" :" - Mar") :"";
        alarmDays+=wednesday ? (alarmDays.equals("") ? "Mier" :" - Mier") :"";
        alarmDays+=thursday ? (alarmDays.equals("") ? "Jue" : " - Jue") : "";
        alarmDays+=friday ? (alarmDays.equals("") ? "Vie" : " - Vie" ) : "";
        alarmDays+=saturday ? (alarmDays.equals("") ? "Sab" : " - Sab" ) : "";

        return alarmDays;
    }
    /**
     * Saturday is shifted in first so it ends in bit 6 and Sunday in bit 0; Sunday and Monday give
     * 0b0000011, which is 3, and all seven days give 127.
     */
    public int Integer_Encode()
    {
        return (((((((saturday ? 1 : 0) << 1 |
                (friday ? 1 : 0)) << 1 |
                (thursday ? 1 : 0)) << 1 |
                (wednesday ? 1 : 0)) << 1 |
                (tuesday ? 1 : 0)) << 1 |
                (monday ? 1 : 0)) << 1 |
                (sunday ? 1 : 0));
    }

    public AlarmDays(boolean sunday, boolean monday, boolean tuesday, boolean wednesday, boolean thursday, boolean friday, boolean saturday)
    {
        this.sunday = sunday;
        this.monday = monday;
        this.tuesday = tuesday;
        this.wednesday = wednesday;
        this.thursday = thursday;
        this.friday = friday;
        this.saturday = saturday;
    }
}
