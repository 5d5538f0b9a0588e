/*
 * Hands out a cached notification manager and builds an empty notification on the channel 其他,
 * which is created first on Android O and later.
 */
package com.dornelia.xbycz.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import androidx.core.app.NotificationCompat

class NotificationHelper(base:Context):ContextWrapper(base) {
    /**
     * Fetched on first read and kept; the private setter stops callers from replacing it.
     */
    var notificationManager: NotificationManager? = null
        get() {
            if (field == null) {
                field = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            }
            return field
        }
        private set

    fun buildNotification(): Notification {
        // Looks the manager up directly instead of through the cached property.
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val TYPE_OTHER = "其他"
        // Older versions have no channels, so creation is skipped there.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            val channel = NotificationChannel(TYPE_OTHER,
                    TYPE_OTHER, NotificationManager.IMPORTANCE_NONE)
            nm.createNotificationChannel(channel)
        }
        return NotificationCompat.Builder(this,TYPE_OTHER).build()
    }
}
