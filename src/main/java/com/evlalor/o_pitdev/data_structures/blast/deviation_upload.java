/*
 * Builds a deviation upload body from a blast: one IdAndPoints per hole, carrying the hole's nu
 * and its survey list by reference.
 */
package com.evlalor.o_pitdev.data_structures.blast;

import java.util.ArrayList;

public class deviation_upload {
    public int blastId;
    public ArrayList<IdAndPoints> holes;

    public deviation_upload(blast blast, String blastId){
        holes = new ArrayList<IdAndPoints>();
        for (hole hole : blast.holes){
            IdAndPoints mIdAndPoints = new IdAndPoints();
            mIdAndPoints.points = hole.survey;
            mIdAndPoints.holeId = hole.nu;
            // Only matched holes are kept; with three holes and only the second matched, the list
            // has one entry.
            if (hole.matched){
                holes.add(mIdAndPoints);
            }

        }
        // Integer.parseInt throws NumberFormatException for an id such as "12a", after the list is
        // built.
        this.blastId = Integer.parseInt(blastId);
    }
}
