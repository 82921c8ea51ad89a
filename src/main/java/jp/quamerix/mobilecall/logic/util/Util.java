package jp.quamerix.mobilecall.logic.util;

import android.os.Build;

import jp.quamerix.mobilecall.network.MCIAPIClient;

import okhttp3.OkHttpClient;

public class Util {

    /** The app's version name, as MCIAPIClient.getVariablesJSON names it. */
    private static final String APP_VERSION_NAME = "1.7.8";

    /**
     * The one shared client, the same as MCIAPIClient.getHttpClient().
     */
    public static OkHttpClient getHttpClient() {
        // Shared so that both callers use one client and its connection pool.
        return MCIAPIClient.getHttpClient();
    }

    public static String getUserAgent() {
        // For example "mobilecall/1.7.8 (Android 14)" on an Android 14 device.
        return "mobilecall/" + APP_VERSION_NAME + " (Android " + Build.VERSION.RELEASE + ")";
    }
}
