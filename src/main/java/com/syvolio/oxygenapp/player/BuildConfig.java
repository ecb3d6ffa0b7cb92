package com.syvolio.oxygenapp.player;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.syvolio.oxygenapp.player";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "demo";
  public static final int VERSION_CODE = 48;
  public static final String VERSION_NAME = "0.0.48-api1-beta";
}
