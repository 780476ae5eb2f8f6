/*
 * Stand-in for the app's ad service: it loads no ad and leaves the ad layout empty.
 */
package com.mivorio.dev794332.app951614;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    public static void refresh() {
    }
}
