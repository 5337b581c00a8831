package com.evlalor.o_pitdev.data_structures;

/**
 * One probe reading: angle, azimuth and an integer epoch, all set only through the constructor.
 */
public class probe_measurement {
    public float angle;
    public float azimuth;
    public int epoch;

    public probe_measurement(float set_angle, float set_azimuth, int set_epoch){
        angle = set_angle;
        azimuth = set_azimuth;
        epoch = set_epoch;
    }
}
