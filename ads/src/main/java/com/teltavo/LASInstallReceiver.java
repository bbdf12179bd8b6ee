/*
 * Reacts to package-added broadcasts. It looks up the click track stored for the installed
 * package. If a record is found, it reports the install, removes the stored track and, when the
 * record is enabled, launches LASAdActivity with the record's schedule, locale and language. Any
 * exception inside the lookup is logged rather than thrown.
 */
package com.teltavo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.teltavo.utils.LASUtils;

import unnamed.ClickTrackRequest;
import unnamed.ClickTrackRecord;

public class LASInstallReceiver extends BroadcastReceiver {
    private static final String TAG = LASInstallReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        LASLog.debugLogger.debug(TAG, "onReceive");
        LASLog.debugLogger.debug(TAG, "action = " + intent.getAction());
        LASLog.debugLogger.debug(TAG, "currentPageName = " + context.getPackageName());
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            String installPkgName = intent.getDataString();
            // The data string has the form "package:com.example.app", so removing the prefix
            // leaves the package name.
            String pkg = installPkgName.replace("package:", "");
            LASLog.debugLogger.debug(TAG, "data = " + intent.getDataString());
            try {
                String clickTrackData = ClickTrackRequest.getClickTrack(pkg);
                // An empty or null result means no click was recorded for this package, and the
                // broadcast is ignored.
                if (!TextUtils.isEmpty(clickTrackData)) {
                    LASLog.debugLogger.debug(TAG, "start monitor installation");
                    String[] values = LASUtils.divideCollection(clickTrackData);

                    final ClickTrackRecord record = ClickTrackRecord.fromArray(values);
                    // A null record leaves the stored click track in place and reports nothing.
                    if (record != null) {
                        LASAdManager.reportAdvertisement(record.getScheduleId(), record.getLocale(),
                                record.getLanguage());
                        // Removed right after reporting, so a later install of the same package
                        // reports again only if a new click track is stored.
                        ClickTrackRequest.removeClickTrack(pkg);
                        if (record.isEnabled()) {
                            Intent it = new Intent();
                            // A BroadcastReceiver's context is not an Activity, so starting an
                            // activity from it needs a new task.
                            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            it.putExtra(LASAdActivity.EXTRA_PACKAGE_NAME, pkg);
                            it.putExtra(LASAdActivity.EXTRA_SCHEDULE_ID, record.getScheduleId());
                            it.putExtra(LASAdActivity.EXTRA_LOCALE, record.getLocale());
                            it.putExtra(LASAdActivity.EXTRA_LANGUAGE, record.getLanguage());
                            it.setClass(context, LASAdActivity.class);
                            context.startActivity(it);
                        }

                    }
                }
            } catch (Exception e) {
                // Every failure in the lookup, report or launch is logged here, so onReceive
                // returns normally.
                LASLog.e(TAG, e);
            }

        }
    }

}
