/*
 * Declares the single entry point that every typed callback below seals and forwards to its own
 * done signature.
 */
package com.teltavo.callback;

import com.teltavo.exception.LASException;

/**
 * Base of every callback. Tasks hand the result or the error to internalDone; each subclass
 * passes them on to its own done method.
 */
public abstract class LASCallback<T> {
    public abstract void internalDone(T result, LASException e);
}
