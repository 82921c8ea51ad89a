/*
 * Follows the location path from permission to page. With location permission granted and the page
 * ready, the MCILocationManager singleton turns accelerometer and magnetic readings into an
 * azimuth, and a GPS fix plus that azimuth into a setNativeLocation call. An error on its location
 * flow shows a snackbar that opens the location settings, and resuming the screen fetches
 * positions again. A refused permission shows a dialog that opens the app's details settings.
 * isBetterLocation and the heading math are also checked directly on the singleton.
 */
package jp.quamerix.mobilecall.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import io.reactivex.processors.BehaviorProcessor;

import jp.quamerix.mobilecall.AppTestBase;
import jp.quamerix.mobilecall.MCIMainWebViewActivity;
import jp.quamerix.mobilecall.R;
import jp.quamerix.mobilecall.logic.util.LocalizedStringsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class LocationTest extends AppTestBase {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Builds an event for a sensor of the given type, in the form delivered to registered
     * listeners.
     */
    private static SensorEvent event(int type, float... values) {
        return SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(type)).setValues(values).build();
    }

    /**
     * Both permissions are granted before the activity is created, and progress_dismiss marks the
     * page ready, so fixes reach the page without a request dialog.
     */
    private static ActivityController<MCIMainWebViewActivity> readyWebView() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<MCIMainWebViewActivity> controller = webView(new Intent());
        link(controller.get(), "appbridge://app?type=progress_dismiss");
        return controller;
    }

    /** A GPS fix once the platform LocationManager is asked (the fused client's Task fails under Robolectric). */
    private void feedAFix(MCIMainWebViewActivity web) throws Exception {
        // simulateLocation only reaches listeners that are already registered, so the helper waits
        // until the code has asked for GPS updates.
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        idleUntil(() -> !shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.681236);
        fix.setLongitude(139.767125);
        // isBetterLocation weighs fix times, as the last test shows, so this fix is stamped now.
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        idleUntil(() -> lastUrl(web).startsWith("javascript:void(setNativeLocation("));
    }

    @Test
    public void grantedPermissionFeedsThePagePositionAndHeading() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Registers the two sensors from which the heading is computed.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        MCIMainWebViewActivity web = readyWebView().get();
        // Gravity of 9.81 along +z means the device lies flat, screen up. The field has x=20 and
        // z=-40.
        shadowOf(sensors).sendSensorEventToListeners(event(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f));
        shadowOf(sensors).sendSensorEventToListeners(event(Sensor.TYPE_MAGNETIC_FIELD, 20f, 0f, -40f));
        feedAFix(web);
        // The heading is read back from the manager. Because it is not 0.0, it came from the
        // sensor events above. It appears in the page's JSON as a string, like the coordinates.
        String direction = String.valueOf(MCILocationManager.getInstance().getAzimuth());
        assertFalse(direction.equals("0.0"));
        assertEquals("javascript:void(setNativeLocation('{\"status\":\"ok\",\"latitude\":\"35.681236\",\"longitude\":\"139.767125\",\"direction\":\"" + direction + "\"}'))", lastUrl(web));
    }

    @Test
    public void aLocationFailureShowsTheNoGpsSnackbarWithSettings() throws Exception {
        // An activity is registered for the location settings intent so that intent resolves and
        // the snackbar action can start it.
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), settings);
        ActivityController<MCIMainWebViewActivity> controller = readyWebView();
        MCIMainWebViewActivity web = controller.get();
        // The same end as a SecurityException in connect(): Robolectric's LocationManager checks no permission.
        ((BehaviorProcessor<Location>) MCILocationManager.getInstance().getLocationFlow()).onError(new SecurityException("no access"));
        idleUntil(() -> web.findViewById(R.id.snackbar_text) != null);
        // The snackbar text comes from the localized strings, and its button text comes from the
        // app's resources.
        assertEquals(LocalizedStringsUtil.getResourceString("error_no_gps_snackbar", web), ((TextView) web.findViewById(R.id.snackbar_text)).getText().toString());
        Button action = (Button) web.findViewById(R.id.snackbar_action);
        assertEquals(web.getString(R.string.error_no_gps_snackbar_button), action.getText().toString());
        action.performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(web).getNextStartedActivity().getAction());
        // Coming back to the screen gets positions again, not the same ended flow.
        controller.pause().resume();
        // A fresh fix reaching the page proves that resume subscribes anew rather than reusing the
        // ended flow.
        feedAFix(web);
    }

    @Test
    public void aRefusedPermissionLeadsToTheAppSettings() throws Exception {
        MCIMainWebViewActivity web = webView(new Intent()).get();
        // A denial of fine location under request code 1000 opens the explanation dialog.
        web.onRequestPermissionsResult(1000, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button opens this app's details page through a package: URI.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> true);
        Intent intent = shadowOf(web).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:jp.quamerix.mobilecall", intent.getDataString());
    }

    @Test
    public void betterLocationRulesAndHeadingRange() {
        MCILocationManager manager = MCILocationManager.getInstance();
        // The reference fix is from gps at time 0 with 50 m accuracy.
        Location current = fix("gps", 0, 50);
        // A fix 121 s newer is better despite 500 m against 50 m. One 121 s older is worse even at
        // 1 m.
        assertTrue(manager.isBetterLocation(fix("network", 121_000, 500), current));
        assertFalse(manager.isBetterLocation(fix("gps", -121_000, 1), current));
        // A fix 1 s older is still better when it is more accurate, 10 m against 50 m.
        assertTrue(manager.isBetterLocation(fix("network", -1000, 10), current));
        // A fix 1 s newer that is 200 m less accurate (250 against 50) wins only from the same
        // provider. At 251 m, 201 m worse, it loses even from gps.
        assertTrue(manager.isBetterLocation(fix("gps", 1000, 250), current));
        assertFalse(manager.isBetterLocation(fix("network", 1000, 250), current));
        assertFalse(manager.isBetterLocation(fix("gps", 1000, 251), current));
        // A null fix is never better.
        assertFalse(manager.isBetterLocation(null, current));

        // Magnetic north to the device's west: about -90 degrees, which becomes about 270.
        manager.onSensorChanged(event(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f));
        manager.onSensorChanged(event(Sensor.TYPE_MAGNETIC_FIELD, 20f, 0f, -40f));
        // Allows a tolerance of 1 degree. The raw result of about -90 degrees is wrapped into the
        // 0 to 360 range.
        assertEquals(270, manager.getAzimuth(), 1);
    }

    private static Location fix(String provider, long time, float accuracy) {
        Location location = new Location(provider);
        location.setTime(time);
        location.setAccuracy(accuracy);
        return location;
    }
}
