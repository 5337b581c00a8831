package com.evlalor.o_pitdev.data_structures;

/**
 * Holder for a project's server id, name and creation string.
 */
public class project {
    public String ServerId;
    public String Name;
    public String CreationData;
}
