/*
 * Shows an interstitial ad as one full-screen image, picking the portrait or landscape file for
 * the current orientation. The constructor records the creative's reward and the callback in
 * LASAdManager.lastReward, and LASAdManager.finishAd later uses that pair. Showing the dialog
 * tracks DISPLAY when an image is loaded, then calls onShown. A tap tracks CLICK, calls onClicked,
 * opens the app's store page and dismisses the dialog. Cancelling calls onCanceled.
 */
package com.teltavo;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.teltavo.utils.FileHandles;

public class AdDialog extends Dialog {

    private ImageView imageView;
    private LASCreative creative;
    private FileHandles.FileHandle portraitFile;
    private FileHandles.FileHandle landscapeFile;
    private LASInterstitial.InterstitialCallback callback;

    public AdDialog(final Context context, final LASCreative creative, final LASInterstitial.InterstitialCallback callback,
                    final FileHandles.FileHandle portraitFile, final FileHandles.FileHandle landscapeFile) {
        super(context, android.R.style.Theme);
        this.creative = creative;
        // The context must be an Activity; any other Context makes this cast throw a
        // ClassCastException.
        setOwnerActivity((Activity) context);
        this.callback = callback;
        // The pair is stored at construction, not at show time, so each new AdDialog replaces the
        // one before it. The creative must be non-null at this point.
        LASAdManager.lastReward = new Pair<>(new LASReward(creative.getCoins(), creative.getUrlSchema()), callback);
        this.portraitFile = portraitFile;
        this.landscapeFile = landscapeFile;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout layout = new LinearLayout(getContext());
        layout.setGravity(Gravity.CENTER);

        imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The layout is added directly, with no setContentView first, as the dialog's only
        // content.
        addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Runs only on a cancel, such as the back key. The dismiss() after a click does not run
        // this listener, so onCanceled and onClicked are never both reported for the same tap.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (callback != null) {
                    callback.onCanceled();
                }
            }
        });

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no creative there is nothing to track or open, so the tap only closes the
                // dialog.
                if (creative == null) {
                    dismiss();
                    return;
                }

                // The click is tracked before the callback runs and before the store opens, so it
                // is recorded even if the launch below fails.
                LASAdManager.trackAdvertisement(creative, LASAdManager.TrackType.CLICK);

                if (callback != null) {
                    callback.onClicked();
                }

                Uri uri;
                try {
                    uri = Uri.parse("market://details?id=" + creative.getAppStoreId());
                } catch (ActivityNotFoundException exception) {
                    uri = Uri.parse("https://play.google.com/store/apps/details?id="
                            + creative.getAppStoreId());
                }


                // A test URL set through AdTestUtils replaces the store link for every click.
                if (AdTestUtils.dummyDownloadUrl != null) {
                    uri = Uri.parse(AdTestUtils.dummyDownloadUrl);
                }

                LASLog.i("AdDialog", "Download app from: " + uri.getPath());
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(uri);
                // If no app handles the market: link, the same intent is retried with the web
                // store page; a second ActivityNotFoundException is not caught.
                try {
                    getContext().startActivity(intent);
                } catch (ActivityNotFoundException exception) {
                    // No market app installed: open the store page in a browser instead
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id="
                            + creative.getAppStoreId()));
                    getContext().startActivity(intent);
                }
                // Reached only after a launch succeeds, and it closes the ad without a cancel
                // callback.
                dismiss();
            }
        });

        // Loads the image before onShown, so DISPLAY is tracked before the callback learns the ad
        // is showing.
        showImage();

        // onShown fires even when showImage found no file and left the view empty.
        if (callback != null) {
            callback.onShown();
        }
    }

    private void showImage() {
        if (creative == null) {
            return;
        }

        byte[] bytes = null;
        // The orientation is read once, when the dialog is created, so a later rotation does not
        // swap the image.
        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (portraitFile.exist()) {
                bytes = portraitFile.readBytes();
            }
        } else {
            if (landscapeFile.exist()) {
                bytes = landscapeFile.readBytes();
            }
        }

        // If the file for this orientation is missing, no image is set and DISPLAY is not tracked.
        if (bytes == null) {
            return;
        }

        LASAdManager.trackAdvertisement(creative, LASAdManager.TrackType.DISPLAY);

        // If the bytes cannot be decoded, decodeByteArray returns null and the view stays blank,
        // although DISPLAY has already been tracked.
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, new BitmapFactory.Options());
        imageView.setImageBitmap(bitmap);
    }
}
