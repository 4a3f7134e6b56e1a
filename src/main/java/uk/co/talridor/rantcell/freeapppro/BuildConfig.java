package uk.co.talridor.rantcell.freeapppro;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "uk.co.talridor.rantcell.freeapppro";

  public static final String BUILD_TYPE = "release";

  public static final String VERSION_NAME = "1.0.56";

  public static final int VERSION_CODE = 74;
}
