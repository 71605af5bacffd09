package id.norlavan.jaipongoffline;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the playlist screens. onCreate sets the screen's content view through the no-argument
 * setContentView() hook and makes its toolbar the action bar, so the screen's views exist right
 * after super.onCreate. The options menu leads to the other screens named by
 * getParentClassNamesArray (labelled by their manifest labels) and to the About screen.
 * <p>
 * The screens own the permission request codes 1 to 3, the activity request code 50, the managed
 * dialogs 2 and 3 and their context menus; this class uses none of them.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Options menu group of the items that open the other screens. */
    private static final int MENU_GROUP_SCREENS = 100;

    /**
     * Tells whether a screen has other screens to lead to.
     */
    public static class ParentChecker {

        /**
         * True when, in the given navigation style, the activity can reach at least one other
         * activity of this app named by its getParentClassNamesArray. "material" is the only
         * style there is.
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            // Any other navigation style, null included, reaches nothing and so hides the list of
            // other screens.
            if (!"material".equals(navigationStyle)) {
                return false;
            }
            for (String className : activity.getParentClassNamesArray()) {
                if (getOtherScreen(activity, className) != null) {
                    return true;
                }
            }
            return false;
        }
    }

    // The manifest entry of another activity of this app, or null for the activity itself or a
    // class that is no declared activity.
    private static ActivityInfo getOtherScreen(AndromoActivity activity, String className) {
        // The current screen is skipped, so the menu never offers to open the screen already
        // shown.
        if (className == null || className.equals(activity.getClass().getName())) {
            return null;
        }
        try {
            // A class name that no manifest entry declares throws NameNotFoundException and counts
            // as not reachable.
            return activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before the toolbar lookup, since findViewById finds nothing
        // without it.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                // Only detail screens show the up arrow; onOptionsItemSelected finishes them when
                // it is tapped.
                if (actionBar != null && isDetailActivity()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    /**
     * Runs after the screen's onCreate, so its views (the inflated music controls among them)
     * exist. The toolbar shows no picture to take a colour swatch from, so the swatch is the
     * toolbar's own colour and the controls keep the toolbar theme's colour (-1).
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
        // A primary colour of 0 is passed on as -1 (none); the icons always keep the theme's
        // colour.
        onToolbarSwatchReady(toolbarColor != 0 ? toolbarColor : -1, -1);
        // Posted to the main looper so the ad load runs after onPostCreate returns; the screen may
        // be destroyed by then, hence the check.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!isDestroyed()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /**
     * Shows the title in the toolbar; works from onCreate on.
     */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The action bar takes its title from getTitle, so it shows the text setTitle just
            // stored.
            actionBar.setTitle(getTitle());
        }
    }

    /**
     * Adds the app-wide items after the screen's own: one per other screen, when another screen
     * is reachable, then About. Every screen passes false for the flag, which changes nothing.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        // The list of screens is shown only when the screen allows it; About is added either way.
        if (isParentReachable()) {
            PackageManager packageManager = getPackageManager();
            for (String className : getParentClassNamesArray()) {
                ActivityInfo screen = getOtherScreen(this, className);
                if (screen != null) {
                    // A screen that is still open is brought back as it is, so it doesn't start
                    // its playlist over.
                    menu.add(MENU_GROUP_SCREENS, Menu.NONE, Menu.CATEGORY_SECONDARY, screen.loadLabel(packageManager))
                        .setIntent(new Intent().setClassName(this, className).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                }
            }
        }
        // About comes last, after the screens' items.
        menu.add(Menu.NONE, R.id.about, Menu.CATEGORY_SECONDARY, R.string.about);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // About is matched by its id; the screen items share Menu.NONE as their id, so they are
        // told apart by group.
        if (item.getItemId() == R.id.about) {
            startActivity(new Intent(this, AndromoAboutActivity.class));
            return true;
        }
        // Screen items carry the Intent set in onCreateOptionsMenu; an item of the group without
        // one falls through.
        if (item.getGroupId() == MENU_GROUP_SCREENS && item.getIntent() != null) {
            startActivity(item.getIntent());
            return true;
        }
        // Home is handled only on detail screens, and by finishing, so the screen underneath comes
        // back as it was; elsewhere the base class decides.
        if (item.getItemId() == android.R.id.home && isDetailActivity()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called once the screen is up, to load its ads. The app has none of its own.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Gives the colour for the music controls panel (-1: none) and for the controls' icons (-1:
     * the toolbar theme's). Called after the screen's onCreate.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    /**
     * Sets the screen's layout, which holds the toolbar (R.id.toolbar).
     */
    protected abstract void setContentView();

    /** The screen's name for analytics; no analytics service records it. */
    protected abstract String getActivityTitleForAnalytics();

    /** The screen's kind for analytics; no analytics service records it. */
    protected abstract String getActivityTypeForAnalytics();

    /** Whether the screen colours its window itself; the theme's colours are kept either way. */
    protected abstract boolean getHandleCustomWindowColor();

    /** The class names of the screens the options menu can lead to. */
    public abstract String[] getParentClassNamesArray();

    /** A detail screen shows the up arrow, which closes it. */
    protected abstract boolean isDetailActivity();

    /** Whether the options menu lists the other screens. */
    protected abstract boolean isParentReachable();

    /** Whether R.id.toolbar becomes the action bar. */
    protected abstract boolean isToolbarEnabled();
}
