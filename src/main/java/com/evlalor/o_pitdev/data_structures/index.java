package com.evlalor.o_pitdev.data_structures;

/**
 * Empty class with no fields or methods.
 */
public class index {
}
