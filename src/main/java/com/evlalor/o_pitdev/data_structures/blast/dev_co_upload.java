package com.evlalor.o_pitdev.data_structures.blast;

import java.util.ArrayList;

/**
 * Upload body pairing a blast id with per-hole comments; the constructor keeps the caller's list
 * itself, not a copy.
 */
public class dev_co_upload {
    public int blastId;
    public ArrayList<comment> holes;

    public dev_co_upload(int setBlastId, ArrayList<comment> setHoleComments) {
        blastId = setBlastId;
        holes = setHoleComments;
    }
}
