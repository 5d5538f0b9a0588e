/*
 * Shows the preferences from pre_div and reacts to one of them. When the show-weekends switch is
 * turned off, every Course with weekday above 5 is deleted. The listener is registered in onResume
 * and removed in onPause, so changes are only watched while the fragment is in the foreground.
 */
package com.dornelia.xbycz.activities

import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.PreferenceFragmentCompat
import com.dornelia.xbycz.R
import com.dornelia.xbycz.db.Course
import org.litepal.LitePal

class DIVFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.pre_div)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        // Changes to any other key are ignored.
        if (key == getString(R.string.key_is_show_weekends)) {
            // If the value is missing it reads as false, which also triggers the delete.
            val isShowWeekends = sharedPreferences.getBoolean(key, false)
            if (!isShowWeekends) {
                // Weekend courses are dropped once weekends are hidden
                LitePal.deleteAll(Course::class.java, "weekday > ?", "5")
            }
        }
    }

    override fun onResume() {
        super.onResume()
        preferenceScreen.sharedPreferences.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        preferenceScreen.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
    }
}
