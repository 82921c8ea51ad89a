package jp.quamerix.mobilecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import io.reactivex.plugins.RxJavaPlugins;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import jp.quamerix.mobilecall.logic.MCILocationManager;
import jp.quamerix.mobilecall.logic.MCIPreferences;
import jp.quamerix.mobilecall.logic.util.LocalizedStringsUtil;
import jp.quamerix.mobilecall.stubs.StubHosts;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Shared by the tests and the start: the stand-in servers, a fresh app state for each test (the
 * app's singletons outlive Robolectric's application), and the steps the system and page take.
 */
public abstract class AppTestBase {

    @Before
    public void startHostAndForgetAppState() throws Exception {
        StubHosts.start();
        // Dropping the singletons makes the next getInstance bind to this test's application
        // instead of the last one's.
        setStatic(MCIPreferences.class, "instance", null);
        setStatic(MCILocationManager.class, "instance", null);
        // Forgets strings downloaded in an earlier test.
        setStatic(LocalizedStringsUtil.class, "languageMap", new HashMap<>());
    }

    @After
    public void resetRx() {
        // Undoes any RxJava hooks a test set, so they do not reach the next one.
        RxJavaPlugins.reset();
    }

    protected static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        // getDeclaredField sees only fields declared by owner itself; the null target requires a
        // static field.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static MCIPreferences prefs() {
        return MCIPreferences.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Answers from StubHosts may come after one idle pass, so this runs the main looper, checks
     * and sleeps 10 ms, for up to 20 s.
     */
    protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so a condition met at the deadline still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** The intent of the activity that `from` started last, which must be of type `type`. */
    protected static Intent next(Activity from, Class<?> type) {
        // Takes the intent off the list, so a second call does not see it again.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Starts the launcher as the system would and waits until it shows the terms or opens the web view. */
    protected static ActivityController<MCIMainActivity> launch(Intent intent) throws InterruptedException {
        // setup runs create, start and resume; the launcher then waits for the strings broadcast.
        ActivityController<MCIMainActivity> controller = Robolectric.buildActivity(MCIMainActivity.class, intent).setup();
        MCIMainActivity launcher = controller.get();
        idleUntil(() -> launcher.findViewById(R.id.agree_button) != null || shadowOf(launcher).peekNextStartedActivity() != null);
        return controller;
    }

    /** Starts the web view as the system would and waits for its settings sync with the API stand-in. */
    protected static ActivityController<MCIMainWebViewActivity> webView(Intent intent) throws InterruptedException {
        int calls = StubHosts.api.calls.size();
        ActivityController<MCIMainWebViewActivity> controller = Robolectric.buildActivity(MCIMainWebViewActivity.class, intent).setup();
        // Two more API calls (get and save) and kept settings containing PushToken mean the save's
        // answer was stored; String.valueOf turns a missing value into "null" instead of throwing.
        idleUntil(() -> StubHosts.api.calls.size() >= calls + 2 && String.valueOf(prefs().getString("kMCIPreferencesUserSettings")).contains("PushToken"));
        // The location permission request that onStart makes goes first.
        Intent request = shadowOf(controller.get()).peekNextStartedActivity();
        if (request != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.getAction())) {
            // Taken off so that peeks and next() find what the page starts afterwards.
            shadowOf(controller.get()).getNextStartedActivity();
        }
        return controller;
    }

    protected static WebView webViewOf(Activity activity) {
        return (WebView) activity.findViewById(R.id.webview);
    }

    protected static String lastUrl(Activity activity) {
        return shadowOf(webViewOf(activity)).getLastLoadedUrl();
    }

    /** A link that the page opens, through the activity's WebViewClient. */
    protected static boolean link(Activity activity, String url) {
        WebView webView = webViewOf(activity);
        // Calls the client as the WebView would on navigation; true means the app took the link.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }
}
