package com.evlalor.o_pitdev.data_structures;

/**
 * Angle and roll set by the constructor; deviation is left at 0.
 */
public class factory_calibration {
    public float angle,roll,deviation;

    public factory_calibration(float setAngle, float setRoll){
        angle = setAngle;
        roll = setRoll;
    }
}
