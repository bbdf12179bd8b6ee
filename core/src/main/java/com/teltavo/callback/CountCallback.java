/*
 * Unboxes the Integer count for done when there is no error, e.g. a result of 7 gives done(7,
 * null).
 */
package com.teltavo.callback;

import com.teltavo.exception.LASException;

public abstract class CountCallback extends LASCallback<Integer> {
    public abstract void done(int count, LASException e);

    @Override
    public final void internalDone(Integer result, LASException e) {
        // On error the count is -1, so a missing value is never unboxed.
        if (e == null) {
            done(result, null);
        } else {
            done(-1, e);
        }
    }
}
