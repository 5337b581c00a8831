/*
 * Data for one hole: label, number, id, position (x, y, z), angle, azimuth, length, survey points,
 * steps and raw probe readings, plus flags for matched, uploaded, imperial and local state. The
 * constructor gives every list an empty instance, so callers can add items without null checks.
 */
package com.evlalor.o_pitdev.data_structures.blast;

import com.evlalor.o_pitdev.data_structures.deviation.step;
import com.evlalor.o_pitdev.data_structures.probe_measurement;

import java.util.ArrayList;

public class hole {
    public String label;
    public int nu;
    public int id;
    public double x;
    public double y;
    public double z;
    public float angle;
    public float azimuth;
    public float length;
    public boolean uphole;
    public ArrayList<deviation_xy> survey;
    public ArrayList<step> steps;
    public ArrayList<probe_measurement> allData;
    public boolean matched;
    public boolean uploaded;
    public boolean imperial;
    public int step;
    public float offset;
    public boolean local;
    public String type;
    public String DevCo;
    /**
     * Defaults set here: uphole true, type "Production", empty strings for label and DevCo, and
     * all flags except uphole false; nu, x, y and z stay at Java's default of 0, and imperial
     * false.
     */
    public hole(){
        label = "";
        id = 0;
        angle = 0;
        azimuth = 0;
        length = 0;
        uphole = true;
        survey = new ArrayList<>();
        steps = new ArrayList<>();
        allData = new ArrayList<>();
        matched = false;
        uploaded = false;
        step = 0;
        offset = 0;
        local = false;
        type = "Production";
        DevCo = "";
        if (survey.size() > 1 && !(matched)){
            matched = true;
        }
    }
}
