/*
 * Compile-time constants for this build: application id, build type and flavor, version code and
 * name, server base addresses, and switches for debug, test server, mock data and analytics. Java
 * inlines these static final primitives and Strings wherever they are used.
 */
package hk.calberio.kdg;

public final class AppConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "hk.calberio.kdg";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "g_umeng_release";
  public static final int VERSION_CODE = 682;
  public static final String VERSION_NAME = "1.1.2";
  public static final String BASE_URL = "https://app.example/";
  public static final String PAY_URL = "https://pay.example/";
  public static final boolean IS_TEST_SERVER = false;
  public static final boolean ENABLE_MOCK = false;
  public static final boolean ENABLE_ANALYTICS = true;
}
