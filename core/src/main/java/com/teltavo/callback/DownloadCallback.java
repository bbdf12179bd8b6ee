/*
 * Hands the String result to done as localPath, along with any error, unchanged.
 */
package com.teltavo.callback;

import com.teltavo.exception.LASException;

public abstract class DownloadCallback extends LASCallback<String> {
    public abstract void done(String localPath, LASException e);

    @Override
    public final void internalDone(String result, LASException e) {
        done(result, e);
    }
}
