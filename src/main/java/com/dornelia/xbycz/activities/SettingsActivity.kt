/*
 * Shows the settings screen: once the shared toolbar is set up, a SettingsFragment is added into
 * settingsFrameLayout in a single fragment transaction.
 */
package com.dornelia.xbycz.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.dornelia.xbycz.R
import com.dornelia.xbycz.util.setupToolbar

class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setupToolbar(null)
        supportFragmentManager.beginTransaction()
                .add(R.id.settingsFrameLayout, SettingsFragment()).commit()
    }
}
