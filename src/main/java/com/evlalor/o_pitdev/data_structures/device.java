package com.evlalor.o_pitdev.data_structures;

import java.util.Date;

/**
 * Holder for a device serial number, its active flag and begin/end dates.
 */
public class device {
    public String serial_nu;
    public Date begin_date;
    public Date end_date;
    public boolean active;
}
