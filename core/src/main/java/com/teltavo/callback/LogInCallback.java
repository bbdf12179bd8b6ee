/*
 * Passes the logged-in user, typed as any AbstractUser subclass, and any error straight on to
 * done.
 */
package com.teltavo.callback;

import com.teltavo.AbstractUser;
import com.teltavo.exception.LASException;

public abstract class LogInCallback<T extends AbstractUser> extends LASCallback<T> {
    public abstract void done(T user, LASException e);

    @Override
    public final void internalDone(T result, LASException e) {
        done(result, e);
    }
}
