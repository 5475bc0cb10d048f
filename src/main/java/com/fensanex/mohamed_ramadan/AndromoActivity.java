package com.fensanex.mohamed_ramadan;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: the layout, the action bar with its title and Up to the
 * screen named in the parent list, and the hooks the screens override.
 */
public abstract class AndromoActivity extends Activity {

    /** Sets the screen's layout; called from onCreate, so views can be found right after it. */
    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** The class names of the screens that Up may lead to. */
    public abstract String[] getParentClassNamesArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkState.init(this);
        DeviceStatus.init(this);
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // Up shows only when the screen says its parent is reachable; a theme without an
            // action bar has nothing to set.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No palette is worked out, so the screen keeps its theme colours.
        onToolbarSwatchReady(-1, -1);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Gives the screen the toolbar's colour and text colour; -1 when there is none. */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    /** The menu is complete once the screen has filled it. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateDefault) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up starts the parent's screen when the list names one; with no usable parent the
        // platform's own handling decides.
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = ActivityHelper.parentOf(this);
            if (parent != null) {
                startActivity(new Intent(this, parent));
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // The platform hook hands over to the one screens override, so each screen chooses what
        // survives a configuration change; null keeps nothing.
        return onRetainCustomNonConfigurationInstance();
    }

    public static class ActivityHelper {
        /** True when the parent list names another screen of the app. */
        public boolean canReachParent(AndromoActivity activity, String style) {
            return parentOf(activity) != null;
        }

        /**
         * The first name in the parent list that loads as an Activity class and is not this
         * screen; null when none does.
         */
        static Class<?> parentOf(AndromoActivity activity) {
            for (String name : activity.getParentClassNamesArray()) {
                // A screen that lists itself is skipped, so Up never just restarts the screen it
                // leaves.
                if (!name.equals(activity.getClass().getName())) {
                    try {
                        Class<?> parent = Class.forName(name);
                        // A class that loads but is no Activity is passed over, like a name that
                        // does not load.
                        if (Activity.class.isAssignableFrom(parent)) {
                            return parent;
                        }
                    } catch (ClassNotFoundException ignored) {
                    }
                }
            }
            return null;
        }
    }
}
