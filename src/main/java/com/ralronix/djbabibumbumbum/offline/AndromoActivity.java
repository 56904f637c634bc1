package com.ralronix.djbabibumbumbum.offline;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base class of the app's screens: it sets the screen's content view, shows its title in the action
 * bar with Up when a parent screen is reachable, hands the toolbar theme's colours to the screen
 * once it is built, and asks it to load its ad a moment after it resumes.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Delay between onResume and onDelayedAdLoad, in milliseconds. 1000 means one second.
     */
    private static final long AD_LOAD_DELAY_MILLIS = 1000L;

    private final Handler adHandler = new Handler();
    /**
     * The same Runnable is posted and removed, so removeCallbacks in onPause cancels exactly the
     * post made by onResume.
     */
    private final Runnable adLoadRunnable = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** Sets the screen's layout; called from onCreate before the screen looks up its views. */
    protected abstract void setContentView();

    /**
     * Called once the screen's onCreate has finished, with the toolbar theme's colorPrimary and the
     * colour for content on it; -1 where the theme gives no colour.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int contentColor) {
    }

    /** Called a second after the screen resumes, unless it pauses first. */
    public void onDelayedAdLoad() {
    }

    /** The class names of the screens Up may return to. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set first, so the action bar read next is the one the screen's content
        // provides.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // Up shows only with an action bar and a reachable parent. Without either, the home button
        // stays hidden.
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        // 0 means the theme names no toolbar theme. The colour is then -1, which stands for "no
        // colour".
        int toolbarColor = toolbarTheme != 0 ? ThemeUtils.getThemeColor(this, toolbarTheme) : -1;
        // The toolbar theme names no colour for its content, so the screen derives it.
        onToolbarSwatchReady(toolbarColor, -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume posts once. If the screen pauses within the delay, the ad load never runs.
        adHandler.postDelayed(adLoadRunnable, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onPause() {
        // The post is removed before super.onPause, so a load queued by onResume cannot run after
        // the pause.
        adHandler.removeCallbacks(adLoadRunnable);
        super.onPause();
    }

    protected void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
    }

    /**
     * Completes a screen's options menu, which the screen has inflated into menu. The menu is shown
     * when it has a visible item, or always when showWhenEmpty is true.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showWhenEmpty) {
        // True shows the menu. An empty menu stays hidden unless showWhenEmpty asks for it.
        return showWhenEmpty || menu.hasVisibleItems();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up only finishes this screen, returning to whatever lies below it. Without a reachable
        // parent, the item goes to the default handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether a screen has a parent screen in this app to go Up to. */
    public static class ParentChecker {
        /**
         * True when one of the screen's parent class names is an activity this app declares, other
         * than the screen itself. The style names the look of the Up arrow, which is the same for
         * every style here.
         */
        public boolean isReachable(Activity activity, String style) {
            // Only an AndromoActivity has parent class names, so any other activity has no parent.
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            PackageManager packageManager = activity.getPackageManager();
            for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                // A screen that lists its own class is not its own parent.
                if (className.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    // This throws NameNotFoundException for a class the app does not declare. The
                    // first declared parent ends the search.
                    packageManager.getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not an activity of this app
                }
            }
            return false;
        }
    }
}
