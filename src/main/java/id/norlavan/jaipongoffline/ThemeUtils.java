package id.norlavan.jaipongoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme.
 */
public final class ThemeUtils {

    /** The controls' tint when a theme names no text colour: white at 87%. */
    private static final int DEFAULT_FOREGROUND = 0xDFFFFFFF;
    /**
     * Used when the theme defines no disabledAlpha; it halves the colour's alpha.
     */
    private static final float DEFAULT_DISABLED_ALPHA = 0.5f;

    private ThemeUtils() {
    }

    /**
     * The colour a theme attribute such as R.attr.colorPrimary holds; 0 when the theme has none.
     */
    public static int getAttrColor(Context context, int attrResId) {
        // The array holds the one attribute at index 0; recycle() in finally returns it to the
        // pool on every path.
        TypedArray values = context.obtainStyledAttributes(new int[]{attrResId});
        try {
            // A theme colour that is exactly 0 (transparent black) reads the same as no colour.
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /**
     * The resource a theme attribute such as R.attr.toolbar_theme refers to; 0 when none.
     */
    public static int getAttrResourceId(Context context, int attrResId) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attrResId});
        try {
            return values.getResourceId(0, 0);
        } finally {
            values.recycle();
        }
    }

    /**
     * The context with the given theme (e.g. a theme overlay) applied over its own.
     */
    public static Context getTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The themed context's primary text colour, the colour of icons drawn over its background.
     */
    public static int getForegroundColor(Context themed) {
        TypedArray values = themed.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            // textColorPrimary is usually a colour state list; getColor returns that list's
            // default colour.
            return values.getColor(0, DEFAULT_FOREGROUND);
        } finally {
            values.recycle();
        }
    }

    /**
     * The active colour faded by the themed context's disabled alpha, for controls that are off.
     */
    public static int getInactiveColor(Context themed, int activeColor) {
        TypedArray values = themed.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float disabledAlpha;
        try {
            disabledAlpha = values.getFloat(0, DEFAULT_DISABLED_ALPHA);
        } finally {
            values.recycle();
        }
        // Only alpha changes: 0xDF (223) at 0.5 is 111.5, which rounds to 112; red, green and blue
        // stay.
        return Color.argb(Math.round(Color.alpha(activeColor) * disabledAlpha),
            Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
    }
}
