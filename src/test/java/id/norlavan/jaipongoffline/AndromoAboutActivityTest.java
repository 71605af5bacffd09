package id.norlavan.jaipongoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndromoAboutActivityTest {

    @Test
    public void showsAppDetailsAndHomeButtonCloses() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AndromoAboutActivity activity = Robolectric.buildActivity(AndromoAboutActivity.class,
                new Intent(app, AndromoAboutActivity.class)).setup().get();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("About " + app.getString(R.string.app_name), toolbar.getTitle().toString());

        String versionName = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        // The version line can only be checked against a real value, so the package must have a
        // non-empty versionName.
        assertFalse(versionName.isEmpty());
        assertEquals(app.getString(R.string.about_dialog_app_version, versionName), text(activity, R.id.app_version));
        assertEquals(app.getString(R.string.about_dialog_build_version, "5.1.2/476"), text(activity, R.id.build_version));
        assertEquals(app.getString(R.string.about_dialog_copyright, "2019"), text(activity, R.id.copyright));
        assertEquals(app.getString(R.string.about_dialog_developed_by, "Android Developer"), text(activity, R.id.app_developer));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.app_developer).getVisibility());
        // The developer line must show while the analytics notice stays GONE.
        assertEquals(View.GONE, activity.findViewById(R.id.analytics_notice).getVisibility());

        // The up button the toolbar shows delivers android.R.id.home.
        ImageButton up = null;
        // The navigation button is found as an ImageButton child of the toolbar; if there are
        // several, the last one is taken.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                up = (ImageButton) toolbar.getChildAt(i);
            }
        }
        assertNotNull(up);
        up.performClick();
        // isFinishing is true once finish() was called, which is how the home press is seen to
        // close the screen.
        assertTrue(activity.isFinishing());
    }

    private static String text(AndromoAboutActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
