/*
 * Robolectric tests of LocalizedStringsUtil: the lookup order for a string key and how the
 * download reports its outcome by local broadcast. Each download starts as the launcher starts it,
 * and the test waits for the loaded or failed broadcast. Every action name is recorded in order,
 * so a whole sequence of outcomes can be compared. One test points the strings host at other files
 * to make downloads fail.
 */
package jp.quamerix.mobilecall;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.quamerix.mobilecall.logic.util.LocalizedStringsUtil;
import jp.quamerix.mobilecall.stubs.StubHosts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalizedStringsTest extends AppTestBase {

    /**
     * Collects actions across every update call in one test, in arrival order.
     */
    private final List<String> broadcasts = new CopyOnWriteArrayList<>();

    /** Starts the download as the launcher does and waits for its broadcast. */
    private void update(Activity activity) throws InterruptedException {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        };
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(activity);
        manager.registerReceiver(receiver, new IntentFilter(LocalizedStringsUtil.kLoadedRemoteStringsNotification));
        manager.registerReceiver(receiver, new IntentFilter(LocalizedStringsUtil.kFailedRemoteStringsNotification));
        // Counting before the start lets the wait end on this call's broadcast even when earlier
        // ones are already recorded.
        int count = broadcasts.size();
        LocalizedStringsUtil.updateLocalizedStrings(activity);
        idleUntil(() -> broadcasts.size() > count);
        // Each update registers a new receiver, so removing this one keeps a later update from
        // being recorded twice.
        manager.unregisterReceiver(receiver);
    }

    @Test
    public void downloadedTextsComeFirstThenResourcesThenTheKey() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        update(activity);
        assertEquals(List.of("LoadedRemoteStrings"), broadcasts);
        assertEquals("Agree to the terms", LocalizedStringsUtil.getResourceString("Localize_terms_agree", activity));
        // The language-specific lookup takes the language code first and returns that language's
        // downloaded text.
        assertEquals("同意使用条款", LocalizedStringsUtil.getResourceString("zh_CN", "Localize_terms_agree", activity));

        // Emptying the downloaded map shows the fallbacks: the same key still resolves from
        // resources, a resource-only key returns its resource string, and an unknown key comes
        // back as itself.
        setStatic(LocalizedStringsUtil.class, "languageMap", new HashMap<>());
        assertEquals("Agree to the terms", LocalizedStringsUtil.getResourceString("Localize_terms_agree", activity));
        assertEquals(activity.getString(R.string.dialog_ok), LocalizedStringsUtil.getResourceString("dialog_ok", activity));
        assertEquals("no_such_key", LocalizedStringsUtil.getResourceString("no_such_key", activity));
    }

    @Test
    public void threeFailedTriesEndInFailureAndA404KeepsTheOldStrings() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        update(activity);
        File served = StubHosts.strings.file;
        File broken = File.createTempFile("strings", ".txt");
        broken.deleteOnExit();
        Files.writeString(broken.toPath(), "not JSON");
        try {
            StubHosts.strings.file = broken;
            int requests = StubHosts.strings.requests.get();
            update(activity);
            // Text that is not JSON fails on every try. Three requests followed by a
            // FailedRemoteStrings broadcast show that the download gives up after its third
            // attempt.
            assertEquals(3, StubHosts.strings.requests.get() - requests);
            // A missing file makes the host answer 404. The expected outcome is still
            // LoadedRemoteStrings, and the texts from the first download stay in use.
            StubHosts.strings.file = new File("missing.txt");
            update(activity);
        } finally {
            // The served file is restored in finally, so a failed assertion cannot leave the host
            // serving broken text to later tests.
            StubHosts.strings.file = served;
        }
        assertEquals(List.of("LoadedRemoteStrings", "FailedRemoteStrings", "LoadedRemoteStrings"), broadcasts);
        assertEquals("Agree to the terms", LocalizedStringsUtil.getResourceString("Localize_terms_agree", activity));
    }
}
