package com.pelraro.aisocial;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.aisocial";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.1.0-production-candidate";
  public static final int VERSION_CODE = 2;
  public static final String API_BASE_URL = System.getProperty("api.base.url", "https://api.example/");
  public static final boolean CALL_SYSTEM_TELECOM = true;
}
