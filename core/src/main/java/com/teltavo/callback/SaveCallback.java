/*
 * Reduces a save's outcome to its error, which done receives; the Void result is ignored.
 */
package com.teltavo.callback;

import com.teltavo.exception.LASException;

public abstract class SaveCallback extends LASCallback<Void> {
    public abstract void done(LASException e);

    @Override
    public final void internalDone(Void result, LASException e) {
        done(e);
    }
}
