/*
 * Pairs a hole number with its list of survey points for upload.
 */
package com.evlalor.o_pitdev.data_structures.blast;

import java.util.ArrayList;

public class IdAndPoints {
    public int holeId;

    public ArrayList<deviation_xy> points;
}
