/*
 * Shows a class reminder built from the courseInfo list that MainService puts in the alarm intent,
 * then stops. On Android O and later it first makes sure the reminder channel exists. It builds
 * the notification on that channel and posts it under a fixed id.
 */
package com.dornelia.xbycz.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.dornelia.xbycz.R
import com.dornelia.xbycz.util.NotificationHelper

class RemindService : Service() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(startId,NotificationHelper(this).buildNotification())
        // A null intent or a missing extra skips the notification, but the service still stops.
        intent?.getStringArrayListExtra("courseInfo").run {
            this?.let {
                // courseInfo holds name, classroom and start time
                val text = if (it[1].isNotEmpty()) "${it[2]}将在${it[1]}上课" else "${it[2]}就要上课了"
                NotificationHelper(this@RemindService).run {
                    val title = "上课提醒 — ${it[0]}"
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // The channel and the builder use the same id. Creating a channel that
                        // already exists does not reset its importance, so repeating this on every
                        // run does not change the user's channel settings.
                        val channel = NotificationChannel("课前提醒","课前提醒", NotificationManager.IMPORTANCE_DEFAULT).apply {
                            // VISIBILITY_SECRET hides the reminder on a secure lock screen.
                            enableVibration(true);enableLights(true);lockscreenVisibility=Notification.VISIBILITY_SECRET }
                        notificationManager?.createNotificationChannel(channel)
                    }
                    val notification = NotificationCompat
                            .Builder(applicationContext, "课前提醒")
                            .setContentTitle(title)
                            .setContentText(text)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setShowWhen(true)
                            .setAutoCancel(true)
                            .setDefaults(NotificationCompat.DEFAULT_ALL)
                            .build()
                    // With the fixed id 1024, a new reminder replaces one still shown from an
                    // earlier class.
                    notificationManager?.notify(1024,notification)
                }
            }
        }
        stopSelf()
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onBind(intent: Intent): IBinder?= null

    override fun onDestroy() {
        super.onDestroy()
    }
}
