/*
 * Parses a line of five comma-separated values into a timestamp and the w, x, y, z float
 * components, in that order.
 */
package com.evlalor.o_pitdev.data_structures.deviation;

public class quarterion {
    public float w;
    public float x;
    public float y;
    public float z;
    public int  timestamp;
    public quarterion(String raw_string){
        String[] rawdata = raw_string.split(",");
        try {
            timestamp = Integer.parseInt(rawdata[0]);
            w = Float.parseFloat(rawdata[1]);
            x = Float.parseFloat(rawdata[2]);
            y = Float.parseFloat(rawdata[3]);
            z = Float.parseFloat(rawdata[4]);
        }catch (NumberFormatException n){
            timestamp = 0;
            w = 0.0f;
            x = 0.0f;
            y = 0.0f;
            z = 0.0f;
        }
    }
}
