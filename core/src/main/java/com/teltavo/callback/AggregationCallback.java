/*
 * Narrows the list callback so that subclasses receive their error only as an aggregate exception
 * or null; internalDone turns whatever error it gets into that form before calling done.
 */
package com.teltavo.callback;

import com.teltavo.exception.LASAggregateException;
import com.teltavo.exception.LASException;

import java.util.List;

public abstract class AggregationCallback<T extends LASException> extends LASCallback<List<T>> {

    @Override
    public void internalDone(List<T> result, LASException e) {
        // Any other exception reaches done as the cause of an aggregate one
        if (e instanceof LASAggregateException) {
            done(result, (LASAggregateException) e);
        } else if (e != null) {
            LASAggregateException aggregate = new LASAggregateException();
            aggregate.initCause(e);
            done(result, aggregate);
        } else {
            done(result, null);
        }
    }

    /**
     * The results list is passed on unchanged in every branch, including those that carry an
     * error.
     */
    public abstract void done(List<T> results, LASAggregateException e);
}
