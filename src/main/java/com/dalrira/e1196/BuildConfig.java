package com.dalrira.e1196;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dalrira.e1196";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.8.0";
  public static final int VERSION_CODE = 14;
}
