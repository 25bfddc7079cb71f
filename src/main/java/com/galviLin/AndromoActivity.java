/*
 * Base screen that subclasses fill in through the abstract hooks. onCreate calls the subclass's
 * setContentView right after the platform's onCreate. onPostCreate passes the theme's colorPrimary
 * to onToolbarSwatchReady and then posts onDelayedAdLoad to the content view, so it runs later on
 * the main thread rather than inside onPostCreate. The overridable hooks here do nothing by
 * default.
 */
package com.galviLin;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

public abstract class AndromoActivity extends Activity {
    protected abstract void setContentView();
    protected abstract boolean isToolbarEnabled();
    protected abstract boolean isDetailActivity();
    protected abstract boolean getHandleCustomWindowColor();
    protected abstract String getActivityTitleForAnalytics();
    protected abstract String getActivityTypeForAnalytics();
    public abstract String[] getParentClassNamesArray();
    protected abstract boolean isParentReachable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
    }
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The text color argument is fixed at -1 here, and the default onToolbarSwatchReady
        // ignores both values.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, android.R.attr.colorPrimary), -1);
        findViewById(android.R.id.content).post(this::onDelayedAdLoad);
    }
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }
    public void onDelayedAdLoad() {
    }
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
    /**
     * The inflater and the third flag are not used; the result is the platform's default for the
     * menu.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
        return super.onCreateOptionsMenu(menu);
    }
    public static class ActivityHelper {
        /**
         * Returns false for any activity and dashboard type.
         */
        boolean isReachable(Activity activity, String dashboardType) {
            return false;
        }
    }
}
