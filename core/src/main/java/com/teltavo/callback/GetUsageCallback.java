/*
 * Unpacks the Pair result into total and new user counts before calling `done`.
 */
package com.teltavo.callback;

import android.util.Pair;

import com.teltavo.exception.LASException;

public abstract class GetUsageCallback extends LASCallback<Pair<Integer, Long>> {
    public abstract void done(int totalUsers, long newUsers, LASException e);

    @Override
    public final void internalDone(Pair<Integer, Long> result, LASException e) {
        if (e == null) {
            done(result.first, result.second, null);
        } else {
            // On error the pair is never read, so -1 stands in for both counts alongside the
            // exception.
            done(-1, -1, e);
        }
    }
}
