package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for the support library's MenuItemCompat (short name g), under the short member names
 * the app calls; built on the framework MenuItem.
 */
public final class g {

    private g() {
    }

    /**
     * Collapses the item's action view; returns whether it collapsed.
     */
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }

    /**
     * Expands the item's action view; returns whether it expanded.
     */
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }
}
