/*
 * Starts the install prompt. It reads the package, schedule, locale and language extras that
 * LASInstallReceiver sets, then shows an AdActiveDialog. A tap on the dialog finishes the
 * activity.
 */
package com.teltavo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class LASAdActivity extends Activity{
    /**
     * These keys are shared with LASInstallReceiver; an extra that is missing is read back as
     * null.
     */
    public static final String EXTRA_PACKAGE_NAME = "packageName";
    public static final String EXTRA_SCHEDULE_ID = "scheduleId";
    public static final String EXTRA_LOCALE = "locale";
    public static final String EXTRA_LANGUAGE = "language";

    private AdActiveDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent it = getIntent();
        String packageName = it.getStringExtra(EXTRA_PACKAGE_NAME);
        String schedule = it.getStringExtra(EXTRA_SCHEDULE_ID);
        String language = it.getStringExtra(EXTRA_LANGUAGE);
        String locale = it.getStringExtra(EXTRA_LOCALE);

        // The dialog cannot be cancelled, so the tap is the only way the user ends the activity.
        // finish() then detaches the dialog's window, and the dialog dismisses itself.
        dialog = new AdActiveDialog(this,new AdActiveDialog.ClickCallback() {
            @Override
            public void onClick() {
                finish();
            }
        }, packageName, schedule, locale, language);
        dialog.show();
    }
}
