/*
 * Describes one device: serial number, active flag, begin and end dates.
 */
package com.evlalor.o_pitdev.data_structures.login;

public class device {
    public boolean active;
    public String begin_date;
    public String end_date;
    public String serial_nu;
}
