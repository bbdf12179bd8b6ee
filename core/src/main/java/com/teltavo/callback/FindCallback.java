/*
 * Adapts the generic `internalDone` to a list-typed `done`; declaring it final keeps subclasses
 * from bypassing `done`.
 */
package com.teltavo.callback;

import com.teltavo.exception.LASException;

import java.util.List;

public abstract class FindCallback<T> extends LASCallback<List<T>> {
    public abstract void done(List<T> results, LASException exception);

    @Override
    public final void internalDone(List<T> result, LASException e) {
        done(result, e);
    }
}
