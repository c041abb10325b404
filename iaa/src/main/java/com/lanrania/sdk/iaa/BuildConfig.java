package com.lanrania.sdk.iaa;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final String LIBRARY_PACKAGE_NAME = "com.lanrania.sdk.iaa";
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final long VERSION_CODE = 3L;
  public static final String VERSION_NAME = "1.0.2";
}
