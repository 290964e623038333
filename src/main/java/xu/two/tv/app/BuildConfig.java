package xu.two.tv.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "upadmarket.app";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "upadmarket";
  public static final int VERSION_CODE = 55;
  public static final String VERSION_NAME = "3.1.5";

  public static final boolean isPringLog = false;
  public static final String channel_name = "upadmarket";
}
