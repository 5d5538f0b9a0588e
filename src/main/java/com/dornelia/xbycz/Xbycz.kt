package com.dornelia.xbycz

import android.app.Application
import android.content.Context
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.dornelia.xbycz.receivers.MyReceiver
import org.litepal.LitePal

/**
 * Sets up the database and the receiver of the data-changed broadcast that Course sends.
 */
class Xbycz : Application() {
    companion object {
        lateinit var context: Context
            private set
    }

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
        LitePal.initialize(this)
        LocalBroadcastManager.getInstance(this).registerReceiver(MyReceiver(),
                IntentFilter("com.dornelia.xbycz.action.DATA_CHANGED"))
    }
}
