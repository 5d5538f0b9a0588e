/*
 * Shows the shared activity_display layout with a toolbar, but attaches no adapter or layout
 * manager to its list.
 */
package com.dornelia.xbycz.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.dornelia.xbycz.R
import com.dornelia.xbycz.util.setupToolbar

class HomeworkDisplayActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_display)
        setupToolbar(null)
    }
}
