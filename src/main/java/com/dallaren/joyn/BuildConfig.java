package com.dallaren.joyn;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dallaren.joyn";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 983;
  public static final String VERSION_NAME = "1.2.983";
  public static final String ACCOUNT_TYPE = "com.dallaren.joyn";
  public static final String API_URL = System.getProperty("joyn.api.url", "https://mobile-api.example");
}
