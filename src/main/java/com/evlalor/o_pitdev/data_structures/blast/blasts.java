package com.evlalor.o_pitdev.data_structures.blast;

import java.util.ArrayList;

/**
 * Wrapper for a list of blasts plus a result string.
 */
public class blasts {
    public ArrayList<blast> blasts;
    public String result;

    public blasts(){
        blasts = new ArrayList<>();
    }
}
