/*
 * Both methods wrap the query in a QueryRequest, one as a QUERY command and one as a COUNT
 * command, and start it with execute2, which reports to the given callback.
 */
package com.teltavo;

import com.teltavo.callback.CountCallback;
import com.teltavo.callback.FindCallback;

import unnamed.AbstractCommand;
import unnamed.QueryRequest;

/**
 * Static entry points only.
 */
public final class LASQueryManager {
    private LASQueryManager() {
    }

    /**
     * Finds the objects matching the query in a background thread, as its cache policy says.
     */
    public static <T extends LASObject> void findAllInBackground(LASQuery<T> query,
                                                                 FindCallback<T> callback) {
        new QueryRequest<T>(AbstractCommand.CommandType.QUERY, query).execute2(callback);
    }

    /**
     * Counts the objects matching the query in a background thread.
     */
    public static <T extends LASObject> void countInBackground(LASQuery<T> query,
                                                               CountCallback callback) {
        // CountCallback passes a count of -1 with any error.
        new QueryRequest<T>(AbstractCommand.CommandType.COUNT, query).execute2(callback);
    }
}
