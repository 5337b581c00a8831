/*
 * Holds one summarised deviation result: X, Y and Z deltas, angle, azimuth, a hole position index
 * and a stable flag, all public fields set once by the constructor.
 */
package com.evlalor.o_pitdev.data_structures.deviation;

public class deviation_resume {
    public double delta_x;
    public double delta_y;
    public double delta_z;
    public double angle;
    public double azimuth;
    public int hole_pos;
    public boolean stable;
    public deviation_resume(double delta_x, double delta_y, double delta_z, double angle, double azimuth,int hole_pos,boolean stable){
        this.delta_x = delta_x;
        this.delta_y = delta_y;
        this.delta_z = delta_z;
        this.angle = angle;
        this.azimuth = azimuth;
        this.hole_pos = hole_pos;
        this.stable = stable;
    }
}
