/*
 * Loads the preference screen from R.xml.settings into the deprecated PreferenceActivity, which
 * saves every change itself, so no code here reads or writes a value.
 */
package com.syvolio.oxygenapp.player.application

import android.os.Bundle
import android.preference.PreferenceActivity
import com.syvolio.oxygenapp.player.R

/**
 * Edits the settings that SettingsManager reads, in the default shared preferences.
 */
class SettingsActivity : PreferenceActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        addPreferencesFromResource(R.xml.settings)
    }
}
