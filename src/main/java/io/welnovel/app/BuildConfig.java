package io.welnovel.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "io.welnovel.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1002553;
  public static final String VERSION_NAME = "1.2.553";
}
