package com.evlalor.o_pitdev.data_structures.blast;

import com.google.gson.annotations.SerializedName;

/**
 * Three-dimensional point whose SerializedName annotations fix the Gson keys as upper-case X, Y
 * and Z.
 */
public class deviation_xy {
    @SerializedName("X")
    public float X;
    @SerializedName("Y")
    public float Y;
    @SerializedName("Z")
    public float Z;

    public deviation_xy(float pX, float pY, float pZ){
        X = pX;
        Y = pY;
        Z = pZ;
    }
}
