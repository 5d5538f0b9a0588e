/*
 * Starts the app from a launcher intent, waits for the splash hand-over, then builds the activity
 * the splash started, passing the same intent on, and saves a PNG of both screens. SchoolServer is
 * reached through the proxy properties, as in LoginTest.
 */
package com.dornelia.xbycz

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.dornelia.xbycz.activities.SplashActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import school.SchoolServer

/**
 * The README's start command (`mvn -q test -Dtest=StartApp`): starts the app as the launcher would,
 * with the school's web system stand-in running, and writes a PNG of each screen to target/screenshots/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    private fun screenshot(activity: Activity, name: String) {
        val decor = activity.window.decorView
        // 720x1280 px is the configured 360x640 dp at xhdpi's factor of 2. Measuring and laying
        // out the decor view first gives every view its size before drawing.
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        decor.layout(0, 0, 720, 1280)
        val bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val file = File("target/screenshots/$name.png").apply { parentFile!!.mkdirs() }
        // PNG is lossless, so the quality argument has no effect on the output.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${activity.javaClass.simpleName}: ${file.absolutePath}")
    }

    @Test
    fun start() {
        val server = SchoolServer(0).apply { start() }
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.port.toString())
        println("school web system stand-in on 127.0.0.1:${server.port}")
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        screenshot(splash, "splash")
        // Real time is needed for the splash hand-over, as in LaunchTest.
        Thread.sleep(1600)
        val next = shadowOf(splash).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val main = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        idle()
        screenshot(main, "main")
        server.stop()
    }
}
