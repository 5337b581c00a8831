/*
 * Holds a login response: result text, account data and a device list.
 */
package com.evlalor.o_pitdev.data_structures.login;

import java.util.ArrayList;

public class LoginData {
    public String result;
    public data data;
    public ArrayList<device> devices;
}
