package com.m2m.ui;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.m2m.swisscom";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "swisscom";
  public static final int VERSION_CODE = 19;
  public static final String VERSION_NAME = "1.9.15-RC7";
}
