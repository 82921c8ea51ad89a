/*
 * Downloads the localized strings JSON on a background thread with OkHttp and hands the result to
 * a callback on the main thread. The callback's success flag means no retry is needed. It is true
 * for a parsed JSON body and for 403, 404 or 405 replies, which carry null. It is false for
 * network errors, unparseable bodies and other empty outcomes.
 */
package jp.quamerix.mobilecall.network;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.Locale;

import jp.quamerix.mobilecall.logic.util.Util;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalizedStringsTask extends AsyncTask<String, Void, JSONObject> {

    private final OkHttpClient okclient;
    private final LocalizedStringsTaskCallBack callback;
    /**
     * Holds the HTTP status of the last attempt, or -1 when no reply arrived. doInBackground sets
     * it and onPostExecute reads it to tell the outcomes apart.
     */
    private int responseCode;

    public interface LocalizedStringsTaskCallBack
    {
        /**
         * Called when the Localized Strings request has finished
         *
         * @param success false if the request should be retried
         * @param json    the string data in json format, or null
         */
        void onFinish(boolean success, JSONObject json);
    }

    public LocalizedStringsTask(LocalizedStringsTaskCallBack callback)
    {
        this.okclient = Util.getHttpClient();
        this.callback = callback;
    }

    @Override
    protected JSONObject doInBackground(String... urls)
    {
        responseCode = -1;

        if( urls.length < 1){
            Log.e("mobilecall", "パラメータが不足しています");
            return null;
        }

        String url = urls[0];

        try{

            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("User-Agent", Util.getUserAgent())
                    .addHeader("Accept-Language", Locale.getDefault().getLanguage())
                    .build();

            Response response = okclient.newCall(request).execute();

            if (response != null) {
                responseCode = response.code();
                // These statuses mean there is no table to fetch. The body is closed unread, and
                // the code is kept for onPostExecute.
                if (responseCode == 404 || responseCode == 403 || responseCode == 405) {
                    response.close();
                    return null;
                } else if (response.body() != null) {

                    // ログ出力
                    Log.d("mobilecall", "#################################");
                    Log.d("mobilecall", "request: " + url);

                    String res = null;
                    JSONObject result = null;
                    // Any other status, including 500, yields a result when its body parses as a
                    // JSON object. A body that does not parse leaves result null, so the callback
                    // gets false and the status code is logged.
                    try {
                        res = response.body().string();
                        result = new JSONObject(res);
                        Log.d("mobilecall", "result : " + result.toString());

                    } catch (JSONException | IOException e) {
                        Log.e("mobilecall", "JSON エラー" + ":" + res, e);
                    }
                    return result;
                }
            }
        }catch(IOException ex) {
            Log.e("mobilecall", "エラー", ex);
        }
        return null;
    }

    @Override
    protected void onPostExecute(JSONObject result)
    {
        if (result != null) {
            this.callback.onFinish(true, result);
        } else if (responseCode == 404 || responseCode == 403 || responseCode == 405) {
            Log.e("mobilecall", responseCode + " Localized String 変換エラー:データがありません");
            this.callback.onFinish(true, null);
        } else {
            Log.e("mobilecall", responseCode + " Localized String 変換エラー:データがありません");
            this.callback.onFinish(false, null);
        }
    }
}
