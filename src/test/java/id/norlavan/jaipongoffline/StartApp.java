package id.norlavan.jaipongoffline;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a launcher does, with the host's media registered, and prints what the first
 * screen shows: its title and one line per row. Its name is outside surefire's test patterns, so
 * `mvn test` leaves it out; run it with
 * mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ScreenTestSupport host = new ScreenTestSupport(R.array.Audio216003_track_files,
            R.array.Audio216005_track_files, R.array.Audio216043_track_files);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(host.app.getPackageName());
        // Limiting the launcher query to this package makes resolveActivity pick the app's own
        // entry activity; when none matches it returns null, and reading activityInfo throws
        // NullPointerException.
        ActivityInfo info = host.app.getPackageManager().resolveActivity(launcher, 0).activityInfo;
        // The class comes from the resolved activity, so this starts whatever the manifest marks
        // as the launcher.
        Activity screen = host.start(Class.forName(info.name).asSubclass(Activity.class),
            launcher.setClassName(info.packageName, info.name)).get();

        System.out.println(((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        ViewGroup rows = ScreenTestSupport.rows(screen);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            TextView description = (TextView) row.findViewById(R.id.row_description);
            // Rows print numbered from 1, and a description is added only when it is visible.
            System.out.println((i + 1) + ". " + ((TextView) row.findViewById(R.id.row_title)).getText()
                + (description.getVisibility() == View.VISIBLE ? " - " + description.getText() : ""));
        }
    }
}
