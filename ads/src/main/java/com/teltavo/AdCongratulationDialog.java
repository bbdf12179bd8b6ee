/*
 * Shows a full-screen congratulation screen. Two background views each run their own animation,
 * and an OK button forwards to a callback. The callback is set through setClickCallback after
 * construction, and it must be set before the user taps OK. Like AdActiveDialog, the dialog
 * dismisses itself when its window is detached.
 */
package com.teltavo;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.teltavo.utils.ResourcesUtils;

public class AdCongratulationDialog extends Dialog {

    private static final String TAG = AdCongratulationDialog.class.getName();
    /**
     * Stays null until setClickCallback is called; a tap on OK with no callback set throws a
     * NullPointerException.
     */
    private AdActiveDialog.ClickCallback clickCallback;

    public AdCongratulationDialog(Context context) {
        super(context, android.R.style.Theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourcesUtils.layout("las_dialog_congratulation"));

        // The view is found by its resource name, so the layout must define las_ok_button.
        Button btn = (Button) ResourcesUtils.find(this, "las_ok_button");
            btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getClickCallback().onClick();
            }
        });

        // The two background layers load separate animation resources and start them in onCreate,
        // so both begin the first time the dialog is shown.
        View imageView1 = ResourcesUtils.find(this, "las_background1");
        Animation animation = AnimationUtils.loadAnimation(getContext(), ResourcesUtils.anim("las_bg_congratulation"));
        imageView1.startAnimation(animation);

        View imageView2 = ResourcesUtils.find(this, "las_background2");
        Animation animation2 = AnimationUtils.loadAnimation(getContext(), ResourcesUtils.anim("las_bg_congratulation2"));
        imageView2.startAnimation(animation2);

    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Dismisses on detach so the dialog does not stay marked as showing after its window is
        // gone.
        this.dismiss();
    }

    /**
     * Must be called before the user can tap OK; a later call replaces the earlier callback.
     */
    public void setClickCallback(AdActiveDialog.ClickCallback clickCallback) {
        this.clickCallback = clickCallback;
    }
    private AdActiveDialog.ClickCallback getClickCallback() {
        return clickCallback;
    }
}
