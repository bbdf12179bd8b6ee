/*
 * Turns the boxed Integer result into an int for done, e.g. 30 gives done(30, null), while any
 * error gives done(-1, e).
 */
package com.teltavo.callback;

import com.teltavo.exception.LASException;

public abstract class ConsumeCoinCallback extends LASCallback<Integer> {
    public abstract void done(int coin, LASException e);

    @Override
    public final void internalDone(Integer result, LASException e) {
        // On error the coin is -1, so a missing value is never unboxed.
        if (e == null) {
            done(result, null);
        } else {
            done(-1, e);
        }
    }
}
