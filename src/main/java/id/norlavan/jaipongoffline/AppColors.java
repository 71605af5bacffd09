package id.norlavan.jaipongoffline;

import android.content.Context;

/**
 * The app's accent colour and name, for the screens.
 */
public final class AppColors {

    private AppColors() {
    }

    /**
     * The theme's accent colour, or its primary colour when it sets no accent.
     */
    public static int getAccentColor(Context context) {
        int color = ThemeUtils.getAttrColor(context, R.attr.colorAccent);
        // A colour of 0 is taken as "not set" and falls back to the primary colour.
        return color != 0 ? color : ThemeUtils.getAttrColor(context, R.attr.colorPrimary);
    }

    /**
     * The app's label, for share texts that have no track to name. The colour is not used: the
     * label goes into plain text.
     */
    public static String getLabel(Context context, int color) {
        // The colour argument is ignored; only the label is returned.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
