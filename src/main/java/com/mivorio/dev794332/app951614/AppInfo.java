/*
 * Static helpers that read the icon resource id and the display label from the context's
 * ApplicationInfo; the private constructor keeps the class from being instantiated.
 */
package com.mivorio.dev794332.app951614;

import android.content.Context;

/**
 * The app's icon and label as the manifest gives them.
 */
public final class AppInfo {

    private AppInfo() {
    }

    public static int getIconId(Context context) {
        return context.getApplicationInfo().icon;
    }

    /**
     * The app's label; iconId is the app icon from getIconId, the label that goes with it.
     */
    public static String getLabel(Context context, int iconId) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
