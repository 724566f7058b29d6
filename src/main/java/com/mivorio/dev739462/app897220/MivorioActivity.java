package com.mivorio.dev739462.app897220;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

/**
 * Base class of the app's screens. It sets up the screen's layout and toolbar, hands the toolbar colors
 * to the screen once its layout is complete, lets the screen load its ads a moment later, and takes the
 * user up to the screen's parent from the toolbar's home button. It uses no managed dialogs, so the
 * screens have every dialog id.
 */
public abstract class MivorioActivity extends Activity {

    /**
     * Time between the screen's creation and {@link #onDelayedAdLoad()}, in milliseconds.
     */
    private static final long AD_LOAD_DELAY_MILLIS = 1000L;

    /**
     * The toolbar standing as the action bar, or null when the screen has none.
     */
    private Toolbar toolbar;

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Finds the parent screen of a screen among the class names the screen lists.
     */
    public static class ParentResolver {

        /**
         * Tells whether the screen has a parent to go up to.
         *
         * @param activity the screen
         * @param style the look the screen is built in; all screens of the app share it, so it does
         *              not narrow the search
         * @return true when one of the screen's parent class names is another screen of the app
         */
        public boolean isReachable(MivorioActivity activity, String style) {
            return findParent(activity) != null;
        }

        /**
         * @param activity the screen
         * @return the first of the screen's parent class names that is another screen of the app,
         *         or null when there is none
         */
        String findParent(MivorioActivity activity) {
            String[] classNames = activity.getParentClassNamesArray();
            if (classNames == null) {
                return null;
            }
            PackageManager packageManager = activity.getPackageManager();
            for (String className : classNames) {
                if (className == null || className.isEmpty() || className.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    packageManager.getActivityInfo(new ComponentName(activity, className), 0);
                    return className;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not a screen of this app; try the next one.
                }
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView();

        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setActionBar(toolbar);
                ActionBar actionBar = getActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    /**
     * Hands the toolbar colors to the screen, now that its layout is complete, and schedules the
     * delayed ad load.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        int textColor = toolbarThemeId != 0 ? ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapContext(this, toolbarThemeId)) : -1;
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), textColor);

        getWindow().getDecorView().postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onDestroy() {
        getWindow().getDecorView().removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * Shows a title in the toolbar (and as the screen's title).
     *
     * @param titleId the title's string resource
     */
    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
        if (toolbar != null) {
            toolbar.setTitle(titleId);
        }
    }

    /**
     * Ends the screen's options menu set-up; the screens call it from onCreateOptionsMenu(Menu)
     * once they have inflated their menu.
     *
     * @param inflater the inflater the screen used
     * @param menu the options menu
     * @param addBaseItems the screens pass false; the base class has no items of its own to add
     * @return true: the menu is to be shown
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * Goes up to the screen's parent from the toolbar's home button, when the screen has one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            String parent = new ParentResolver().findParent(this);
            if (parent != null) {
                Intent intent = new Intent();
                intent.setClassName(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hands the framework's retained instance over to {@link #onRetainCustomNonConfigurationInstance()}.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called when the screen is about to be recreated for a configuration change.
     *
     * @return an object to keep for the new instance; the base class keeps none
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /**
     * Called a moment after the screen is created, so that ads load after the screen's content.
     * The screens load their ads here; the base class has none.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Sets the screen's layout; called from onCreate before the toolbar is set up.
     */
    protected abstract void setContentView();

    /**
     * Called once the screen's layout is complete, with the toolbar's colors.
     *
     * @param toolbarColor the toolbar's background color
     * @param textColor the toolbar's text color, or -1 when the theme names no toolbar theme
     */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int textColor);

    /**
     * @return true when the screen shows a toolbar as its action bar
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * @return true when the toolbar's home button leads up to the screen's parent
     */
    protected abstract boolean isParentReachable();

    /**
     * @return the class names of the screens that may be this screen's parent, in order of preference
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * @return true when the screen shows the details of an item of another screen
     */
    protected abstract boolean isDetailActivity();

    /**
     * @return true when the screen wants the window colored after its toolbar
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * @return the screen's title for analytics
     */
    protected abstract String getActivityTitleForAnalytics();

    /**
     * @return the screen's type for analytics
     */
    protected abstract String getActivityTypeForAnalytics();
}
