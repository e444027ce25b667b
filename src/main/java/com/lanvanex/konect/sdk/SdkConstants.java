/*
 * Resolves the scheme, host and port for the API, log and ad servers. Each getter picks a public
 * static test override first, then the sandbox value when the Sdk config is in test mode, then the
 * production value. resetTestParams clears every override so the config decides again.
 */
package com.lanvanex.konect.sdk;

final class SdkConstants {
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static final String TAG = "Fello";

    private static final String PRODUCTION_API_HOST = "notification.vendor.example";
    private static final String PRODUCTION_LOG_HOST = "notification.vendor.example";
    private static final String PRODUCTION_AD_HOST = "ad.api.vendor.example";

    private static final String SANDBOX_API_HOST = "sandbox.vendor.example";
    private static final String SANDBOX_LOG_HOST = "sandbox.vendor.example";
    private static final String SANDBOX_AD_HOST = "sandbox.ads.partner.example";

    private static final String PRODUCTION_API_SCHEME = "https";
    private static final String PRODUCTION_LOG_SCHEME = "https";
    private static final String PRODUCTION_AD_SCHEME = "https";

    private static final String SANDBOX_API_SCHEME = "http";
    private static final String SANDBOX_LOG_SCHEME = "http";
    private static final String SANDBOX_AD_SCHEME = "http";

    private static final int PRODUCTION_API_PORT = 9261;
    private static final int PRODUCTION_LOG_PORT = 9261;
    private static final int PRODUCTION_AD_PORT = 443;

    private static final int SANDBOX_API_PORT = 9261;
    private static final int SANDBOX_LOG_PORT = 9261;
    private static final int SANDBOX_AD_PORT = 8000;

    /**
     * Null means no override for these strings; assigning a value forces it regardless of test
     * mode.
     */
    public static String testApiHost = null;
    public static String testLogHost = null;
    public static String testAdHost = null;

    public static String testApiScheme = null;
    public static String testLogScheme = null;
    public static String testAdScheme = null;

    /**
     * Port overrides count only when above zero, so -1 and 0 fall through; e.g. setting
     * testApiPort to 8080 makes getApiPort return 8080.
     */
    public static int testApiPort = -1;
    public static int testLogPort = -1;
    public static int testAdPort = -1;

    /**
     * The override is checked first and the ternary short-circuits, so Sdk's config is read only
     * when no override is set.
     */
    public static String getApiHost() {
        return testApiHost != null ?
                testApiHost : Sdk.getInstance().getConfig().isTest() ?
                SANDBOX_API_HOST : PRODUCTION_API_HOST;
    }

    public static String getLogHost() {
        return testLogHost != null ?
                testLogHost : Sdk.getInstance().getConfig().isTest() ?
                SANDBOX_LOG_HOST : PRODUCTION_LOG_HOST;
    }

    public static String getAdHost() {
        return testAdHost != null ?
                testAdHost : Sdk.getInstance().getConfig().isTest() ?
                SANDBOX_AD_HOST : PRODUCTION_AD_HOST;
    }

    public static String getApiScheme() {
        return testApiScheme != null ?
                testApiScheme : Sdk.getInstance().getConfig().isTest() ?
                SANDBOX_API_SCHEME : PRODUCTION_API_SCHEME;
    }

    public static String getLogScheme() {
        return testLogScheme != null ?
                testLogScheme : Sdk.getInstance().getConfig().isTest() ?
                SANDBOX_LOG_SCHEME : PRODUCTION_LOG_SCHEME;
    }

    public static String getAdScheme() {
        return testAdScheme != null ?
                testAdScheme : Sdk.getInstance().getConfig().isTest() ?
                SANDBOX_AD_SCHEME : PRODUCTION_AD_SCHEME;
    }

    /**
     * With no positive override, a test config gets the sandbox API port and any other config gets
     * the production one.
     */
    public static int getApiPort() {
        return testApiPort > 0 ?
                testApiPort : Sdk.getInstance().getConfig().isTest() ?
                SANDBOX_API_PORT : PRODUCTION_API_PORT;
    }

    public static int getLogPort() {
        return testLogPort > 0 ?
                testLogPort : Sdk.getInstance().getConfig().isTest() ?
                SANDBOX_LOG_PORT : PRODUCTION_LOG_PORT;
    }

    public static int getAdPort() {
        return testAdPort > 0 ?
                testAdPort : Sdk.getInstance().getConfig().isTest() ?
                SANDBOX_AD_PORT : PRODUCTION_AD_PORT;
    }

    /**
     * Restores every override to its unset value: null for hosts and schemes, -1 for ports.
     */
    public static void resetTestParams() {
        testApiHost = null;
        testLogHost = null;
        testAdHost = null;
        testApiScheme = null;
        testLogScheme = null;
        testAdScheme = null;
        testApiPort = -1;
        testLogPort = -1;
        testAdPort = -1;
    }
}
