package com.oblerex.lpromis5.mobile.mobileyzgt;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.oblerex.lpromis5.mobile.mobileyzgt";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 5215453;
  public static final String VERSION_NAME = "5.2.1.5453";
}
