package com.almenix.app;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

public class DisplayUtils {
    // the "adaptive_grid" setting, on unless turned off
    public static boolean isAdaptiveGrid(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("adaptive_grid", true);
    }

    // the width a grid's span count is meant for: the display's shorter side in pixels
    public static int getGridWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
