package com.soltazo.spinshift;

/**
 * Constants for the `debug` build.
 */
public final class BuildConfig {
    public static final boolean DEBUG         = Boolean.parseBoolean("true");
    public static final String  APPLICATION_ID = "com.soltazo.spinshift.dev";
    public static final String  BUILD_TYPE    = "debug";
    public static final int     VERSION_CODE  = 7;
    public static final String  VERSION_NAME  = "0.3.5";
    public static final String  MEDIATION_QA_DEVICE = "";

    // --- Platform keys ---
    public static final String  SOLTAZO_ID_WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID";
    public static final String  SOLTAZO_ID_API_KEY       = "YOUR_API_KEY";
    public static final String  SOLTAZO_ID_APP_ID        = "YOUR_APP_ID";
    public static final String  SOLTAZO_ID_PROJECT_ID    = "YOUR_PROJECT_ID";

    // --- AdMob --- (Google's test ad unit IDs)
    public static final boolean ADS_ENABLED            = true;
    public static final String  AD_BANNER              = "ca-app-pub-3940256099942544/6300978111";
    public static final String  AD_INTERSTITIAL        = "ca-app-pub-3940256099942544/1033173712";
    public static final String  AD_REWARDED            = "ca-app-pub-3940256099942544/5224354917";
}
