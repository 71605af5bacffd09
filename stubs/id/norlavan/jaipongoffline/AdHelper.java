package id.norlavan.jaipongoffline;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stands in for the ads SDK helper. No ad network is present, so no ad is shown and the space
 * kept for one is hidden.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /**
     * Nothing to set up without an ad network.
     */
    public static void init(Context context) {
    }

    /**
     * Hides the ad container, which may be null when the layout has none. Calling it again
     * changes nothing.
     */
    public static void showContentAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /**
     * No ad to reload.
     */
    public static void refresh() {
    }
}
