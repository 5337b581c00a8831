/*
 * Blast record: id, name, access level, coordinates, location name, magnetic correction and its
 * holes. A new instance starts with local false, a correction of 0 and an empty hole list.
 */
package com.evlalor.o_pitdev.data_structures.blast;

import java.util.ArrayList;

public class blast {
    public int id;
    public String blast_name;
    public int access_level;
    public double location_lat;
    public double location_lon;
    public ArrayList<hole> holes;
    public String result;
    public boolean local = false;
    public String location_name;
    public float magnectic_correction = 0;

    public blast(){
        holes = new ArrayList<>();
    }
}
