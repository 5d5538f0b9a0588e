/*
 * Runs when a class starts. It saves the current ringer mode under key_my_mode, switches the phone
 * to silent unless it is already silent, then stops. RecoverService restores the saved mode when
 * the class ends.
 */
package com.dornelia.xbycz.services

import android.app.Service
import android.content.Intent
import android.media.AudioManager
import android.os.IBinder
import com.dornelia.xbycz.R
import com.dornelia.xbycz.util.NotificationHelper
import com.dornelia.xbycz.util.putPreference

class MuteService : Service() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(startId,NotificationHelper(this).buildNotification())
        (getSystemService(AUDIO_SERVICE) as AudioManager).apply {
            ringerMode.let {
                // Remember the current mode so it can be restored after class
                putPreference(R.string.key_my_mode,it)
                // If the phone is already silent, silent is the mode saved, so RecoverService
                // leaves it silent afterwards.
                if (it !=AudioManager.RINGER_MODE_SILENT)
                    setRingerMode(AudioManager.RINGER_MODE_SILENT)
            }
        }
        stopSelf()
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onBind(intent: Intent): IBinder?=null

    override fun onDestroy() {
        super.onDestroy()
    }
}
