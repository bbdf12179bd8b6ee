/*
 * Hands the byte array result and the error to done unchanged; internalDone is final.
 */
package com.teltavo.callback;

import com.teltavo.exception.LASException;

public abstract class GetDataCallback extends LASCallback<byte[]> {
    public abstract void done(byte[] data, LASException e);

    @Override
    public final void internalDone(byte[] result, LASException e) {
        done(result, e);
    }
}
