/*
 * Shows the splash layout, then sleeps 1.5 seconds on a background thread before opening
 * MainActivity and finishing itself, so going back from MainActivity does not return here.
 */
package com.dornelia.xbycz.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.dornelia.xbycz.R
import org.jetbrains.anko.startActivity

class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        Thread {
            Thread.sleep(1500)
            startActivity<MainActivity>()
            finish()
        }.start()
    }

    // Back presses are ignored while the splash screen is shown
    override fun onBackPressed() {}
}
