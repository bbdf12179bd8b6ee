/*
 * String constants naming layout, animation and view-id resources, grouped in nested interfaces;
 * each value is identical to its field name, so code can refer to these resources by name string.
 */
package com.teltavo.advertisement;

public interface L {

    public interface layout {
        String las_dialog_ad_active = "las_dialog_ad_active";
        String las_dialog_congratulation = "las_dialog_congratulation";
    }

    public interface anim {
        String las_bg_congratulation = "las_bg_congratulation";
        String las_bg_congratulation2 = "las_bg_congratulation2";
    }

    public interface id {
        String las_ok_button = "las_ok_button";
        String las_background1 = "las_background1";
        String las_background2 = "las_background2";

        String las_ad_active_button = "las_ad_active_button";
    }

}
