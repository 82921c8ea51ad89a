/*
 * Builds the app's API requests for MCIAPIClient. Each request is a map holding api_name,
 * api_context and an optional payload, and its outcome reaches the caller's delegate as a success
 * flag, JSON and exception. A caller runs getUserSettings and passes the result to
 * handleGetUserSettings. If that returns true, it runs saveUserSettings and then
 * handleSaveUserSettings, so the tokens and settings kept in MCIPreferences follow the server's
 * last answer. logout clears those same keys and the shared cache.
 */
package jp.quamerix.mobilecall.logic;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import jp.quamerix.mobilecall.network.MCIAPIClient;
import jp.quamerix.mobilecall.network.MCIAPIClient.MCIAPIClientDelegate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's calls to the API server: the user settings sync that also hands out the tokens, and
 * logout.
 */
public class MCIAppLogic {

    private static final String TAG = "MCIAppLogic";

    public static void getUserSettings(Context context, MCIAPIClientDelegate delegate) {
        Map<String, Object> data = new HashMap<>();
        data.put("api_name", "getUserSettings");
        // The context travels in the same map as the payload. The body sent to the server leaves
        // out api_name and api_context, as AppLogicTest checks.
        data.put("api_context", context);
        new MCIAPIClient(delegate).execute(data);
    }

    /**
     * Keeps the tokens and settings the server returns.
     * @return whether saveUserSettings should follow
     */
    public static boolean handleGetUserSettings(Activity activity, boolean success, JSONObject json, Exception reason, boolean isLogin) {
        if (!success) {
            Log.e(TAG, "getUserSettings failed (login: " + isLogin + ") " + json, reason);
            return false;
        }
        MCIPreferences preferences = MCIPreferences.getInstance(activity);
        // With a null fallback, a missing key hands null to the preference, the same value logout
        // uses, rather than keeping the previous token.
        preferences.setSecureString("AccessToken", json.optString("AccessToken", null));
        preferences.setSecureString("AuthCode", json.optString("AuthCode", null));
        preferences.setString("kMCIPreferencesUserSettings", json.optString("value", null));
        return true;
    }

    /**
     * Sends the kept settings back with the device's push token, so that the server can reach it.
     */
    public static void saveUserSettings(Activity activity, MCIAPIClientDelegate delegate) {
        MCIPreferences preferences = MCIPreferences.getInstance(activity);
        JSONObject value;
        try {
            // emptyStringForNull turns an unset setting into "", which the JSONObject constructor
            // rejects. The first sync therefore falls back to an empty object, and stored text
            // that is not valid JSON takes the same path.
            value = new JSONObject(MCIAPIClient.emptyStringForNull(preferences.getString("kMCIPreferencesUserSettings")));
        } catch (JSONException e) {
            value = new JSONObject();
        }
        try {
            // The push token is added on top of the kept settings, so their other keys go back
            // unchanged. If no token has arrived yet, an empty string is sent.
            value.put("PushToken", MCIAPIClient.emptyStringForNull(preferences.getString("kMCIPreferencesPushToken")));
        } catch (JSONException e) {
            Log.e(TAG, "saveUserSettings", e);
        }
        Map<String, Object> data = new HashMap<>();
        data.put("api_name", "saveUserSettings");
        data.put("api_context", activity);
        data.put("value", value);
        new MCIAPIClient(delegate).execute(data);
    }

    public static void handleSaveUserSettings(Activity activity, boolean success, JSONObject json, Exception reason) {
        // On failure the kept settings stay as they were. AppLogicTest checks this with a 401
        // answer.
        if (!success) {
            Log.e(TAG, "saveUserSettings failed " + json, reason);
            return;
        }
        MCIPreferences.getInstance(activity).setString("kMCIPreferencesUserSettings", json.optString("value", null));
    }

    public static void logout(Activity activity) {
        MCIPreferences preferences = MCIPreferences.getInstance(activity);
        preferences.setSecureString("AccessToken", null);
        preferences.setSecureString("AuthCode", null);
        preferences.setString("kMCIPreferencesUserSettings", null);
        // The cache is emptied together with the two tokens and the settings.
        MCISharedCache.evictAll();
    }

    public static int getAppVersion(Context context) throws PackageManager.NameNotFoundException {
        // Reads the app's own package info. versionCode is the integer version, and versionName
        // below is the display string.
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    }

    public static String getAppVersionName(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }
}
