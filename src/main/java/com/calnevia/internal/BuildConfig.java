package com.calnevia.internal;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE = "com.calnevia.internal";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 148074;
  public static final String VERSION_NAME = "1.2.28";
  public static final String CONFIG_URL = "https://config.sdk.example/api/v1/config";
  public static final String LOG_URL = "https://logs.sdk.example/api/v1/logs";
  public static final boolean DEBUG_LOGS = false;
  public static final int BUILD_NUMBER = 47483640;
}
