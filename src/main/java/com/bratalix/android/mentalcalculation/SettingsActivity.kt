/*
 * Shows the preference screen built from R.xml.preferences as a fragment filling the activity's
 * content area. The preference library writes each change itself, so the activity has no save
 * step.
 */
package com.bratalix.android.mentalcalculation

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceFragmentCompat

/**
 * The settings screen. It stores each choice in the default shared preferences under the
 * prefs_* keys that MainActivity reads.
 */
class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on a fresh start: after recreation the fragment manager restores the existing
        // fragment, and a second replace would build it again.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, SettingsFragment())
                .commit()
        }
    }

    class SettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.preferences, rootKey)
        }
    }
}
