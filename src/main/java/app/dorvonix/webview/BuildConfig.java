package app.dorvonix.webview;

public final class BuildConfig {

    public static final String APPLICATION_ID = "app.dorvonix.webview";

    public static final String BUILD_TYPE = "release";

    public static final String VERSION_NAME = "2.7";

    public static final int VERSION_CODE = 18;

    public static final boolean DEBUG = false;

    public static final boolean FULL_PERMISSIONS = true;

}
