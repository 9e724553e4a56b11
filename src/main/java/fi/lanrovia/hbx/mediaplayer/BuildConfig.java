package fi.lanrovia.hbx.mediaplayer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "fi.lanrovia.hbx.mediaplayer";
  /**
   * @deprecated APPLICATION_ID is misleading in libraries. For the library package name use LIBRARY_PACKAGE_NAME
   */
  @Deprecated
  public static final String APPLICATION_ID = "fi.lanrovia.hbx.mediaplayer";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "visualonalcom";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
