/*
 * Fetches a single device location in the background and keeps the best fix seen so far in a
 * static field. A request finds the best enabled provider for the given criteria and registers a
 * listener with no minimum time or distance. It also schedules a timeout task on the LASConfig
 * scheduler. The first fix replaces the cached location if isBetterLocation accepts it, is
 * reported through the callback, and unregisters the listener. The timeout task reports a timeout
 * error only if no fix has arrived, and it always unregisters. LASConfig must be initialized
 * before a request.
 */
package com.teltavo;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.teltavo.callback.LocationCallback;
import com.teltavo.exception.LASExceptionHandler;

import java.util.concurrent.TimeUnit;

import unnamed.HandlerSlot;

/**
 * 地理位置相关业务封装类。
 */
public final class LASLocationManager {

    /**
     * 上一次获取到的定位地点
     */
    private static Location lastLocation = null;

    private LASLocationManager() {
    }

    /**
     * 一次性请求实时地理信息并在后台线程获取结果。 可通过 getLastLocation() 获取最新的地理信息
     *
     * @param timeout  超时时间（毫秒）
     * @param callback 获取到一次定位或超时后将执行该任务
     */
    public static void getCurrentLocationInBackground(long timeout,
                                                      final LocationCallback callback) {
        Criteria criteria = new Criteria();
        // With no accuracy or power requirement, getBestProvider can pick any enabled provider.
        criteria.setAccuracy(Criteria.NO_REQUIREMENT);
        criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
        getCurrentLocationInBackground(timeout, criteria, callback);
    }

    /**
     * 一次性请求实时地理信息并在后台线程获取结果。 可通过 getLastLocation() 获取最新的地理信息
     *
     * @param timeout  超时时间（毫秒）
     * @param criteria 获取定位所需要的条件
     * @param callback 获取到一次定位或超时后将执行该任务
     */
    public static void getCurrentLocationInBackground(final long timeout, final Criteria criteria,
                                                      final LocationCallback callback) {
        LASConfig.checkInitialized();
        // This flag is shared by the listener and the timeout task. It stays false until a fix is
        // delivered, which is how the timeout task knows whether the callback has already run.
        final HandlerSlot slot = new HandlerSlot();
        slot.setValue(Boolean.valueOf(false));
        final LocationManager locationManager = (LocationManager) LASConfig
                .getApplicationContext().getSystemService(
                        Context.LOCATION_SERVICE);
        final LocationListener listener = new LocationListener() {
            @Override
            public void onStatusChanged(String provider, int status,
                                        Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }

            @Override
            public void onLocationChanged(Location location) {
                if (location == null) {
                    return;
                }
                boolean isBetterLocation = isBetterLocation(location,
                        getLastLocation());
                if (isBetterLocation) {
                    setLastLocation(location);
                }
                // The geo point comes from the cached location, not the incoming one, so when the
                // new fix is not better the older cached fix is delivered.
                LASGeoPoint geoPoint = new LASGeoPoint(
                        getLastLocation().getLatitude(),
                        getLastLocation().getLongitude());
                callback.internalDone(geoPoint, null);
                slot.setValue(Boolean.valueOf(true));
                // Unregistering here makes the request one-shot; the timeout task still runs later
                // and unregisters the same listener again.
                locationManager.removeUpdates(this);
            }
        };

        LASConfig.getScheduler().schedule(new Runnable() {
            @Override
            public void run() {
                if (!(Boolean) slot.getValue()) {
                    callback.internalDone(null, LASExceptionHandler.timeout("Fetch location time out."));
                }
                locationManager.removeUpdates(listener);
            }
        }, timeout, TimeUnit.MILLISECONDS);

        // Only enabled providers are considered; when none matches, no listener is registered and
        // the request ends only through the timeout error.
        String provider = locationManager.getBestProvider(criteria, true);
        if (provider != null) {
            locationManager
                    .requestLocationUpdates(provider, 0L, 0.0F, listener);
        }
    }

    /**
     * 判定新获取的位置是否比上一次位置更新或更精确
     *
     * @param location     新获取到的
     * @param lastLocation 上一次位置
     */
    private static boolean isNewerOrMoreAccurate(Location location,
                                                 Location lastLocation) {
        if (lastLocation == null) {
            // A new location is always better than no location
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - lastLocation.getTime();
        // The threshold is 1000 * 60 * 2 = 120000 ms. A fix 180000 ms newer returns true at once
        // whatever its accuracy, and one more than 120000 ms older returns false.
        boolean isSignificantlyNewer = timeDelta > 1000 * 60 * 2;
        boolean isSignificantlyOlder = timeDelta < -1000 * 60 * 2;
        boolean isNewer = timeDelta > 0;

        if (isSignificantlyNewer) {
            return true;
            // If the new location is more than two minutes older, it must be worse
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - lastLocation
                .getAccuracy());
        // The float accuracy difference in metres was truncated to int above, so accuracies of
        // 30.9 and 30.2 give 0 and count as neither more nor less accurate.
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        // Take a fix 60 s newer from the same provider with accuracy 120 against 20: the delta is
        // 100, less accurate but not significantly, so the third branch accepts it. With accuracy
        // 250 the delta 230 exceeds 200 and the fix is rejected.
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(location.getProvider(),
                lastLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate
                && isFromSameProvider) {
            return true;
        }
        return false;
    }

    /**
     * 判定两个定位来源是否相同
     */
    private static boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same; a null and a non-null provider do not.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * 获取上一次定位的已缓存地理信息
     *
     * @return 地理位置信息
     */
    public static Location getLastLocation() {
        return lastLocation;
    }

    /**
     * 判定是否是最新的定位信息
     *
     * @param location     新的定位地点
     * @param lastLocation 上一次定位地点
     * @return true : 最新定位 ， false : 不是最新定位数据
     */
    public static boolean isBetterLocation(Location location,
                                           Location lastLocation) {
        return isNewerOrMoreAccurate(location, lastLocation);
    }

    /**
     * 刷新缓存里的定位信息
     *
     * @param location 地理位置数据
     * @return lastLocation 更新后的地理位置数据
     */
    public static Location setLastLocation(Location location) {
        // Replaces the cached fix shared by all requests without any quality check and returns the
        // new value.
        LASLocationManager.lastLocation = location;
        return lastLocation;
    }

}
