/*
 * Robolectric tests of the web view's load handling: the loading popup and its hold on the back
 * key, how load errors and the neterror bridge link open MCIMainWebErrorActivity with the matching
 * message, and how retry reloads the first URL by GET, or by POST with the same data. Every test
 * in the class runs with a WebView shadow that also records postUrl.
 */
package jp.quamerix.mobilecall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebErrorTest.PostRecordingWebView.class)
public class WebErrorTest extends AppTestBase {

    private static final String MAIN = "https://app.service.example/html/main.html";

    /** Robolectric's WebView shadow, also keeping the last postUrl call, which it does not record. */
    @Implements(WebView.class)
    public static class PostRecordingWebView extends ShadowWebView {
        /**
         * Both fields hold only the latest call. A test sets postedUrl to null to tell whether a
         * new post has happened since.
         */
        String postedUrl;
        byte[] postedData;

        @Implementation
        protected void postUrl(String url, byte[] data) {
            postedUrl = url;
            postedData = data;
        }
    }

    @Test
    public void loadingPopupShowsWhileAPageLoadsAndHoldsTheBackKey() throws Exception {
        MCIMainWebViewActivity web = webView(new Intent()).get();
        WebView view = webViewOf(web);
        WebViewClient client = shadowOf(view).getWebViewClient();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // Calls the client's callbacks directly, as a page load in the WebView would.
        client.onPageStarted(view, MAIN, null);
        // A condition that is already true idles the main looper once, running the work that the
        // callback posted.
        idleUntil(() -> true);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // While the popup shows, the back key is consumed and the activity keeps running.
        assertTrue(web.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertFalse(web.isFinishing());

        client.onPageFinished(view, MAIN);
        idleUntil(() -> true);
        assertFalse(popup.isShowing());
        // Once the page has finished and the popup is gone, back closes the web view.
        web.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(web.isFinishing());
    }

    /**
     * Checks that the web view loaded about:blank and started the error screen for a result with
     * WEB_ERROR_CODE. It then builds that screen from the started intent and compares its text
     * with the string resource id given as message.
     */
    private static Activity errorScreen(Activity web, int message) {
        IntentForResult started = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(MCIMainWebViewActivity.WEB_ERROR_CODE, started.requestCode);
        assertEquals("about:blank", lastUrl(web));
        Activity error = Robolectric.buildActivity(MCIMainWebErrorActivity.class, started.intent).setup().get();
        assertEquals(web.getString(message), ((TextView) error.findViewById(R.id.error_message)).getText().toString());
        return error;
    }

    @Test
    public void loadErrorsOpenTheErrorScreenWithTheirMessage() throws Exception {
        MCIMainWebViewActivity web = webView(new Intent()).get();
        WebView view = webViewOf(web);
        // ERROR_CONNECT must give the network message, and ERROR_UNKNOWN the server message.
        shadowOf(view).getWebViewClient().onReceivedError(view, WebViewClient.ERROR_CONNECT, "refused", MAIN);
        errorScreen(web, R.string.Localize_message_error_network);
        shadowOf(view).getWebViewClient().onReceivedError(view, WebViewClient.ERROR_UNKNOWN, "500", MAIN);
        errorScreen(web, R.string.Localize_message_error_server);
        // The page's show_app_neterror link opens the same screen with the network message,
        // without any load error.
        link(web, "appbridge://app?type=show_app_neterror");
        errorScreen(web, R.string.Localize_message_error_network);
    }

    @Test
    public void retryReloadsTheOriginalUrlByGetOrPost() throws Exception {
        MCIMainWebViewActivity web = webView(new Intent()).get();
        String original = lastUrl(web);
        link(web, "appbridge://app?type=show_app_neterror");
        Activity error = errorScreen(web, R.string.Localize_message_error_network);
        error.findViewById(R.id.retry_button).performClick();
        assertTrue(error.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(error).getResultCode());
        // The error screen's result is handed to the web view directly. RESULT_OK with
        // WEB_ERROR_CODE must load the URL shown before the error, not about:blank.
        web.onActivityResult(MCIMainWebViewActivity.WEB_ERROR_CODE, Activity.RESULT_OK, null);
        assertEquals(original, lastUrl(web));

        byte[] data = "a=1".getBytes();
        // A web view started with POST and POST.data posts to main.html instead of loading it.
        MCIMainWebViewActivity posted = webView(new Intent().putExtra("POST", true).putExtra("POST.data", data)).get();
        PostRecordingWebView shadow = Shadow.extract(webViewOf(posted));
        String postedUrl = shadow.postedUrl;
        assertTrue(postedUrl, postedUrl.startsWith(MAIN));
        // Clearing the recorded URL lets the next assertion prove that retry posted again.
        shadow.postedUrl = null;
        link(posted, "appbridge://app?type=show_app_neterror");
        posted.onActivityResult(MCIMainWebViewActivity.WEB_ERROR_CODE, Activity.RESULT_OK, null);
        assertEquals(postedUrl, shadow.postedUrl);
        // Retry must post the same bytes, not only to the same URL.
        assertArrayEquals(data, shadow.postedData);
    }
}
