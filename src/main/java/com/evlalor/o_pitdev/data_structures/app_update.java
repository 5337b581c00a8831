/*
 * Holder for an update's version and date, both kept as strings.
 */
package com.evlalor.o_pitdev.data_structures;

public class app_update {
    public String version;
    public String date;
}
