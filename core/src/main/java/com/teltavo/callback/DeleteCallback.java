/*
 * Reports a delete by its error alone; the Integer result is never passed on.
 */
package com.teltavo.callback;

import com.teltavo.exception.LASException;

public abstract class DeleteCallback extends LASCallback<Integer> {
    public abstract void done(LASException e);

    @Override
    public final void internalDone(Integer result, LASException e) {
        done(e);
    }
}
