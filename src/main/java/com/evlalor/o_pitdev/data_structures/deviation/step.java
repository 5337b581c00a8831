/*
 * Holds one measured hole step; a new step starts stable, with angle and heading at zero.
 */
package com.evlalor.o_pitdev.data_structures.deviation;

public class step {
        public float angle;
        public float heading;
        public boolean stable;
        public long timestamp;

        public step(long timestamp){
            this.stable = true;
            this.timestamp = timestamp;
        }
}
