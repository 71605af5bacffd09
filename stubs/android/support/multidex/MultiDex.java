package android.support.multidex;

import android.content.Context;

/**
 * Stand-in for the support library's MultiDex. From Android 5 on (the app's minimum) the
 * runtime loads every dex file of the app itself, so there is nothing to install.
 */
public final class MultiDex {

    private MultiDex() {
    }

    public static void install(Context context) {
    }
}
