/*
 * Publishes the device location and compass heading from one shared instance. connect() registers
 * the accelerometer and magnetometer and starts fused location updates. If the fused request
 * throws anything other than SecurityException, or reports failure later, it falls back to the
 * platform LocationManager providers. stopUpdates() removes every registration. Fixes from either
 * source go into a BehaviorProcessor, so each new subscriber to getLocationFlow() first gets the
 * latest fix, and getLocation() reads that fix directly. Sensor callbacks combine the newest
 * gravity and geomagnetic readings into an azimuth, corrected by the magnetic declination at the
 * latest fix.
 */
package jp.quamerix.mobilecall.logic;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;

import io.reactivex.Flowable;
import io.reactivex.processors.BehaviorProcessor;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

public class MCILocationManager implements LocationListener, SensorEventListener, com.google.android.gms.location.LocationListener {

    private static final String TAG = MCILocationManager.class .getSimpleName();

    /**
     * Created lazily by getInstance; startGpsUpdates also passes it to the platform service as the
     * listener.
     */
    private static MCILocationManager instance;

    /**
     * Looked up only when the fused path falls back, so it stays null until then; stopUpdates
     * checks for null before removing updates.
     */
    private LocationManager mLocationManager;

    /**
     * Kept across callbacks because each SensorEvent carries only one sensor's values, and the
     * azimuth needs both gravity and geomagnetic readings.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private float[] mGravity;
    @SuppressWarnings("FieldCanBeLocal")
    private float[] mGeomagnetic;

    @SuppressWarnings("FieldCanBeLocal")

    private SensorManager sensorManager;
    @SuppressWarnings("FieldCanBeLocal")
    private Sensor accelerometer;
    @SuppressWarnings("FieldCanBeLocal")
    private Sensor magnetometer;

    /**
     * True from a successful fused request until failure or removal; it stops a second fused
     * registration and makes onLocationChanged publish platform fixes without filtering.
     */
    private boolean mIsGettingFusedUpdates = false;
    /**
     * Set by connect and cleared by stopUpdates, so repeated connect calls register sensors and
     * location requests only once.
     */
    private boolean mIsUpdating = false;

    private final WeakReference<Context> weakApplicationContext = new WeakReference<>(null);

    /**
     * Keeps the most recent fix and replays it to each new subscriber; it is swapped for a fresh
     * one once it has ended in an error.
     */
    private BehaviorProcessor<Location> mLocationProcessor = BehaviorProcessor.create();
    /**
     * 120000 ms, the window isBetterLocation uses to treat one fix as clearly newer or older than
     * another.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    /**
     * Returns a new Location with provider "ZERO"; onLocationChanged treats a current value at
     * exactly these coordinates as a placeholder and always replaces it.
     */
    public static Location defaultLocation() {
        Location defaultLocation = new Location("ZERO");
        defaultLocation.setLongitude(145.739579);
        defaultLocation.setLatitude(34.998867);
        return defaultLocation;
    }

    /**
     * Synchronized on the class, so concurrent first calls cannot create two instances.
     */
    public static synchronized MCILocationManager getInstance() {
        if (instance == null) {
            instance = new MCILocationManager();
        }
        return instance;
    }

    public synchronized boolean isUpdating() {
        return mIsUpdating;
    }

    public synchronized Flowable<Location> getLocationFlow() {
        // One ended by an error is replaced, so that a later subscriber gets updates again.
        if (mLocationProcessor.hasThrowable()) {
            mLocationProcessor = BehaviorProcessor.create();
        }
        return mLocationProcessor;
    }

    /**
     * Reads the latest value without subscribing; this is null until a fix has been published.
     */
    public Location getLocation() {
        return mLocationProcessor.getValue();
    }

    /**
     * Heading in degrees within [0, 360), or 0 until both sensors have reported; sensor callbacks
     * write it without taking the lock.
     */
    private double azimuth = 0;
    public double getAzimuth() {
        return azimuth;
    }

    /**
     * Sensors are started before location, and a missing sensor is skipped rather than failing the
     * call. The location request does not depend on the sensors.
     */
    @SuppressWarnings("unused")
    public synchronized void connect(Context  context) {
        if (mIsUpdating) {
            return;
        }
        mIsUpdating = true;
        // The services are looked up once and kept, so a connect after stopUpdates reuses them;
        // getDefaultSensor may return null on a device without that sensor.
        if (sensorManager == null) {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        }
        if (sensorManager != null && accelerometer == null) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        if (sensorManager != null && magnetometer == null) {
            magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        }
        startSensorUpdates();
        // 位置取得
        startFusedUpdates(context);
    }

    /**
     * Publishes only the newest fix in each batch and skips null results. Unlike
     * onLocationChanged, it does not filter through isBetterLocation.
     */
    private LocationCallback fusedLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult == null) {
                return;
            }
            Location location = locationResult.getLastLocation();
            if (location == null) {
                return;
            }
            mLocationProcessor.onNext(location);
        }
    };

    /**
     * Non-null only after a fused request was issued; stopFusedUpdates uses it to decide whether
     * anything needs removing.
     */
    private FusedLocationProviderClient fusedClient = null;
    /**
     * 位置情報の取得を開始する（FusedLocationProvider)
     */
    private void startFusedUpdates(Context context) {
        // Returning here prevents a second registration of the same callback while a request is
        // active.
        if (mIsGettingFusedUpdates) {
            return;
        }
        // Asks for fixes about every second, only after a move of at least 1 m, at the highest
        // accuracy.
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(1000); // 更新間隔（ミリ秒）
        locationRequest.setFastestInterval(1000); // 最速の更新間隔（ミリ秒）
        locationRequest.setSmallestDisplacement(1); // 最小変化距離（メートル）
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY); // 優先順位
        //    LocationRequest.PRIORITY_HIGH_ACCURACY
        //         精度を最優先、できる限り高い精度で位置情報を取得（GPS, 無線LAN, 基地局を使用）
        //    LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
        //        高精度、複数の情報源（GPS, 無線LAN, 基地局）を元に位置情報を取得
        //    LocationRequest.PRIORITY_LOW_POWER
        //        省電力、低精度で位置情報を取得（無線LAN, 基地局を使用）
        //    LocationRequest.PRIORITY_NO_POWER
        //        パッシブ、要求なし

        try {
            fusedClient = LocationServices.getFusedLocationProviderClient(context);
            fusedClient.requestLocationUpdates(locationRequest, /* LocationCallback */ fusedLocationCallback, /* Looper */ null)
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // Play services failing later, not by an exception here, falls back the same way.
                            Log.e(TAG, "mLocationManager.startFusedUpdates error", e);
                            // Clearing the flag means the platform fixes from the fallback pass
                            // through isBetterLocation in onLocationChanged.
                            mIsGettingFusedUpdates = false;
                            startGpsUpdates(context);
                        }
                    });
            // Set right after the request is issued; the failure listener may clear it again
            // later, asynchronously.
            mIsGettingFusedUpdates = true;
        } catch (SecurityException se) {
            // A permission failure ends the stream instead of falling back, because the platform
            // providers would need the same permission.
            Log.e(TAG,"mLocationManager.startFusedUpdates error", se);
            // A permission failure terminates the processor; later onNext calls are ignored until
            // getLocationFlow() replaces it for the next subscriber.
            mLocationProcessor.onError(se);
        } catch (Exception et) {
            // Any other failure during setup falls back to the platform providers right away.
            Log.e(TAG,"mLocationManager.startFusedUpdates error", et);
            startGpsUpdates(context);
        }
    }

    /**
     * Does nothing if no fused request was made, so it is safe to call from stopUpdates every
     * time.
     */
    private void stopFusedUpdates() {
        if (fusedClient != null) {
            fusedClient.removeLocationUpdates(fusedLocationCallback);
            fusedClient = null;
            mIsGettingFusedUpdates = false;
        }
    }

    /**
     * 位置情報の取得を開始する（GPS & LocationManager）
     */
    private void startGpsUpdates(Context context) {
        // Registers every enabled provider with the platform service; if the service cannot be
        // obtained, the processor ends with an error.
        if (mLocationManager == null){
            mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
        if(mLocationManager != null) {
            List<String> providers = mLocationManager.getProviders(true);
            if (providers != null && providers.size() > 0) {
                // パッシブプロバイダを除外
                if (providers.size() > 1 && providers.contains(LocationManager.PASSIVE_PROVIDER)) {
                    // The passive provider is dropped only when another provider exists, so a
                    // device with only passive still gets updates. The rest are sorted by name,
                    // which sets the order of registration.
                    providers.remove(LocationManager.PASSIVE_PROVIDER);
                    Log.d(TAG, "パッシブプロバイダを除外");
                    Collections.sort(providers);
                }
                // 取得したプロバイダーを登録
                for (String provider : providers) {
                    // Each provider uses a 1000 ms minimum interval and a 1 m minimum distance,
                    // with callbacks on the main looper. A SecurityException for one provider ends
                    // the processor, but the loop still registers the remaining providers.
                    Log.d(TAG, provider);
                    try {  // 座標取得処理
                        mLocationManager.requestLocationUpdates(provider, /*MIN_TIME*/ 1000, /*MIN_DIST*/1, instance, Looper.getMainLooper());
                    } catch(SecurityException se) {
                        Log.e(TAG,"mLocationManager.startUpdatingLocation error", se);
                        mLocationProcessor.onError(se);
                    }
                }
            }
        }
        else {  // 位置情報が取得できない場合
            mLocationProcessor.onError(new Exception("LOCATION_SERVICE is unavailable"));
        }
    }
    
    /**
     * Both sensors deliver at the UI rate to this same listener; onSensorChanged tells them apart
     * by sensor type.
     */
    private void startSensorUpdates() {
        if (sensorManager != null && accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
        if (sensorManager != null && magnetometer != null) {
            sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    /**
     * Removes fused, platform and sensor listeners without resetting the processor, so getLocation
     * still returns the last fix after stopping.
     */
    public synchronized void stopUpdates() {
        mIsUpdating = false;
        stopFusedUpdates();
        if(mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    /**
     * Publishes a platform fix if the current value is the default placeholder, if fused updates
     * are active, or if isBetterLocation prefers it.
     */
    @Override
    public void onLocationChanged(Location location) {
        Location currentLocation = mLocationProcessor.getValue();
        if (
            ((currentLocation != null && currentLocation.getLatitude() == 34.998867 && currentLocation.getLongitude()==145.739579)) ||
            mIsGettingFusedUpdates ||
            isBetterLocation(location, mLocationProcessor.getValue())
        ) {
            mLocationProcessor.onNext(location);
        }
    }

    /**
     * Decides by age first, then by accuracy. Example: a fix 30 s newer with accuracy 15 m against
     * 10 m gives accuracyDelta 5, so it is less accurate but not by more than 200. It is accepted
     * only if both fixes come from the same provider.
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        // A null new fix is never published.
        if (location == null) {
            // No new location to compare
            return false;
        }

        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();

        // Time values are in milliseconds, so a fix more than 120000 ms newer wins regardless of
        // accuracy, and one more than 120000 ms older loses.
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        if (isSignificantlyNewer) {
            return true;
        }

        if (isSignificantlyOlder) {
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        // Accuracy is a radius in metres, so a larger value is worse. The int cast truncates
        // toward zero: 10.6 against 10.0 gives 0, counted as neither more nor less accurate.
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            // A more accurate fix is taken even if it is up to two minutes older.
            return true;
        }

        // A newer fix with equal or better accuracy is taken.
        if (isNewer && !isLessAccurate) {
            return true;
        }

        //noinspection RedundantIfStatement
        if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }

        // Reached by fixes that are older, or the same age, and not more accurate, and by newer
        // fixes that are less accurate from another provider or worse by more than 200 m.
        return false;
    }

    /**
     * Checks whether two providers are the same
     */
    private boolean isSameProvider(String provider1, String provider2) {
        // Null-safe comparison, in which two null provider names count as equal.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Provider status changes are ignored; providers stay registered until stopUpdates.
     */
    @Override
    public void onProviderDisabled(String provider) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    /**
     * Stores the newest values for each sensor, then computes the heading once both readings have
     * been seen.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            mGravity = event.values;
        }
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD){
            mGeomagnetic = event.values;
        }
        if (
            (mGravity != null) &&
            (mGeomagnetic != null)
        ) {
            float[] R = new float[9];
            float[] I = new float[9];
            // This returns false when the readings cannot give a rotation matrix; the previous
            // azimuth is then kept unchanged.
            boolean success = SensorManager.getRotationMatrix(R, I,
                mGravity, mGeomagnetic
            );
            if (success) {
                float[] orientation = new float[3];
                // orientation[0] is in radians in [-π, π], so after toDegrees it falls in [-180,
                // 180].
                SensorManager.getOrientation(R, orientation);
                // at this point, orientation contains the azimuth(direction), pitch and roll values.
                double azimuth = Math.toDegrees(orientation[0]);
                Location current = mLocationProcessor.getValue();
                if (current != null) {
                    // Declination depends on position, altitude and time (in epoch milliseconds)
                    // of the latest fix; without a fix the heading stays relative to magnetic
                    // north.
                    GeomagneticField geomagneticField = new GeomagneticField((float )current.getLatitude(), (float )current.getLongitude(), (float )current.getAltitude(), current.getTime());
                    azimuth += geomagneticField.getDeclination(); // converts magnetic north into true north
                }
                // Brings the value into [0, 360). For example, -170 plus a declination of -15
                // gives -185, then 175; 355 plus 10 gives 365, and % 360 gives 5.
                if (azimuth < 0)
                    azimuth += 360;
                this.azimuth = azimuth % 360;
            }
        }
    }

    /**
     * Accuracy changes are ignored; every reading is used as it arrives.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
}
