/*
 * Passes only the percentage to done; internalDone drops the error argument, so this callback
 * never reports a failure.
 */
package com.teltavo.callback;

import com.teltavo.exception.LASException;

/**
 * Hears the progress of a transfer, from 0 to 100.
 */
public abstract class ProgressCallback extends LASCallback<Integer> {
    public abstract void done(Integer percentDone);

    @Override
    public final void internalDone(Integer result, LASException e) {
        done(result);
    }
}
