/*
 * Forwards the list of LASParam values that an observe request yields, together with any error,
 * unchanged to done.
 */
package com.teltavo.callback;

import com.teltavo.LASParam;
import com.teltavo.exception.LASException;

import java.util.List;

public abstract class ObserveCallback extends LASCallback<List<LASParam>> {
    public abstract void done(List<LASParam> params, LASException e);

    @Override
    public final void internalDone(List<LASParam> result, LASException e) {
        done(result, e);
    }
}
