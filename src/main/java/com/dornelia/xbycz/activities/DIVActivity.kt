/*
 * Hosts DIVFragment under a toolbar. It reuses the activity_settings layout and adds the fragment
 * into settingsFrameLayout during onCreate.
 */
package com.dornelia.xbycz.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.dornelia.xbycz.R
import com.dornelia.xbycz.util.setupToolbar

class DIVActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setupToolbar(null)
        supportFragmentManager.beginTransaction().add(R.id.settingsFrameLayout, DIVFragment()).commit()
    }
}
