package com.peldenex.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.peldenex.app";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 61;
  public static final String VERSION_NAME = "1.2.40";
  public static final String API_BASE_URL = "https://app-service.example";
  public static final String UPDATE_URL = "https://app-service.example/downloads/version.json";
}
