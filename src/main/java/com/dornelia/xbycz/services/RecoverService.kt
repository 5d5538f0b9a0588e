/*
 * Runs when a class ends and restores the ringer mode that MuteService saved. If no mode was saved
 * it uses normal, and it calls setRingerMode only when the current mode differs.
 */
package com.dornelia.xbycz.services

import android.app.Service
import android.content.Intent
import android.media.AudioManager
import android.os.IBinder
import com.dornelia.xbycz.R
import com.dornelia.xbycz.util.NotificationHelper
import com.dornelia.xbycz.util.getIntPreference

class RecoverService : Service() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(startId,NotificationHelper(this).buildNotification())
        (getSystemService(AUDIO_SERVICE) as AudioManager).apply {
            getIntPreference(R.string.key_my_mode,AudioManager.RINGER_MODE_NORMAL).run {
                // For example, if vibrate was saved and the phone is now silent, it is set back to
                // vibrate.
                if (ringerMode!=this) setRingerMode(this)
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
