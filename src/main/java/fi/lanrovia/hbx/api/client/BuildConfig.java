package fi.lanrovia.hbx.api.client;

public final class BuildConfig {
    public static final String APPLICATION_ID = "fi.example.operator";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final boolean DEBUG_HAL_COMMUNICATION = false;
    public static final String FLAVOR = "operator";
    public static final int VERSION_CODE = 552;
    public static final String VERSION_NAME = "20.01-release-build2020030316";
}
