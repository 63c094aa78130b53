package dev.voicekey.ime;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "dev.voicekey.ime";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 30;
    public static final String VERSION_NAME = "0.6.20";
    public static final String SERVER_HOST = "server.example";
    public static final boolean CLOUD_SERVER = true;
}
