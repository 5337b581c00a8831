/*
 * Holds one reading of angle, heading and integer timestamp, all set by the constructor.
 */
package com.evlalor.o_pitdev.data_structures.deviation;

public class deviation {
    public double angle;
    public double heading;
    public int timestamp;
    public deviation(double angle, double heading, int timestamp){
        this.angle = angle;
        this.heading = heading;
        this.timestamp = timestamp;
    }
}
