/*
 * Test helpers. They show the two ad dialogs with callbacks that do nothing, and they set a URL
 * that AdDialog opens in place of the store page.
 */
package com.teltavo;

import android.content.Context;

public class AdTestUtils {
    /**
     * While non-null, every AdDialog click opens this URL; setting it back to null restores the
     * store link.
     */
    public static String dummyDownloadUrl;

    public static void showAdActive(final Context context) {
        // The callback does nothing and the dialog cannot be cancelled, so it stays up until its
        // window is detached.
        new AdActiveDialog(context, new AdActiveDialog.ClickCallback() {
            @Override
            public void onClick() {
            }
        }, "packagename", "schecudleId", "locale", "language").show();
    }

    public static void showCongratulation(final Context context) {
        AdCongratulationDialog dialog = new AdCongratulationDialog(context);
        dialog.setClickCallback(new AdActiveDialog.ClickCallback() {
            @Override
            public void onClick() {
            }
        });
        dialog.show();
    }

    public static void setDummyDownloadUrl(String url) {
        dummyDownloadUrl = url;
    }
}
