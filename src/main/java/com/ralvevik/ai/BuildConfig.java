package com.ralvevik.ai;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ralvevik.ai";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.8.2";
  public static final int VERSION_CODE = 23;
  public static final String SERVER_URL = "https://backend.example";
}
