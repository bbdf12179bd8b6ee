/*
 * Adapts the generic callback to a metadata fetch: the LASPrivateFile result and any error go
 * straight to done.
 */
package com.teltavo.callback;

import com.teltavo.LASPrivateFile;
import com.teltavo.exception.LASException;

public abstract class GetMetaDataCallback extends LASCallback<LASPrivateFile> {
    public abstract void done(LASPrivateFile file, LASException e);

    @Override
    public final void internalDone(LASPrivateFile result, LASException e) {
        done(result, e);
    }
}
