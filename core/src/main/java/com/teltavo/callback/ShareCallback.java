/*
 * Forwards the url string that a share produces, with any error, unchanged to the subclass's done
 * method.
 */
package com.teltavo.callback;

import com.teltavo.exception.LASException;

public abstract class ShareCallback extends LASCallback<String> {
    public abstract void done(String url, LASException e);

    @Override
    public final void internalDone(String result, LASException e) {
        done(result, e);
    }
}
