/*
 * Holds a status response: a result text and a device list.
 */
package com.evlalor.o_pitdev.data_structures.login;

import java.util.ArrayList;

public class status {
    public ArrayList<device> devices;
    public String result;
}
