package com.torletro.media;

/**
 * A subtitle time. The format names the fields in order ("hh:mm:ss,ms": hours, minutes,
 * seconds, milliseconds); msec holds the total in milliseconds.
 */
public class Time
{
    public int msec;

    public Time(String format, String value)
    {
        String[] names = format.split("[^a-zA-Z]+");
        String[] fields = value.trim().split("[^0-9]+");
        int total = 0;
        for (int i = 0; i < names.length && i < fields.length; i++) {
            if (fields[i].length() == 0)
                continue;
            int v = Integer.parseInt(fields[i]);
            if (names[i].equals("hh"))
                total += v * 3600000;
            else if (names[i].equals("mm"))
                total += v * 60000;
            else if (names[i].equals("ss"))
                total += v * 1000;
            else if (names[i].equals("ms"))
                total += v;
        }
        msec = total;
    }
}
