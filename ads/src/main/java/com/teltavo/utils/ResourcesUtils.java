/*
 * Resolves resource names to ids at run time through Resources.getIdentifier, in the context's own
 * package. layout and anim use the application context from LASConfig, while id and find use the
 * context they are given.
 */
package com.teltavo.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.teltavo.LASConfig;

/**
 * Finds the SDK's layouts, animations and view ids by name in the app package, where library
 * resources are merged.
 */
public final class ResourcesUtils {
    private ResourcesUtils() {
    }

    public static int layout(String name) {
        return identifier(LASConfig.getApplicationContext(), name, "layout");
    }

    public static int anim(String name) {
        return identifier(LASConfig.getApplicationContext(), name, "anim");
    }

    public static int id(Context context, String name) {
        return identifier(context, name, "id");
    }

    public static View find(Dialog dialog, String name) {
        return dialog.findViewById(id(dialog.getContext(), name));
    }

    /**
     * getIdentifier returns 0 when no resource of that name and type exists, so callers get 0
     * rather than an exception.
     */
    private static int identifier(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
