package com.evlalor.o_pitdev.data_structures.blast;

/**
 * Text comment attached to a hole, identified by its number.
 */
public class comment {
    public int holeNu;
    public String comment;

    public comment(int setNu, String setComment){
        holeNu = setNu;
        comment = setComment;
    }
}
