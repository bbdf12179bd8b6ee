/*
 * Tests LASLocationManager against Robolectric's shadow location manager. A request is started, a
 * fix is fed through the shadow, and the main looper is idled before the result is read. The
 * @Before step clears the kept last location, so each test starts without a stored fix. The
 * timeout test feeds no fix at all and expects an error code with no point.
 */
package com.teltavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.teltavo.callback.LocationCallback;
import com.teltavo.exception.LASException;

import org.junit.Before;
import org.junit.Test;

/** J21 location: the device's fix from Robolectric's location manager, or 124 on timeout. */
public class LocationTest extends SdkTestBase {
    private LocationManager locationManager;

    @Before
    public void forgetLastFix() {
        // Clearing the kept fix matters because deliversTheBestFix compares a later fix against
        // the kept one, and a fix left by another test could otherwise win.
        LASLocationManager.setLastLocation(null);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    @Test
    public void deliversTheBestFix() {
        Result<LASGeoPoint> r = request();
        shadowOf(locationManager).simulateLocation(fix(31.2, 121.5, System.currentTimeMillis()));
        // Idling the main looper runs work posted to the main thread by the simulated fix, so the
        // callback has filled r before r.get() reads it.
        shadowOf(Looper.getMainLooper()).idle();
        LASGeoPoint point = r.get();
        assertEquals(31.2, point.getLatitude(), 1e-9);
        assertEquals(121.5, point.getLongitude(), 1e-9);
        assertEquals(31.2, LASLocationManager.getLastLocation().getLatitude(), 1e-9);

        // a fix three minutes older is worse: the kept one is delivered
        Result<LASGeoPoint> again = request();
        // This fix has the same provider and accuracy as the first, so only position and age
        // differ; the assertion below expects the first latitude, 31.2, to be delivered again.
        shadowOf(locationManager).simulateLocation(fix(40.0, 116.4, System.currentTimeMillis() - 180000));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(31.2, again.get().getLatitude(), 1e-9);
    }

    @Test
    public void noFixTimesOutWith124() {
        Result<LASGeoPoint> r = new Result<LASGeoPoint>();
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        // A 100 ms limit with no simulated fix means the request can only end by timing out, so
        // the callback gets an error and a null point.
        LASLocationManager.getCurrentLocationInBackground(100, criteria, new LocationCallback() {
            @Override
            public void done(LASGeoPoint geoPoint, LASException e) {
                r.set(geoPoint, e);
            }
        });
        assertEquals(124, r.error().getCode());
        assertNull(r.value);
    }

    /**
     * Starts a request with a 10000 ms limit and returns the holder that its callback fills;
     * callers feed a fix and idle the looper afterwards.
     */
    private static Result<LASGeoPoint> request() {
        Result<LASGeoPoint> r = new Result<LASGeoPoint>();
        LASLocationManager.getCurrentLocationInBackground(10000, new LocationCallback() {
            @Override
            public void done(LASGeoPoint geoPoint, LASException e) {
                r.set(geoPoint, e);
            }
        });
        return r;
    }

    private static Location fix(double latitude, double longitude, long time) {
        // Every fix reports the GPS provider and 10 m accuracy, so two fixes built here differ
        // only in position and time.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(time);
        return location;
    }
}
