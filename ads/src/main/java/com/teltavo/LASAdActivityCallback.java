/*
 * Only carries an activity reference, set once in the constructor.
 */
package com.teltavo;

import android.app.Activity;

/**
 * Holds the activity that a dialog's click listener finishes.
 */
public class LASAdActivityCallback {
    public final Activity activity;

    public LASAdActivityCallback(Activity activity) {
        this.activity = activity;
    }
}
