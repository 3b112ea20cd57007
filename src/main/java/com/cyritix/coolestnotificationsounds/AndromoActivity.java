/*
 * Abstract base activity for the sound screens. onCreate runs the superclass first, then the
 * subclass's setContentView() hook, and only after that configures the support action bar, so a
 * subclass must have its layout ready when the hook returns. The Up arrow and the Up handling in
 * onOptionsItemSelected both depend on the subclass's isParentReachable(). A subclass that keeps
 * the shared ParentChecker ties Up to the names returned by getParentClassNamesArray(). Up closes
 * the screen with finish() instead of starting a parent class.
 */
package com.cyritix.coolestnotificationsounds;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the sound screens: lays out the screen through its setContentView() hook, titles the
 * action bar, and shows the Up arrow when a parent screen is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen may navigate up to a parent: only when it lists a parent class.
     */
    public static class ParentChecker {

        /**
         * Gives true only for an AndromoActivity whose getParentClassNamesArray() returns at least
         * one name. Any other Activity gives false, and so does a screen whose array is empty.
         */
        public boolean isReachable(Activity activity, String theme) {
            return activity instanceof AndromoActivity
                    && ((AndromoActivity) activity).getParentClassNamesArray().length > 0;
        }
    }

    /** Class names of the screens that Up leads to. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    /** Colours picked for the toolbar; -1 when there are none. */
    protected abstract void onToolbarSwatchReady(int rgb, int rgbHeader);

    protected abstract boolean isDetailActivity();

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set through the subclass hook before the action bar is looked up, so the
        // bar that is configured below belongs to the finished layout.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            // isParentReachable() is asked again in onOptionsItemSelected, so the arrow shown here
            // and the Up press that is acted on there always follow the same rule.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    public void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Called when the ads may be loaded again. */
    public void onDelayedAdLoad() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up goes back by closing this screen, to whatever is below it in the back stack. When no
        // parent is reachable, the home item falls through to the framework.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
