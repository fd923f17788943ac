/*
 * Shows a preference screen loaded from XML and keeps the layout and charset summaries showing
 * their current values. onCreate fills the summaries once, and onSharedPreferenceChanged refreshes
 * them only while the listener is registered, between onResume and onPause.
 */
package eu.almerel.africankeyboard;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class KeyboardSettingsActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * These keys must match the keys used in the preferences XML and by the other code that reads
     * them.
     */
    String keyLayout = "pref_keyboardLayout";
    String keyCharset = "pref_keyboardCharset";
    

    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // The version preference must exist in the XML, because its summary is set without a null
        // check.
        Preference pref_version = findPreference("pref_version");
        pref_version.setSummary("0.50");

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Summaries are filled here because the change listener only fires on later changes.
        SetSummary(preferences, keyLayout);
        SetSummary(preferences, keyCharset);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // Changes to other preferences leave the summaries untouched.
        if (keyLayout.equals(key) || keyCharset.equals(key)) {
            SetSummary(sharedPreferences, key);
        }
    }

    @SuppressWarnings("deprecation")
	void SetSummary(SharedPreferences sharedPreferences, String key)
    {
        // Underscores become spaces and the text is upper-cased, so "abc_def" shows as "ABC DEF";
        // an unset key gives an empty summary.
        String summary = sharedPreferences.getString(key, "").replace("_", " ").toUpperCase();

        @SuppressWarnings("deprecation")
		Preference pref = findPreference(key);

        if (pref != null)
        {
            pref.setSummary(summary);
        }
        else
        {
            pref.setSummary("xx");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registering in onResume and unregistering in onPause keeps the listener active only
        // while the screen is visible, and each registration is paired with a removal.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    
}
