/*
 * Base screen that sets the layout, optionally installs a toolbar as the action bar with an Up
 * arrow, and schedules a late ad-load hook one second after creation. onCreate runs the subclass's
 * setContentView() first, so the toolbar lookup and action bar setup see the inflated layout. A
 * shared Handler holds the delayed Runnable until onDestroy cancels it. Up navigation and
 * ActivityHelper.isReachable both take the first parent class name and resolve it against this
 * app's package.
 */
package com.cytavel.djsenorita.senorita;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. A screen gives its layout in setContentView(); where
 * isToolbarEnabled(), the layout's R.id.toolbar becomes the action bar, with an Up arrow to the
 * first of getParentClassNamesArray() where isParentReachable().
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** How long after the start onDelayedAdLoad is called. */
    private static final long AD_LOAD_DELAY_MILLIS = 1000;

    /**
     * Created with the activity on the main thread, so the delayed hook runs on that thread too.
     */
    private final Handler handler = new Handler();
    /**
     * Kept as one instance in a field so onDestroy can remove exactly the callback that onCreate
     * posted.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /**
     * A subclass that returns true needs a view with id R.id.toolbar; without one, the theme's
     * action bar is left as it is.
     */
    protected boolean isToolbarEnabled() {
        return false;
    }

    /**
     * Where this returns true, getParentClassNamesArray() must hold at least one name, because Up
     * navigation reads element 0 without checking the length.
     */
    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /**
     * String.valueOf turns a null title into the text "null" rather than passing null on.
     */
    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById, which finds nothing until the layout is set.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        // Read after the toolbar step, so it is the toolbar's action bar when one was installed
        // and the theme's otherwise; it is null when neither exists.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Fires once, AD_LOAD_DELAY_MILLIS after creation; a screen destroyed sooner never gets
        // the call.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    /** Once the screen's own onCreate has run, the toolbar has no swatch of its own: -1, -1. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(-1, -1);
    }

    @Override
    protected void onDestroy() {
        // Without this, the posted Runnable would still run on a destroyed screen.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            // With no action bar the title goes to the window instead, so the call always has an
            // effect.
            setTitle(resId);
        }
    }

    /**
     * Called once the toolbar colours are known: the swatch as a background colour and the
     * overlay as a foreground colour, each -1 where there is none.
     */
    protected void onToolbarSwatchReady(int swatch, int overlay) {
    }

    /** Called some time after the start, to load ads late. */
    public void onDelayedAdLoad() {
    }

    /** Called after the screen adds its own items; adds none here and returns true to show the menu. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showCommonItems) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up arrow is handled here, and only when the screen declares a parent; every
        // other item goes to the superclass.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent up = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            // CLEAR_TOP with SINGLE_TOP returns to a parent instance already in the task and drops
            // the screens above it, rather than stacking a new copy.
            up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(up);
            // Finished explicitly so this screen is gone even when the parent was not in the back
            // stack.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class ActivityHelper {

        /**
         * Whether the activity's parent screen is in this app, for the given navigation style.
         */
        public boolean isReachable(Activity activity, String navigationStyle) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            // resolveActivity returns null when no activity of that class is declared for this
            // package, so a name that resolves nowhere reads as unreachable.
            return parents != null && parents.length > 0
                    && new Intent().setClassName(activity, parents[0])
                            .resolveActivity(activity.getPackageManager()) != null;
        }
    }
}
