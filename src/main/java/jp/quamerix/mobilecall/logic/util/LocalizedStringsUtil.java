/*
 * Supplies display strings per language, preferring a downloaded JSON table of language code to
 * key to text and falling back to the app's Android string resources. updateLocalizedStrings
 * fetches the table through LocalizedStringsTask, and saveLocalizedStringJSON stores it in shared
 * preferences and swaps it into the static languageMap. getResourceString reads that map,
 * reloading it from preferences while it is empty. Fetch outcomes are announced as local
 * broadcasts under the two action names below.
 */
package jp.quamerix.mobilecall.logic.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.quamerix.mobilecall.network.LocalizedStringsTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalizedStringsUtil {

    public static final String kLoadedRemoteStringsNotification = "LoadedRemoteStrings";
    public static final String kFailedRemoteStringsNotification = "FailedRemoteStrings";

    /**
     * Maps a language code such as "ja_JP" to a map of key to text. The whole map is replaced,
     * never merged, whenever a non-empty table is parsed.
     */
    private static Map<String, Map<String,String>> languageMap = new HashMap<>();
    private static boolean isLoaded = false;

    public static void setIsLoaded(boolean isLoaded){
        LocalizedStringsUtil.isLoaded = isLoaded;
    }

    /**
     * Chooses the table by exact locale equality: "en" and "en_US" give "en_EN", "zh" and "zh_CN"
     * give "zh_CN", and every other locale, for example en_GB or zh_TW, gives "ja_JP".
     */
    public static String getResourceString(String key, Context context){

        Locale locale = Locale.getDefault();
        String lang;

        if (locale.equals(Locale.ENGLISH) || locale.equals(Locale.US)) {
            //英語
            lang = "en_EN";
        } else if(locale.equals(Locale.CHINA) || locale.equals(Locale.CHINESE)) {
            //中国語
            lang = "zh_CN";
        } else {
            //日本語
            lang = "ja_JP";
        }

        return getResourceString(lang, key, context);
    }

    /**
     * Tries the table for the given language, then the Android string resource named by the key,
     * and finally returns the key itself. In found texts, each literal backslash-n is turned into
     * a line break.
     */
    public static String getResourceString(String language, String key, Context context){

        // 言語リストが読み込まれていない場合、セーブデータから取得
        if (languageMap == null || languageMap.size() == 0) {
            // セーブデータが存在する場合はそれを利用
            // なければ、デフォルトリソースからの取得処理を行う
            String saveString = context.getSharedPreferences("LocalizeStringsJson", Context.MODE_PRIVATE).getString( "JSON_String", null );

            if (saveString != null) {
                try {
                    // The stored JSON must hold language codes whose values are objects of key to
                    // text. A parse error or an empty object leaves the map empty, so preferences
                    // are read again on the next lookup.
                    Map<String, Object>savedStrings = jsonToMap( new JSONObject( saveString ));
                    if (savedStrings != null && savedStrings.size() > 0) {
                        // エラーなくデータが生成できた場合は反映
                        languageMap = (Map)savedStrings;
                    }

                } catch (JSONException e) {
                    Log.e("mobilecall", "Unable to convert localized strings JSON to map", e);
                }
            }
        }

        Map<String,String> texts = languageMap.get( language );
        if (texts != null) {
            String text = texts.get( key );
            if (text != null) {
                return text.replace( "\\n", "\n" );
            }
        }

        // 該当データなし、デフォルトの値を取得
        final int id = context.getResources().getIdentifier(key, "string", context.getApplicationInfo().packageName);
        // getIdentifier gives 0 when no string resource has this name, and the key is then shown
        // as the text.
        if (id == 0) {
            Log.e("mobilecall", "No string available for id: " + key );
            return key;
        }

        String str = context.getString(id);
        // 改行が正確に適用されるように変換
        if( str != null )
            str = str.replace("\\n", "\n");

        return str;
    }


    /**
     * Writes the JSON text to preferences before updating memory, so both the current session and
     * later app starts use the same table; apply writes to disk in the background. An empty object
     * is still saved but does not replace the table in memory.
     */
    public static void saveLocalizedStringJSON(JSONObject json, Activity activity) {
        if (json == null) return;

        String encodedJSON = json.toString();
        if( encodedJSON == null ) return;

        // save to data
        SharedPreferences.Editor editor = activity.getSharedPreferences("LocalizeStringsJson", Context.MODE_PRIVATE).edit();
        editor.putString("JSON_String", encodedJSON);
        editor.apply();

        // 現在のデータに反映
        try {
            Map<String, Object> strings = jsonToMap( json );
            if (strings != null && strings.size() > 0) {
                languageMap = (Map)strings;
            }
        } catch (JSONException e) {
            Log.e("mobilecall", "Unable to convert localized strings JSON to map", e);
        }
    }

    public static Map jsonToMap(JSONObject json) throws JSONException {
        Map<String, Object> retMap = new HashMap<>();

        if(json != JSONObject.NULL) {
            retMap = toMap(json);
        }
        return retMap;
    }

    /**
     * Recursively converts nested objects to maps and nested arrays to lists, so a language's
     * table can be cast to Map. JSON null values stay as JSONObject.NULL.
     */
    public static Map toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<>();

        Iterator keysItr = object.keys();
        while(keysItr.hasNext()) {
            String key = (String) keysItr.next();
            Object value = object.get(key);

            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }

            else if(value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    public static List toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for(int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }

            else if(value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    /**
     * Makes up to three attempts, one after another, since each retry is started only inside the
     * previous task's onFinish. A task reports success with null JSON for a 403, 404 or 405 reply.
     * saveLocalizedStringJSON then returns without storing, and the flag and the success broadcast
     * still follow.
     */
    public static synchronized void updateLocalizedStrings(final Activity activity) {

        new LocalizedStringsTask(new LocalizedStringsTask.LocalizedStringsTaskCallBack() {
            @Override
            public void onFinish(boolean success, JSONObject json) {
                if (success) {
                    saveLocalizedStringJSON(json, activity);
                    setIsLoaded(true);
                    sendMessage( kLoadedRemoteStringsNotification, "success", activity );
                } else {
                    // retry
                    new LocalizedStringsTask(new LocalizedStringsTask.LocalizedStringsTaskCallBack() {
                        @Override
                        public void onFinish(boolean success, JSONObject json) {
                            if (success) {
                                saveLocalizedStringJSON(json, activity);
                                setIsLoaded(true);
                                sendMessage( kLoadedRemoteStringsNotification, "success", activity );
                            } else {
                                // retry
                                new LocalizedStringsTask(new LocalizedStringsTask.LocalizedStringsTaskCallBack() {
                                    @Override
                                    public void onFinish(boolean success, JSONObject json) {
                                        if (success) {
                                            saveLocalizedStringJSON(json, activity);
                                            setIsLoaded(true);
                                            sendMessage( kLoadedRemoteStringsNotification, "success", activity );
                                        } else {
                                            // Failure is broadcast only after the third attempt
                                            // fails too.
                                            sendMessage( kFailedRemoteStringsNotification, "failed", activity );
                                        }
                                    }
                                }).execute("https://strings.example/api/message/android/app.txt");
                            }
                        }
                    }).execute("https://strings.example/api/message/android/app.txt");
                }
            }
        }).execute( "https://strings.example/api/message/android/app.txt" );
    }

    /**
     * Goes through LocalBroadcastManager, so only receivers registered in this app for the same
     * action get it.
     */
    private static void sendMessage(String action, String message, Activity activity) {
        Log.d("mobilecall", "Broadcasting (" + action + ") " + message);
        Intent intent = new Intent(action);
        if (message != null)
            intent.putExtra("message", message);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }
}
