package be.mt.fourtalk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "be.mt.fourtalk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pushwoosh";
  public static final int VERSION_CODE = 83953924;
  public static final String VERSION_NAME = "5.1.9.4";
}
