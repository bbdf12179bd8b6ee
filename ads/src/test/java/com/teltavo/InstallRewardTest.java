/*
 * Follows a rewarded app from click to install. After the click tracking, the package-added
 * broadcast reaches LASInstallReceiver, which tracks step 2 and starts LASAdActivity with the
 * package name; the button of that activity's dialog finishes it. The dialogs are then shown
 * directly through AdTestUtils.
 */
package com.teltavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** J25: the install of a clicked ad's app (LASInstallReceiver, LASAdActivity) and the AdTestUtils dialogs. */
public class InstallRewardTest extends AdTestBase {

    @Test
    public void installOfClickedRewardedAppIsTrackedAndActivated() {
        String id = server.putObject("_Creative", creative("0", 5, "http://a/l.png", "http://a/m.png"));
        LASAdManager.trackAdvertisement(request(LASAdManager.AdType.CUSTOM).get(), LASAdManager.TrackType.CLICK);
        tracked("1", id);

        // The device's broadcast, to the receiver the manifest names for it.
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PKG));
        // Checks that the manifest routes the package-added broadcast to LASInstallReceiver,
        // before the receiver is called directly.
        ResolveInfo receiver = app.getPackageManager().queryBroadcastReceivers(added, 0).get(0);
        assertEquals(LASInstallReceiver.class.getName(), receiver.activityInfo.name);
        new LASInstallReceiver().onReceive(app, added);
        // Step "2" is the install; it carries the "us" passed to the ad request.
        assertEquals("us", tracked("2", id).get("national"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LASAdActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(PKG, started.getStringExtra(LASAdActivity.EXTRA_PACKAGE_NAME));

        // setup() takes the activity through its lifecycle to resumed, and the active dialog is
        // shown on the way.
        Activity activity = Robolectric.buildActivity(LASAdActivity.class, started).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AdActiveDialog && dialog.isShowing());
        dialog.findViewById(R.id.las_ad_active_button).performClick();
        assertTrue(activity.isFinishing());

        // The click record is used up: a second install of the package starts nothing.
        new LASInstallReceiver().onReceive(app, added);
        assertNull(shadowOf(app).getNextStartedActivity());

        // AdTestUtils shows each dialog without any install; each is checked and then closed with
        // its button.
        AdTestUtils.showAdActive(activity);
        assertTrue(ShadowDialog.getLatestDialog() instanceof AdActiveDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.las_ad_active_button).performClick();
        AdTestUtils.showCongratulation(activity);
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AdCongratulationDialog && dialog.isShowing());
        // The congratulation dialog starts an animation on its background view.
        assertNotNull(dialog.findViewById(R.id.las_background1).getAnimation());
        dialog.findViewById(R.id.las_ok_button).performClick();
    }
}
