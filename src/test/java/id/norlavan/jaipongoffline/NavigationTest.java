/*
 * Starts Audio216003 as the launcher does, follows the options menu to Audio216005, Audio216043
 * and back to Audio216003, then opens About from the third screen. ScreenTestSupport starts each
 * activity from the intent the previous one asked for. open finds the menu item by its title and
 * selects it, then reads the started intent from the shadow and starts that activity. assertShows
 * checks each screen's toolbar title and its rows against the string resources.
 */
package id.norlavan.jaipongoffline;

import static id.norlavan.jaipongoffline.ScreenTestSupport.idle;
import static id.norlavan.jaipongoffline.ScreenTestSupport.rows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The options menu leads from each playlist screen to the others and to About.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    private ScreenTestSupport host;

    @Test
    public void theOptionsMenuLeadsThroughAllThreeScreensAndAbout() throws Exception {
        host = new ScreenTestSupport(R.array.Audio216003_track_files, R.array.Audio216005_track_files,
            R.array.Audio216043_track_files);
        // The launcher intent, as the home screen sends it.
        Activity first = host.start(Audio216003.class,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
        assertShows(first, R.string.Audio216003_activity_title, R.array.Audio216003_track_titles);

        Activity second = open(first, R.string.Audio216005_activity_title, Audio216005.class);
        assertShows(second, R.string.Audio216005_activity_title, R.array.Audio216005_track_titles);
        Activity third = open(second, R.string.Audio216043_activity_title, Audio216043.class);
        assertShows(third, R.string.Audio216043_activity_title, R.array.Audio216043_track_titles);
        Activity back = open(third, R.string.Audio216003_activity_title, Audio216003.class);
        assertShows(back, R.string.Audio216003_activity_title, R.array.Audio216003_track_titles);

        ((Toolbar) third.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.about, 0);
        Activity about = host.start(AndromoAboutActivity.class, shadowOf(third).getNextStartedActivity()).get();
        // The About title is the dialog title format filled in with the app name.
        assertEquals(about.getString(R.string.about_dialog_title, about.getString(R.string.app_name)),
            ((Toolbar) about.findViewById(R.id.toolbar)).getTitle().toString());
    }

    // Picks the options-menu item titled as the other screen, then starts the activity it asked for.
    private <T extends Activity> T open(Activity from, int title, Class<T> screen) {
        // The options menu lives on the toolbar.
        Menu menu = ((Toolbar) from.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // getTitle returns a CharSequence, so it is compared with contentEquals; every item
            // with a matching title is selected.
            if (from.getString(title).contentEquals(menu.getItem(i).getTitle())) {
                from.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
            }
        }
        idle();
        // The intent the screen asked for must name the expected class before that screen is
        // started from it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T opened = host.start(screen, intent).get();
        host.deliver();
        return opened;
    }

    /**
     * Compares the toolbar title, then the row titles in order; the row count must equal the
     * length of the array.
     */
    private static void assertShows(Activity screen, int title, int trackTitles) {
        assertEquals(screen.getString(title), ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        ViewGroup rows = rows(screen);
        String[] shown = new String[rows.getChildCount()];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = ((TextView) rows.getChildAt(i).findViewById(R.id.row_title)).getText().toString();
        }
        assertArrayEquals(screen.getResources().getStringArray(trackTitles), shown);
    }
}
