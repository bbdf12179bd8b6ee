/*
 * A pass-through bound to LASObject subclasses; AdRequestCallback uses it for the creative an ad
 * request returns.
 */
package com.teltavo.callback;

import com.teltavo.LASObject;
import com.teltavo.exception.LASException;

public abstract class GetCallback<T extends LASObject> extends LASCallback<T> {
    public abstract void done(T object, LASException e);

    @Override
    public final void internalDone(T result, LASException e) {
        done(result, e);
    }
}
