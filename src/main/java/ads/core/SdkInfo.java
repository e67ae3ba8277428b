/*
 * Fixed build constants: build type, debug flag, flavor, package name and version.
 */
package ads.core;

public final class SdkInfo {
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "";
    public static final String PACKAGE_NAME = "com.example.adsdk";
    public static final int VERSION_CODE = 242;
    public static final String VERSION_NAME = "2.4.2";
}
