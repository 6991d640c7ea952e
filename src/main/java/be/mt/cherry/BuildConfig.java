package be.mt.cherry;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "be.mt.cherry";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "pushwoosh";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
    public static final boolean HOLD_DURING_IP2IP = false;
}
