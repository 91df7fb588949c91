package com.ixvilia.gdknjkkjyxgs;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.ixvilia.gdknjkkjyxgs";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 20260123;
  public static final String VERSION_NAME = "1.0.202601231809";
}
