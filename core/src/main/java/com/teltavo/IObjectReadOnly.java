package com.teltavo;

/**
 * Marks a LASObject subclass whose fields cannot be set or deleted by the app.
 */
public interface IObjectReadOnly {
}
