/*
 * Listens for the DATA_CHANGED broadcast and starts MainService only when the broadcast's weekday
 * extra equals today's weekday, so today's alarms are rebuilt.
 */
package com.dornelia.xbycz.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.dornelia.xbycz.services.MainService
import com.dornelia.xbycz.util.TimeUtils
import org.jetbrains.anko.startService

class MyReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when(intent.action){
            "com.dornelia.xbycz.action.DATA_CHANGED" -> {
                // A missing weekday extra reads as 0, which matches only if
                // TimeUtils.getTodayWeekday() also returns 0.
                intent.getIntExtra("weekday",0).apply {
                    // Reschedule today's alarms only when the changed data concerns today
                    if (this==TimeUtils.getTodayWeekday())
                        context.startService<MainService>()
                }
            }
        }
    }
}
