package com.teltavo.callback;

import com.teltavo.exception.LASAggregateException;
import com.teltavo.exception.LASException;

import java.util.List;

public abstract class AggregationCallback<T extends LASException> extends LASCallback<List<T>> {

    @Override
    public void internalDone(List<T> result, LASException e) {
        // Only an aggregate exception is passed on; any other exception reaches done as null, so
        // results are the only sign of that failure.
        if (e instanceof LASAggregateException) {
            done(result, (LASAggregateException) e);
        } else {
            done(result, null);
        }
    }

    public abstract void done(List<T> results, LASAggregateException e);
}
