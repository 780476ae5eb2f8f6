/*
 * Static helpers that read one attribute at a time from a Theme and return its value with a fixed
 * fallback. The theme is either the context's own or one built from a style resource with
 * loadTheme. Every TypedArray is recycled in a finally block, so it is returned even when reading
 * fails.
 */
package com.mivorio.dev794332.app951614;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colors and themes from theme attributes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id an attribute of the context's theme points at, 0 when it does not resolve.
     */
    public static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows attribute references to the final resource, so resourceId names the
        // resource itself.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Resources.Theme loadTheme(Context context, int themeResId) {
        // A fresh theme starts empty; applying with force true lets the style's values replace any
        // that are already set.
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /**
     * The theme's primary text color, the color its icons and text are drawn in.
     */
    public static int getTint(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            // White is used when the theme defines no primary text color.
            return a.getColor(0, Color.WHITE);
        } finally {
            a.recycle();
        }
    }

    /**
     * The tint with the theme's disabled alpha, for controls that are off.
     */
    public static int getDimmedTint(Resources.Theme theme, int tint) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        try {
            float alpha = a.getFloat(0, 0.5f);
            // Keeps the RGB bits and scales only the alpha byte. Example: an opaque tint
            // 0xFF000000 with alpha 0.5 gives round(255 × 0.5) = 128, so the result is 0x80000000.
            return (tint & 0x00FFFFFF) | (Math.round(Color.alpha(tint) * alpha) << 24);
        } finally {
            a.recycle();
        }
    }

    public static int getColor(Context context, int attr) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{attr});
        try {
            // Black is the fallback when the attribute is missing.
            return a.getColor(0, Color.BLACK);
        } finally {
            a.recycle();
        }
    }
}
