/*
 * Forwards a located LASGeoPoint, or the error that stopped the lookup, unchanged to the
 * subclass's done method.
 */
package com.teltavo.callback;

import com.teltavo.LASGeoPoint;
import com.teltavo.exception.LASException;

public abstract class LocationCallback extends LASCallback<LASGeoPoint> {
    public abstract void done(LASGeoPoint geoPoint, LASException e);

    @Override
    public final void internalDone(LASGeoPoint result, LASException e) {
        done(result, e);
    }
}
