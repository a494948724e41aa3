package de.valvovel.romanische_kirchen;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.valvovel.romanische_kirchen";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 314;
  public static final String VERSION_NAME = "1.3.4";
}
