/*
 * Fills a support-library preference screen from the fragment_preferences XML resource when the
 * fragment creates its preferences.
 */
package velrotra.bigdream.com.velrotra.Preferences;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

import velrotra.bigdream.com.velrotra.R;

public class SettingsFragment extends PreferenceFragmentCompat {


    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.fragment_preferences);
    }
}
