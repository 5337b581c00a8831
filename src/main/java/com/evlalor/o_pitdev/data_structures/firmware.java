package com.evlalor.o_pitdev.data_structures;

/**
 * Holder for a firmware version, file name and date, all strings.
 */
public class firmware {
    public String version;
    public String filename;
    public String date;
}
