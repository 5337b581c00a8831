package com.evlalor.o_pitdev;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.evlalor.o_pitdev";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.4.4.3";
  public static final int VERSION_CODE = 38;
}
