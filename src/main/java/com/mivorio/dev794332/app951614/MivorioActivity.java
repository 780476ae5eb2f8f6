/*
 * Base activity that builds each screen in a fixed order: the layout through the subclass's
 * setContentView(), then the optional toolbar as action bar, with the up arrow shown when
 * isParentReachable() says so. A handler fires onDelayedAdLoad one second after onCreate, and
 * onDestroy removes that callback so it can't run on a destroyed screen. Up navigation starts the
 * first parent class name that resolves to an activity and finishes this screen; if none resolves,
 * the default handling runs.
 */
package com.mivorio.dev794332.app951614;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view through the setContentView() hook, puts the
 * toolbar up as the action bar, offers up navigation to the first reachable parent screen and
 * tells the screen when ads may load.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Ads load this long after the screen is created, so they do not hold up its first frame.
     */
    private static final long AD_LOAD_DELAY_MILLISECS = 1000L;

    /**
     * Created along with the activity on the main thread, so the delayed ad callback runs on the
     * UI thread.
     */
    private final Handler handler = new Handler();

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Decides whether a screen can go up to one of its parent screens.
     */
    public static class ParentChecker {

        public ParentChecker() {
        }

        /**
         * True when one of the activity's parent class names is an activity of this app. The
         * flavour names the look the parent is wanted in; this app has the "material" one only.
         */
        public boolean isReachable(Activity activity, String flavour) {
            return getParentIntent(activity) != null;
        }

        /**
         * Tries the parent class names in array order and returns the first the package manager
         * resolves, so a name with no matching activity is skipped. A screen that isn't a
         * MivorioActivity has no parents and gets null.
         */
        Intent getParentIntent(Activity activity) {
            if (activity instanceof MivorioActivity) {
                for (String className : ((MivorioActivity) activity).getParentClassNamesArray()) {
                    // setClassName with a Context targets a class in this app's own package.
                    Intent intent = new Intent().setClassName(activity, className);
                    if (intent.resolveActivity(activity.getPackageManager()) != null) {
                        return intent;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Sets the screen's layout; called by onCreate before it returns.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede the toolbar lookup, since findViewById finds nothing before a layout is
        // set.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without a toolbar view leaves the screen with no support action bar, and
            // setToolbarTitle then falls back to setTitle.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLISECS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Runs after onCreate has finished, so an override of onToolbarSwatchReady can rely on the
        // screen's views.
        super.onPostCreate(savedInstanceState);
        // No primary color is chosen in this app (white) and the toolbar has no image to take a
        // palette swatch from, so the screen keeps its theme's tint.
        onToolbarSwatchReady(Color.WHITE, Color.WHITE);
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * Called once the toolbar's primary color and palette swatch are known.
     */
    protected void onToolbarSwatchReady(int prefPrimaryColor, int swatch) {
    }

    /**
     * Called when the screen may load its ads.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Finishes creating the options menu; the screen has inflated its own items into menu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent parent = new ParentChecker().getParentIntent(this);
            if (parent != null) {
                // CLEAR_TOP closes the screens above a parent already in the task, and finish()
                // ends this screen when no such instance exists.
                parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(parent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Drops the pending ad load when the screen is destroyed within the delay.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }
}
