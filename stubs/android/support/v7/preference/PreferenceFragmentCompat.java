package android.support.v7.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * Stand-in for the support library's PreferenceFragmentCompat, built on the framework
 * PreferenceFragment. Its hook for adding the preferences is the short name a(), called when the
 * fragment is created.
 */
@SuppressWarnings("deprecation")
public abstract class PreferenceFragmentCompat extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a();
    }

    /**
     * Adds the preferences.
     */
    public abstract void a();
}
