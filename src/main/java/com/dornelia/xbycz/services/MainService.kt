/*
 * Plans one day of class alarms. It first advances the stored week counter when a new week begins,
 * then loads today's courses for that week from LitePal. For each course it sets exact wake-up
 * alarms: MuteService at the class start, RecoverService at the class end, and RemindService a
 * chosen number of minutes before the start. It then schedules itself for the start of tomorrow
 * and stops. MyReceiver also starts it when today's data changes, and FLAG_UPDATE_CURRENT with
 * per-course request codes lets that rerun replace a course's existing alarms.
 */
package com.dornelia.xbycz.services

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.preference.PreferenceManager
import androidx.core.app.AlarmManagerCompat
import com.dornelia.xbycz.R
import com.dornelia.xbycz.db.Course
import com.dornelia.xbycz.util.NotificationHelper
import com.dornelia.xbycz.util.TimeUtils
import com.dornelia.xbycz.util.getBooleanPreference
import com.dornelia.xbycz.util.getIntPreference
import com.dornelia.xbycz.util.getStringPreference
import com.dornelia.xbycz.util.putPreference
import org.litepal.LitePal

class MainService : Service() {
    private lateinit var myCampus: String
    private lateinit var remindAlarm: AlarmManager
    private lateinit var muteAlarm: AlarmManager
    private lateinit var recoverAlarm: AlarmManager
    private lateinit var intent: Intent
    private lateinit var pi: PendingIntent
    /**
     * Reused for every alarm's trigger time in epoch millis; times earlier than now are skipped,
     * so only future alarms are set.
     */
    private var triggerTime = 0L

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Alarms start this service through getForegroundService on Android O and later, which
        // requires an early startForeground call.
        startForeground(startId,NotificationHelper(this).buildNotification())
        val todayWeekday = TimeUtils.getTodayWeekday()
        // The campus value selects which start and end times the course getters return.
        myCampus = getStringPreference(R.string.key_campus,"song") ?: "song"
        val today = System.currentTimeMillis()
        val oldTime = PreferenceManager.getDefaultSharedPreferences(this).getLong(resources.getString(R.string.key_old_time), 0)
        // The first run only records the time. After that, the counter advances only on a run on
        // weekday 1 more than 24 hours (86,400,000 ms) after the stored time, and storing the new
        // time stops a second run that day from advancing it again.
        if (oldTime==0L){
            putPreference(R.string.key_old_time,today)
        }else if (todayWeekday==1&&today-oldTime>24*3600*1000){
            // Advance the current week once at the start of a new week
            putPreference(R.string.key_old_time,today)
            getIntPreference(R.string.key_current_week,1).let {
                putPreference(R.string.key_current_week,it+1)
            }
        }
        val currentWeek=getIntPreference(R.string.key_current_week,1)
        // weekType -1 matches every week; any other value must equal the week's parity. In week 3,
        // 3%2 = 1, so courses with weekType 1 or -1 whose range covers week 3 are loaded.
        LitePal.where("weekday = ? and weekBegin <= ? and weekEnd >= ? and (weekType = ? or weekType = ?)",
                        todayWeekday.toString(),currentWeek.toString(),currentWeek.toString(),"-1","${currentWeek%2}")
                .find(Course::class.java).run {
                    if (this.isEmpty())
                        stopSelf()
                    if (getBooleanPreference(R.string.key_mute_on_class,false)){
                        muteAlarm = getSystemService(ALARM_SERVICE) as AlarmManager
                        recoverAlarm = getSystemService(ALARM_SERVICE) as AlarmManager
                        this.forEach { course ->
                            triggerTime=TimeUtils.getMillisOfTime(course.getTimeBeginInString(myCampus))
                            if (triggerTime>=System.currentTimeMillis()) {
                                this@MainService.intent = Intent(this@MainService, MuteService::class.java)
                                // A course's mute, recover and remind alarms share request code
                                // course.id-100 but target different service classes, so their
                                // PendingIntents stay separate.
                                pi = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) PendingIntent.getForegroundService(this@MainService, course.id.toInt()-100, this@MainService.intent, PendingIntent.FLAG_UPDATE_CURRENT)
                                    else PendingIntent.getService(this@MainService, course.id.toInt()-100, this@MainService.intent, PendingIntent.FLAG_UPDATE_CURRENT)
                                AlarmManagerCompat.setExactAndAllowWhileIdle(muteAlarm, AlarmManager.RTC_WAKEUP, triggerTime, pi)
                            }
                            triggerTime=TimeUtils.getMillisOfTime(course.getTimeEndInString(myCampus))
                            if (triggerTime>=System.currentTimeMillis()) {
                                this@MainService.intent = Intent(this@MainService, RecoverService::class.java)
                                pi = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) PendingIntent.getForegroundService(this@MainService, course.id.toInt()-100, this@MainService.intent, PendingIntent.FLAG_UPDATE_CURRENT)
                                    else PendingIntent.getService(this@MainService, course.id.toInt()-100, this@MainService.intent, PendingIntent.FLAG_UPDATE_CURRENT)
                                AlarmManagerCompat.setExactAndAllowWhileIdle(recoverAlarm, AlarmManager.RTC_WAKEUP, triggerTime, pi)
                            }
                        }
                    }
                    // The preference is a number of minutes stored as a string: "30" gives
                    // 1000*60*30 = 1,800,000 ms, and "0" turns reminders off.
                    val remindTime = 1000*60*(getStringPreference(R.string.key_remind,"30") ?: "30").toLong()
                    if (remindTime!=0L){
                        remindAlarm = getSystemService(ALARM_SERVICE) as AlarmManager
                        this.forEach { course ->
                            triggerTime=TimeUtils.getMillisOfTime(course.getTimeBeginInString(myCampus))-remindTime
                            if (triggerTime>=System.currentTimeMillis()) {
                                this@MainService.intent = Intent(this@MainService, RemindService::class.java)
                                // RemindService reads this list by position: name, classroom,
                                // start time.
                                this@MainService.intent.putStringArrayListExtra("courseInfo", arrayListOf(course.name,course.classroom,course.getTimeBeginInString(myCampus)))
                                pi = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                    PendingIntent.getForegroundService(this@MainService, course.id.toInt()-100, this@MainService.intent, PendingIntent.FLAG_UPDATE_CURRENT)
                                else PendingIntent.getService(this@MainService, course.id.toInt()-100, this@MainService.intent, PendingIntent.FLAG_UPDATE_CURRENT)
                                AlarmManagerCompat.setExactAndAllowWhileIdle(remindAlarm, AlarmManager.RTC_WAKEUP, triggerTime, pi)
                            }
                        }
                    }
                }
        // Run this service again for the next day's schedule
        getSystemService(ALARM_SERVICE).let {
            it as AlarmManager
            this.intent = Intent(this, MainService::class.java)
            pi = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                // Request code 1 with FLAG_UPDATE_CURRENT keeps one pending next-day run, however
                // many times the service starts.
                PendingIntent.getForegroundService(this, 1, this.intent, PendingIntent.FLAG_UPDATE_CURRENT)
            else PendingIntent.getService(this, 1, this.intent, PendingIntent.FLAG_UPDATE_CURRENT)
            AlarmManagerCompat.setExactAndAllowWhileIdle(it, AlarmManager.RTC_WAKEUP, TimeUtils.getTomorrowStartMillis(), pi)
        }
        stopSelf()
        return START_STICKY
    }
    override fun onBind(intent: Intent): IBinder?=null}
