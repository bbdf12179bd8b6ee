/*
 * Shows a full-screen ad dialog that the user cannot dismiss with the back key or an outside tap.
 * A tap anywhere on its content, or on its button, calls the one ClickCallback given to the
 * constructor. The callback is therefore the only code path that can react to the user, and it
 * must not be null.
 */
package com.teltavo;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.teltavo.utils.ResourcesUtils;

public class AdActiveDialog extends Dialog {
    public interface ClickCallback{
        void onClick();
    }

    private String packageName;
    private AdActiveDialog.ClickCallback clickCallback;

    public AdActiveDialog(final Context context, final AdActiveDialog.ClickCallback callback, String packageName,
                          String scheduleId, String locale, String language){
        // Uses the platform's base Theme style rather than a dialog style, so the window fills the
        // screen instead of floating as a small box.
        super(context, android.R.style.Theme);
        this.packageName = packageName;
        clickCallback = callback;
        // With cancel turned off, the dialog closes only when the callback ends it or when its
        // window is detached.
        setCancelable(false);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Dismisses as soon as the window is detached, so a dialog whose owner goes away is not
        // left in the showing state.
        this.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourcesUtils.layout("las_dialog_ad_active"));

        // The content root spans the whole layout, so a tap anywhere fires the callback, not only
        // a tap on the button.
        findViewById(android.R.id.content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickCallback.onClick();
            }
        });

        // The id is looked up by name at run time, so the layout must contain a view with this
        // name or the next line throws.
        Button btn = (Button) findViewById(ResourcesUtils.id(getContext(), "las_ad_active_button"));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickCallback.onClick();
            }
        });
    }
}
