package com.obroro.smartdoorbell;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.obroro.smartdoorbell";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.0.5";
    public static final int VERSION_CODE = 109;
}
