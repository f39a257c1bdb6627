package com.bravafen.tactical;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.bravafen.tactical.arpa";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "0.5.0";
  public static final boolean EXHIBITION = false;
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
