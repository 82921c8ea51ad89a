package jp.quamerix.mobilecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import jp.quamerix.mobilecall.logic.MCILocationManager;
import jp.quamerix.mobilecall.logic.MCIPreferences;
import jp.quamerix.mobilecall.logic.util.LocalizedStringsUtil;
import jp.quamerix.mobilecall.stubs.StubHosts;

import org.junit.Before;
import org.robolectric.Robolectric;

/**
 * Shared by the tests and the start: the stand-in servers, a fresh app state for each test (the
 * app's singletons outlive Robolectric's per-test application), and the main looper run until the
 * app's background work has answered.
 */
public abstract class AppTestBase {

    @Before
    public void startHostAndForgetAppState() throws Exception {
        StubHosts.start();
        setStatic(MCIPreferences.class, "instance", null);
        setStatic(MCILocationManager.class, "instance", null);
        setStatic(LocalizedStringsUtil.class, "languageMap", new HashMap<>());
    }

    static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** Builds, as the system would, the activity that `from` started last, which must be of type `type`. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }
}
