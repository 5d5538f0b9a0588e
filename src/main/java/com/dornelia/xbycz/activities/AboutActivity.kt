/*
 * Shows the about screen. The toolbar title comes from the activity's own title, and a version
 * label is filled in once on creation.
 */
package com.dornelia.xbycz.activities

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dornelia.xbycz.R
import com.dornelia.xbycz.util.AppContext
import com.dornelia.xbycz.util.setupToolbar

class AboutActivity: AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        setupToolbar(null)

        // Flags 0 ask for no extra package info; only versionName is read.
        val version = "版本 ${AppContext.context.packageManager.getPackageInfo(AppContext.packageName,0).versionName}"
        findViewById<TextView>(R.id.aboutVersion).text = version


    }
}
