package ego.emy.vibrator;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ego.emy.vibrator";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "xXx";
  public static final int VERSION_CODE = 5;
}
