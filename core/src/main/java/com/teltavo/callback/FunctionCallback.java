/*
 * A generic pass-through: the result of any type T and the error go to done unchanged.
 */
package com.teltavo.callback;

import com.teltavo.exception.LASException;

public abstract class FunctionCallback<T> extends LASCallback<T> {
    public abstract void done(T result, LASException e);

    @Override
    public final void internalDone(T result, LASException e) {
        done(result, e);
    }
}
