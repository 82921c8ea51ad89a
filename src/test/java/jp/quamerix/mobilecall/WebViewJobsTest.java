/*
 * Drives MCIMainWebViewActivity under Robolectric through the AppTestBase helpers and checks only
 * what it does outwardly. It covers the URL it first loads for each kind of intent, where each
 * tapped link leads, the JavaScript it pushes into the page, the back key, and how secure
 * preferences are stored. Each test builds its own activity. link feeds a URL as if the page
 * navigated to it and returns a boolean, and lastUrl reads the URL last loaded into the activity's
 * WebView. getNextStartedActivity removes each intent it returns, so successive reads see
 * successive starts.
 */
package jp.quamerix.mobilecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.webkit.WebView;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import jp.quamerix.mobilecall.logic.MCIPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebViewJobsTest extends AppTestBase {

    /**
     * Pages under this prefix stay in the WebView. A URL on any other host is either ignored as a
     * start page or opened with a VIEW intent.
     */
    private static final String SERVICE = "https://app.service.example/html/";

    @Test
    public void mainPageLoad() throws Exception {
        // With no extras, the main page is loaded with the auth name and tokens as query
        // parameters. The mobakuru token is empty here.
        assertEquals(SERVICE + "main.html?auth.name=YOUR_AUTH_NAME&auth.access_token=YOUR_ACCESS_TOKEN&auth.mobakuru_access_token=&f_gid=CG@y&d_id=34&ap_vc=178&ap_vn=1.7.8",
                lastUrl(webView(new Intent()).get()));
        // A url extra under SERVICE is loaded exactly as given.
        assertEquals(SERVICE + "record.html?id=1", lastUrl(webView(new Intent().putExtra("url", SERVICE + "record.html?id=1")).get()));
        // A url extra on another host is not loaded, and the main page is loaded in its place.
        assertTrue(lastUrl(webView(new Intent().putExtra("url", "https://other.example/")).get()).startsWith(SERVICE + "main.html?"));
        // A push intent opens infoPush.html with goto_info ahead of the tokens. It is
        // percent-encoded with %20 for a space, not a plus sign: "a b" becomes "a%20b".
        String push = lastUrl(webView(new Intent().putExtra("isPush", true).putExtra("goto_info", "a b")).get());
        assertTrue(push, push.startsWith(SERVICE + "infoPush.html?goto_info=a%20b&auth.access_token=YOUR_ACCESS_TOKEN&auth.mobakuru_access_token="));
    }

    /**
     * Joins action and data so that one assertion checks both. A missing data URI prints as
     * "null", as in the permission request below.
     */
    private static String nextStarted(MCIMainWebViewActivity web) {
        Intent intent = shadowOf(web).getNextStartedActivity();
        return intent.getAction() + " " + intent.getDataString();
    }

    @Test
    public void linksAndCalls() throws Exception {
        // Granted up front, so that no location request is pending when the call asks for its own.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MCIMainWebViewActivity web = webView(new Intent()).get();
        // A service page returns false and starts nothing, so the WebView loads it itself.
        assertFalse(link(web, SERVICE + "other.html"));
        assertTrue(link(web, "www.example.com/page"));
        assertEquals("android.intent.action.VIEW https://www.example.com/page", nextStarted(web));
        // The service check looks at the host, not the whole string, so ".service.example" inside
        // the query does not keep this link in the app.
        assertTrue(link(web, "https://other.example/?r=.service.example"));
        assertEquals("android.intent.action.VIEW https://other.example/?r=.service.example", nextStarted(web));
        link(web, "appbridge://app?type=browser&url=http%3A%2F%2Fexample.com%2F");
        assertEquals("android.intent.action.VIEW http://example.com/", nextStarted(web));

        // Without CALL_PHONE, a tel: link first starts the permission request, which Robolectric
        // records as an ACTION_REQUEST_PERMISSIONS intent.
        assertTrue(link(web, "tel:0312345678"));
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS + " null", nextStarted(web));
        // After a denial the number still reaches the user through DIAL, which needs no
        // permission.
        web.onRequestPermissionsResult(1100, new String[] {Manifest.permission.CALL_PHONE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("android.intent.action.DIAL tel:0312345678", nextStarted(web));
        // Once CALL_PHONE is granted, the same link places the call directly with CALL and no
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        link(web, "tel:0312345678");
        assertEquals("android.intent.action.CALL tel:0312345678", nextStarted(web));
    }

    @Test
    public void networkStatusAndLifecycleReachThePageOnceItIsReady() throws Exception {
        // Timed emissions on the computation scheduler now fire only when the test advances this
        // clock. IO work runs at once on the calling thread.
        TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        ActivityController<MCIMainWebViewActivity> controller = webView(new Intent());
        MCIMainWebViewActivity web = controller.get();
        // Before the page reports ready, neither a timer tick nor a pause and resume pushes
        // anything, so the main page URL stays last.
        clock.advanceTimeBy(5, TimeUnit.SECONDS);
        controller.pause().resume();
        idleUntil(() -> true);
        assertTrue(lastUrl(web).startsWith(SERVICE + "main.html"));

        // progress_dismiss marks the page ready, and the next 5 s tick then pushes the network
        // status.
        link(web, "appbridge://app?type=progress_dismiss");
        clock.advanceTimeBy(5, TimeUnit.SECONDS);
        idleUntil(() -> true);
        // The status JSON holds every value as a string: "true" for the network, and an empty
        // mobakuru token.
        assertEquals("javascript:void(setNetStatus('{\"net\":\"true\",\"mobakuru\":\"\"}'))", lastUrl(web));
        controller.pause();
        // Lifecycle events reach the page as soon as pause runs, without idling. The double space
        // inside the JSON is part of the exact string pushed.
        assertEquals("javascript:void(setNativeEvent('{\"name\":\"lifeCycle\",  \"value\":\"pause\"}'))", lastUrl(web));
        controller.resume();
        assertTrue(lastUrl(web).contains("\"value\":\"resume\""));
    }

    @Test
    public void shareAdjustEventsAndToast() throws Exception {
        MCIMainWebViewActivity web = webView(new Intent()).get();
        // A share returns true, and the page is told completeSnsShare at once.
        assertTrue(link(web, "appbridge://app?type=appshare&share_url=https%3A%2F%2Fa.example%2F&share_text=Hello"));
        assertEquals("javascript:void(completeSnsShare())", lastUrl(web));
        // The chooser is titled with the localized string and wraps a send intent. That intent
        // takes share_text as its subject and the decoded share_url as its text.
        Intent chooser = shadowOf(web).getNextStartedActivity();
        assertEquals(web.getString(R.string.Localize_select_share), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Hello https://a.example/", send.getStringExtra(Intent.EXTRA_SUBJECT) + " " + send.getStringExtra(Intent.EXTRA_TEXT));

        link(web, "appbridge://app?type=adjustevent&token=abc&isrevenue=true&revenue=1.5&currency=JPY");
        link(web, "appbridge://app?type=adjustevent&token=nocurrency&isrevenue=true&revenue=1.5");
        // The interface is looked up by the name under which the activity registers it on the
        // WebView.
        MCIMainWebViewActivity.WebAppInterface js = (MCIMainWebViewActivity.WebAppInterface) shadowOf(webViewOf(web)).getJavascriptInterface("androidJavascriptInterface");
        js.nativeAdjustEvent("type=adjustevent&token=def&revenue=2&currency=USD");
        // Only two events reach the log. The bridge event without a currency is not tracked at
        // all. The JavaScript event carries no isrevenue=true, so it is tracked without its
        // revenue of 2 USD.
        List<String> tracked = ShadowLog.getLogsForTag("Adjust").stream().map(log -> log.msg).collect(Collectors.toList());
        assertEquals(List.of("trackEvent token=abc revenue=1.5 JPY", "trackEvent token=def"), tracked);
        js.showToast("hi");
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backKeyOnOrderCheckAndOtherPages() throws Exception {
        MCIMainWebViewActivity web = webView(new Intent()).get();
        WebView view = webViewOf(web);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // On orderCheck.html, the back key loads the main page instead of stepping back through
        // history.
        view.loadUrl(SERVICE + "orderCheck.html");
        web.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(lastUrl(web).startsWith(SERVICE + "main.html?"));
        // On any other page with history, back calls goBack once and the activity stays open.
        view.loadUrl(SERVICE + "other.html");
        shadowOf(view).setCanGoBack(true);
        web.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertFalse(web.isFinishing());
        // With no history left, back finishes the activity.
        shadowOf(view).setCanGoBack(false);
        web.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(web.isFinishing());
    }

    @Test
    public void secureStringsAreStoredEncrypted() throws Exception {
        // Clearing the singleton forces a fresh MCIPreferences, so the read below must come from
        // storage and not from memory.
        prefs().setSecureString("AccessToken", "secret-token");
        setStatic(MCIPreferences.class, "instance", null);
        assertEquals("secret-token", prefs().getSecureString("AccessToken"));
        // The raw shared preferences file must not hold the plain value anywhere.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("jp.mcapps_NEW_PREFS", 0).getAll().toString().contains("secret"));
        // An unknown key reads as null.
        assertNull(prefs().getSecureString("Missing"));
        // Storing null makes the key read back as null.
        prefs().setSecureString("AccessToken", null);
        assertNull(prefs().getSecureString("AccessToken"));
    }
}
