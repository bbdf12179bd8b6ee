/*
 * Passes the LASCloudConfig result and the error straight to done; internalDone is final, so
 * subclasses implement only done.
 */
package com.teltavo.callback;

import com.teltavo.LASCloudConfig;
import com.teltavo.exception.LASException;

public abstract class ConfigCallback extends LASCallback<LASCloudConfig> {
    public abstract void done(LASCloudConfig config, LASException e);

    @Override
    public final void internalDone(LASCloudConfig result, LASException e) {
        done(result, e);
    }
}
