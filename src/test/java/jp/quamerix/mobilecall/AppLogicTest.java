/*
 * Robolectric tests of the settings sync between the web view and the stub API host. They cover
 * the order of the calls, the access token and push token that the request bodies carry, how a
 * login puts a new access token into main.html's URL, and what a non-200 answer leaves in the
 * preferences.
 */
package jp.quamerix.mobilecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

import jp.quamerix.mobilecall.logic.MCIAppLogic;
import jp.quamerix.mobilecall.stubs.StubHosts;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppLogicTest extends AppTestBase {

    @Test
    public void webViewStartSyncsTheSettingsAndKeepsTheToken() throws Exception {
        // A push token is delivered through the service first, as the device would, so that the
        // save request has one to send.
        Robolectric.setupService(FCMMessagingService.class).onNewToken("push-token-1");
        int before = StubHosts.api.calls.size();
        webView(new Intent());
        // Only the calls made after the count taken before the web view opened are compared. One
        // sync is exactly getUserSettings followed by saveUserSettings.
        List<String> calls = StubHosts.api.calls.subList(before, before + 2);
        assertEquals(List.of("getUserSettings", "saveUserSettings"), calls);
        String token = prefs().getSecureString("AccessToken");
        assertNotNull(token);
        JSONObject save = StubHosts.api.bodies.get(before + 1);
        // The save request must authenticate with the access token that the get call has just
        // stored.
        assertEquals(token, save.getJSONObject("auth").getString("mobakuru_access_token"));
        assertEquals("push-token-1", save.getJSONObject("value").getString("PushToken"));

        // A second web view builds its main URL after the token exists. The & on both sides keeps
        // a token that only shares a prefix from passing.
        String url = lastUrl(webView(new Intent()).get());
        assertTrue(url, url.contains("&auth.mobakuru_access_token=" + token + "&"));
    }

    @Test
    public void loginReloadsMainWithTheNewToken() throws Exception {
        MCIMainWebViewActivity web = webView(new Intent()).get();
        // Overwriting the stored token with a value the server never issued shows that login
        // fetches a new token instead of reusing the kept one.
        prefs().setSecureString("AccessToken", "token-the-server-forgot");
        assertTrue(link(web, "appbridge://app?type=login"));
        // The preference is read afresh on each poll, because the login sync changes it during the
        // wait.
        idleUntil(() -> lastUrl(web).contains("auth.mobakuru_access_token=" + prefs().getSecureString("AccessToken") + "&"));
        assertNotEquals("token-the-server-forgot", prefs().getSecureString("AccessToken"));
        assertTrue(lastUrl(web).startsWith("https://app.service.example/html/main.html?"));
    }

    @Test
    public void requestBodyAndAResCodeOtherThan200() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The API host answers this unknown token with resCode 401, which the client reports as a
        // failure along with the JSON.
        prefs().setSecureString("AccessToken", "unknown-token");
        prefs().setString("kMCIPreferencesUserSettings", "{\"kept\":1}");
        final Object[] result = new Object[2];
        MCIAppLogic.saveUserSettings(activity, (success, json, e) -> {
            result[0] = success;
            result[1] = json;
        });
        idleUntil(() -> result[0] != null);
        assertEquals(false, result[0]);
        assertEquals(401, ((JSONObject) result[1]).getInt("resCode"));
        // Both handlers must ignore a failed result: the get handler returns false, and the kept
        // settings stay unchanged, as checked next.
        assertFalse(MCIAppLogic.handleGetUserSettings(activity, false, (JSONObject) result[1], null, false));
        MCIAppLogic.handleSaveUserSettings(activity, false, (JSONObject) result[1], null);
        assertEquals("{\"kept\":1}", prefs().getString("kMCIPreferencesUserSettings"));

        // The last recorded body belongs to this save. It leaves out the map-only keys and carries
        // the client and auth fields that the client adds.
        JSONObject body = StubHosts.api.bodies.get(StubHosts.api.bodies.size() - 1);
        assertFalse(body.has("api_name") || body.has("api_context"));
        assertEquals("0", body.getString("client_mobilecall"));
        assertEquals("mobilecall-webapp_Android", body.getJSONObject("auth").getString("name"));
        assertEquals("34.998867", body.getJSONObject("client").getString("latitude"));
    }
}
