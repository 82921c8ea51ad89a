/*
 * Sends a JSON POST to a named endpoint of the app's web API on a background thread and reports
 * the decoded reply to a delegate on the main thread. The caller passes one map holding the
 * request fields plus the control entries "api_name" and "api_context". doInBackground removes
 * those, adds authentication, client and location fields, and posts the rest. One OkHttpClient is
 * shared by all instances, and static helpers build extra parameters from the lazily defaulted
 * f_cid, f_gid and d_id values.
 */
package jp.quamerix.mobilecall.network;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import jp.quamerix.mobilecall.logic.MCILocationManager;
import jp.quamerix.mobilecall.logic.MCIPreferences;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MCIAPIClient extends AsyncTask<Map<String,Object>, Integer, JSONObject> {

    private static final String TAG = "MCIAPIClient";
    private static OkHttpClient _okclient;
    public static final MediaType JSON = MediaType.parse(
            "application/json; charset=utf-8");

    private final MCIAPIClientDelegate delegate;
    private static String f_cid = null;
    private static String f_gid = null;
    private static String d_id = null;
    /**
     * Holds the last error caught in doInBackground, or null, and is handed to the delegate with
     * the outcome.
     */
    private Exception exception;

    /**
     * Builds the shared client on first call with a 20 second connect timeout and 30 second read
     * and write timeouts, then returns that same instance on later calls.
     */
    public static OkHttpClient getHttpClient() {

        if (_okclient == null) {
            _okclient = new OkHttpClient.Builder()
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .build();
        }

        return _okclient;
    }

    public interface MCIAPIClientDelegate
    {
        void onFinish(boolean success, JSONObject data, Exception exception);
    }

    public MCIAPIClient(MCIAPIClientDelegate delegate)
    {
        this.delegate = delegate;
    }

    /**
     * Only the first map is used, and it is changed in place: the control keys are removed and the
     * added fields stay in it. A missing map, name or context throws IllegalArgumentException on
     * the worker thread instead of reaching the delegate.
     */
    @Override
    protected JSONObject doInBackground(Map<String,Object>... data)
    {
        exception = null;
        Map<String,Object> dataMap = data[0];

        if( dataMap == null ){
            throw new IllegalArgumentException("No parameters for MCIAPI call");
        }

        String apiName = (String)dataMap.get("api_name");
        if( apiName == null ){
            throw new IllegalArgumentException("No URL for MCIAPI call:" + dataMap.toString());
        }

        dataMap.remove("api_name");

        Context context = (Context)dataMap.get("api_context");
        if( context == null ){
            throw new IllegalArgumentException("No CONTEXT for MCIAPI call:" + dataMap.toString());
        }

        dataMap.remove("api_context");

        dataMap.put( "client_mobilecall", "0" );

        // add auth information

        Map<String,String> authMap = new HashMap<>();
        authMap.put("name", "mobilecall-webapp_Android");
        authMap.put("access_token", "YOUR_ACCESS_TOKEN");
        // Stored tokens that are absent are sent as empty strings, so the auth object always has
        // all four fields.
        authMap.put("mobakuru_access_token", emptyStringForNull(MCIPreferences.getInstance(context).getSecureString("AccessToken")));
        authMap.put("mobakuru_auth_code", emptyStringForNull(MCIPreferences.getInstance(context).getSecureString( "AuthCode")));
        dataMap.put( "auth", authMap );

        // add client information

        Map<String,String> clientMap = new HashMap<>();
        clientMap.put("Type","mobakuru_Android");
        clientMap.put("product", "mobilecall-webapp");
        clientMap.put("UserAgent","Android");
        clientMap.put("IP", "");
        clientMap.put("geodetic", "");

        // Location
        Location location = MCILocationManager.getInstance().getLocation();
        // Without a known location the fixed pair below is sent, so latitude and longitude are
        // always present.
        if (location != null) {
            clientMap.put("latitude", "" + location.getLatitude());
            clientMap.put("longitude", "" + location.getLongitude());
        } else {
            clientMap.put("latitude", "34.998867");
            clientMap.put("longitude", "145.739579");
        }

        dataMap.put( "client", clientMap );

        if (dataMap.get("value") == null) {
            dataMap.put("value", "");
        }

        JSONObject jsonObject = new JSONObject( dataMap );

        try{

            RequestBody rbody = RequestBody.create(JSON, jsonObject.toString());

            Request request = new Request.Builder()
                    .url("https://api.example/v1/"+ apiName)
                    .addHeader("Content-type", "application/json")
                    .addHeader("Accept-Language", Locale.getDefault().getLanguage())
                    .post(rbody)
                    .build();

            Response response = getHttpClient().newCall(request).execute();

            // the request body carries access tokens, so only the API name is logged
            Log.d(TAG, "HttpRequest("+apiName+")");
            if(response != null) {

                Log.d(TAG, "HttpResponse(" + response.message() + ")");

                String string = response.body().string();
                response.body().close();

                Log.d(TAG, "HttpEntity("+string+")");

                // An empty body returns null with no exception, which the delegate receives as
                // failure with both data and exception null.
                if( string != null && !string.isEmpty() )
                    return new JSONObject(string);

            }
        }catch(JSONException ex){
            // Each caught error is kept in exception, and the method falls through to return null.
            Log.e(TAG, "JSON エラー", ex);
            exception = ex;
        }catch(UnsupportedEncodingException ex){
            Log.e(TAG, "Encoding エラー", ex);
            exception = ex;
        }catch(IOException ex) {
            Log.e(TAG, "IO エラー", ex);
            exception = ex;
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {

    }

    /**
     * A reply counts as success only when its "resCode" field prints as 200, so both the number
     * 200 and the string "200" pass; any other code reaches the delegate with success false. A
     * reply without that field throws JSONException, which is logged, and the delegate is not
     * called.
     */
    @Override
    protected void onPostExecute(JSONObject result)
    {
        if( result != null ){
            try {
                if (!successForResCode(result)) {
                    if (delegate != null)
                        delegate.onFinish(false, result, exception);
                } else {
                    if (delegate != null)
                        delegate.onFinish(true, result, exception);
                }
            }
            catch (JSONException ex) {
                Log.e(TAG, "JSON Parse Error"+result.toString(), ex);
            }
        }else{
            if (delegate != null)
                delegate.onFinish(false, null, exception);
        }
    }

    private boolean successForResCode(JSONObject result) throws JSONException{
        String resCode = result.get("resCode").toString();
        return "200".equals(resCode);
    }

    /**
     * Builds a query fragment with an "&name=value" pair for each non-empty value, filling null
     * values with defaults on first use. Because f_cid defaults to empty, it is left out, so only
     * the f_gid and d_id pairs appear.
     */
    public static String getVariables(){

        String result = "";

        if (f_cid == null) {
            f_cid = "";
        }

        if (f_gid == null) {
            f_gid = "CG@y";
        }

        if (d_id == null) {
            d_id = "34";
        }

        if( f_cid != null && f_cid.length() > 0)
            result += "&f_cid="+f_cid;

        if( f_gid != null && f_gid.length() > 0)
            result += "&f_gid="+f_gid;

        if( d_id != null && d_id.length() > 0)
            result += "&d_id="+d_id;

        return result;
    }

    /**
     * Uses the same defaults and returns JSON text with a "version" field and a "queryParams"
     * object that holds the non-empty values plus "time".
     */
    public static String getVariablesJSON(){

        if (f_cid == null) {
            f_cid = "";
        }

        if (f_gid == null) {
            f_gid = "CG@y";
        }

        if (d_id == null) {
            d_id = "34";
        }

        JSONObject result = new JSONObject();
        try {
            result.put("version", "1.7.8");

            JSONObject queryParams = new JSONObject();

            if (f_cid != null && f_cid.length() > 0)
                queryParams.put("f_cid", f_cid);

            if (f_gid != null && f_gid.length() > 0)
                queryParams.put("f_gid", f_gid);

            if (d_id != null && d_id.length() > 0)
                queryParams.put("d_id", d_id);

            // Formats the current moment in the device's default time zone and locale, with the
            // offset written like +0900.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            Date date = new Date();
            String time = sdf.format(date);
            queryParams.put("time",time);
            result.put("queryParams",queryParams);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result.toString();
    }

    /**
     * Returns "" for null and leaves other strings unchanged.
     */
    public static String emptyStringForNull(final String s) {
        return s == null ? "" : s;
    }

    public static String htmlURL() {
        return "https://webapp.example/html/";
    }
}
