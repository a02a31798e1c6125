package cn.thinkingdata.remoteconfig;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "cn.thinkingdata.remoteconfig";
    public static final String BUILD_TYPE = "release";
    // Fields from build type: release
    public static final String SDK_VERSION_NAME = "1.2.6";
}
