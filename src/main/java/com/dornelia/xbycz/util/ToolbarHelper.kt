/*
 * Makes the layout's toolbar the action bar with an up arrow that finishes the activity, and
 * writes the title into a separate TextView instead of the bar's own.
 */
package com.dornelia.xbycz.util

import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.dornelia.xbycz.R

fun AppCompatActivity.setupToolbar(title:String?) {
    val toolbar = findViewById<Toolbar>(R.id.toolbar)

    setSupportActionBar(toolbar)
    supportActionBar?.setDisplayShowTitleEnabled(false)
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
    val toolbarTitle = findViewById<TextView>(R.id.toolbarTitle)
    // A null title shows the activity's own title.
    if (title != null) {
        toolbarTitle.text = title
    } else {
        toolbarTitle.text = this.title
    }
}
