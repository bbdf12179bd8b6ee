package com.teltavo;

import com.teltavo.callback.CountCallback;
import com.teltavo.callback.FindCallback;

import unnamed.AbstractCommand;
import unnamed.QueryCommand;

/**
 * Static entry points only.
 */
public final class LASESQueryManager {
    private LASESQueryManager() {
    }

    /**
     * Counts objects to the server in a background thread. This is preferable to using count,
     * unless your code is already running from a background thread.
     */
    public static <T extends LASObject> void countInBackground(LASESQuery<T> query,
                                                               CountCallback callback) {
        // Uses the same QueryCommand as find; the COUNT type selects a count instead of results.
        new QueryCommand<T>(AbstractCommand.CommandType.COUNT, query).execute2(callback);
    }

    /**
     * Finds objects based on the constructed query in a background thread.
     * This is preferable to using find, unless your code is already running from a background thread.
     */
    public static <T extends LASObject> void findAllInBackground(
            LASESQuery<T> query, FindCallback<T> callback) {
        new QueryCommand<T>(AbstractCommand.CommandType.QUERY, query).execute2(callback);
    }
}
