/*
 * Turns a raw `LASCallback` result into a `LASCloudConfig`. The cast assumes the result has that
 * type.
 */
package com.teltavo.callback;

import com.teltavo.LASCloudConfig;
import com.teltavo.exception.LASException;

public abstract class ValueChangedCallback extends LASCallback {
    public abstract void done(LASCloudConfig value);

    @Override
    public void internalDone(Object result, LASException e) {
        LASCloudConfig config = null;
        // On error the exception is not passed on, and `done` receives null instead.
        if (e == null) {
            config = (LASCloudConfig) result;
        }
        done(config);
    }
}
