package cn.thinkingdata.remoteconfig;

public final class BuildConfig {
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "cn.thinkingdata.remoteconfig";
    public static final String SDK_VERSION_NAME = "1.3.1";
}
