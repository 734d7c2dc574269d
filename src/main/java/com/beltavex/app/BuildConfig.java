package com.beltavex.app;

/**
 * Per-build configuration constants.
 */
public final class BuildConfig {
    public static final boolean ALWAYS_PRO = true;

    public static final boolean ALLOW_WEB_CHECKOUT = false;

    public static final boolean WEBSITE_BUILD = true;

    public static final boolean AD_BLOCKER = false;

    public static final boolean STRICT_LOCK = false;

    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "play";
    public static final String CLIENT = "play";
    public static final String SITE_URL = "https://site.example";
    public static final String VERSION_NAME = "2.1";
    public static final int VERSION_CODE = 5;
    public static final String APPLICATION_ID = "com.beltavex.app";
    public static final boolean DEBUG = false;
}
