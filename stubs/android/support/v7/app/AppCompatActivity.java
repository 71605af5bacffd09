package android.support.v7.app;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

/**
 * Stand-in for the support library's AppCompatActivity, built on the framework Activity: the
 * toolbar becomes the framework action bar, and getSupportActionBar wraps that bar.
 */
public class AppCompatActivity extends Activity {

    private ActionBar supportActionBar;

    /**
     * Makes the toolbar this activity's action bar. The activity's theme must have no window
     * action bar of its own.
     */
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
        supportActionBar = null;
    }

    /**
     * Returns null when the activity has neither a toolbar nor a window action bar.
     */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar actionBar = getActionBar();
        if (actionBar == null) {
            return null;
        }
        if (supportActionBar == null || supportActionBar.actionBar != actionBar) {
            supportActionBar = new ActionBar(actionBar);
        }
        return supportActionBar;
    }

    /**
     * The object to keep across a configuration change; none by default.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    // The framework asks this on a configuration change; it hands the question to the hook above.
    @Override
    public final Object onRetainNonConfigurationInstance() {
        // The library also keeps fragment state here; this returns only the hook's object.
        return onRetainCustomNonConfigurationInstance();
    }
}
