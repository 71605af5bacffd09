package android.support.v7.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * Stand-in for the support library's PreferenceFragmentCompat, built on the framework
 * PreferenceFragment: onCreatePreferences is called when the fragment is created.
 */
@SuppressWarnings("deprecation")
public abstract class PreferenceFragmentCompat extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The library takes rootKey from the fragment's arguments; here it is always null.
        onCreatePreferences(savedInstanceState, null);
    }

    /**
     * Adds the preferences; rootKey names the preference screen to start at, null for the root.
     */
    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);
}
