package com.draverel.udl2config;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.draverel.uDL2Config";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1010107;
  public static final String VERSION_NAME = "1.1.1";
}
