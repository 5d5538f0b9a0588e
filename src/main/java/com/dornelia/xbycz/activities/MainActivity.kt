/*
 * Shows the weekly timetable as the main screen, with a navigation drawer and a toolbar menu that
 * open the other screens. On a first launch, when no campus preference exists, a campus picker
 * runs; dismissing it leads to a do-not-disturb permission prompt on Android N and later, and then
 * to a notice about running in the background. The permission result comes back through
 * onActivityResult with request code 1, which records the mute-on-class preference. onResume
 * brings the timetable layout in line with the current settings, then loads the courses for the
 * stored current week from LitePal.
 */
package com.dornelia.xbycz.activities

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.NotificationManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.dornelia.xbycz.R
import com.dornelia.xbycz.db.Course
import com.dornelia.xbycz.services.MainService
import com.dornelia.xbycz.ui.OnCourseItemClickListener
import com.dornelia.xbycz.ui.TimeTableLayout
import com.dornelia.xbycz.util.AppContext
import com.dornelia.xbycz.util.getIntPreference
import com.dornelia.xbycz.util.putPreference
import com.dornelia.xbycz.util.setupToolbar
import com.timmy.tdialog.TDialog
import kotlinx.android.synthetic.main.activity_main.*
import org.jetbrains.anko.alert
import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startService
import org.litepal.LitePal
import org.litepal.extension.find

class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Last step of the first-launch dialog chain; it is reached only through showBackgroundNotice.
     */
    private fun showBackgroundDialog() {
        alert {
            title = "后台运行"
            message = "上课提醒、静音、更改校历周数都需要保持后台运行，使用上述功能请将本App加入到后台运行白名单。\n" +
                    "\t\t打开最近任务页面，给App卡片加锁即可"
            // The empty handler means the button only closes the dialog.
            positiveButton("知道了") { }  // dismiss dialog when onClick
        }.show()
    }

    @RequiresApi(Build.VERSION_CODES.M)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setupToolbar(null)

        // Each course cell carries its Course in the view tag: toString of the tag gives the
        // dialog text, and the delete handler casts the tag back to Course.
        findViewById<TimeTableLayout>(R.id.timetable).setOnCourseItemClickListener(object : OnCourseItemClickListener {
            @SuppressLint("InflateParams")
            override fun onCourseItemClick(view: TextView) {
                val dialogView = LayoutInflater.from(this@MainActivity).inflate(R.layout.dialog_course_info, null, false)
                // Copies the cell's background so the dialog matches the course's colour.
                dialogView.background = view.background
                val courseInfo = dialogView.findViewById<TextView>(R.id.courseInfo)
                courseInfo.text = view.tag.toString()
                // The built dialog is kept in a local value so both button handlers below can
                // dismiss it.
                val dialog = TDialog.a(supportFragmentManager)
                        .a(dialogView)
                        .a(this@MainActivity)
                        .a()
                        .j()
                val editBtn = dialogView.findViewById<Button>(R.id.dialog_edit)
                editBtn.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // The edited course shows up on return because onResume reloads the course
                        // list.
                        this@MainActivity.startActivity<CourseEditActivity>("course" to view.tag)
                        dialog.dismiss()
                    }
                })
                val deleteBtn = dialogView.findViewById<Button>(R.id.dialog_delete)
                deleteBtn.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        dialog.dismiss()
                        val layout = this@MainActivity.findViewById<TimeTableLayout>(R.id.timetable)
                        // The cell is removed from the screen at once, and the row is then
                        // deleted, so the next onResume query no longer returns it.
                        layout.contentLayout.removeView(view)
                        (view.tag as Course).delete()
                    }
                })
            }
        })

        // The toggle links the toolbar's drawer icon to drawer_layout; syncState makes the icon
        // match the drawer's current open or closed state.
        val toggle = ActionBarDrawerToggle(this, drawer_layout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()
        nav_view.setNavigationItemSelectedListener(this)

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        // if key not exist
        if (!sharedPref.contains(resources.getString(R.string.key_campus))) {
            AlertDialog.Builder(this).setTitle("所在校区:")
                    .setItems(arrayOf("松江校区", "延安路校区")) { _, which ->
                        when (which) {
                            // Stores "song" for the first choice and "yan" for the second;
                            // onResume compares the campus setting against timeTable.termType.
                            0 -> putPreference(R.string.key_campus, "song")
                            1 -> putPreference(R.string.key_campus, "yan")
                        }
                    }.setOnDismissListener {
                        // Picking an item dismisses the dialog, so the permission prompt always
                        // follows the campus choice on a first launch.
                        requestDndPermission(this)
                    }.setCancelable(false).show()
        }
        // MainService is started on every onCreate, whether or not this is a first launch.
        startService<MainService>()
    }

    override fun onResume() {
        // if the setting changed, adjust timetable
        val timeTable = findViewById<TimeTableLayout>(R.id.timetable)
        if (timeTable.dayCount != AppContext.getDaysPerWeek()) {
            timeTable.dayCount = AppContext.getDaysPerWeek()
            // For example, a 1080 px screen at density 3 gives dip(30) = 90, so 7 days give (1080
            // - 90) / 7 = 141 px. leftOffset is then 1080 - 987 = 93, so the pixels lost to
            // integer division go to the left column.
            timeTable.columnWidth = (timeTable.screenWidth - timeTable.context.dip(30)) / timeTable.dayCount
            timeTable.leftOffset = timeTable.screenWidth - timeTable.columnWidth * timeTable.dayCount
            timeTable.headerRow.removeAllViews()
            timeTable.addWeekHeader()
        }
        // Clearing contentLayout also removes any course views; setCourseList at the end of
        // onResume adds them back.
        if (timeTable.termType != AppContext.getCampus() || timeTable.showTimeLabel != AppContext.shouldShowTime()) {
            // redraw time label
            timeTable.termType = AppContext.getCampus()
            timeTable.showTimeLabel = AppContext.shouldShowTime()
            timeTable.contentLayout.removeAllViews()
            if (timeTable.showTimeLabel) timeTable.contentLayout.addSectionTimeViews()
            else timeTable.contentLayout.addSectionNumberViews()
        }

        if (timeTable.drawGrid != AppContext.shouldShowGrid()) {
            timeTable.drawGrid = AppContext.shouldShowGrid()
            // With willNotDraw set, the layout's onDraw is skipped, so the grid is painted only
            // while drawGrid is true.
            timeTable.contentLayout.setWillNotDraw(!timeTable.drawGrid)
        }

        // set course
        super.onResume()
        // Falls back to week 1 when no current week has been stored.
        val currentWeek = getIntPreference(R.string.key_current_week, 1)
        "第 $currentWeek 周".also { findViewById<TextView>(R.id.toolbarTitle).text = it }
        // Matches courses whose week range covers currentWeek and whose weekType is -1 (every
        // week) or equals the week's parity. For example, week 5 matches weekType 1, and week 6
        // matches weekType 0.
        val list = LitePal.where("weekBegin <= ? and weekEnd >= ? and (weekType = ? or weekType = ?)",
                currentWeek.toString(), currentWeek.toString(), "-1", (currentWeek % 2).toString()
        ).find<Course>()
        findViewById<TimeTableLayout>(R.id.timetable).setCourseList(list)
    }

    override fun onBackPressed() {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        // Back closes an open drawer first, and leaves the activity only when the drawer is
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.toolbar_add) {
            startActivity<CourseEditActivity>()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        when (item.itemId) {
            R.id.nav_import -> startActivity<LoginActivity>()
            R.id.nav_settings -> startActivity<SettingsActivity>()
            R.id.nav_all_courses -> startActivity<CoursesDisplayActivity>()
            R.id.nav_feedback -> startActivity<FeedbackActivity>()
            R.id.nav_about -> startActivity<AboutActivity>()
            R.id.nav_div -> startActivity<DIVActivity>()
        }

        // The drawer closes after any item, including ids not listed above.
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        return true
    }

    @TargetApi(Build.VERSION_CODES.M)
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        //return from request dnd policy
        if (requestCode == 1) {
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // Whether access was granted is read from NotificationManager here, not from
            // resultCode.
            if (notificationManager.isNotificationPolicyAccessGranted) {
                // The current application has been granted access.
                Toast.makeText(this, "权限获取成功！", Toast.LENGTH_SHORT).show()
                putPreference(R.string.key_mute_on_class, true)
                // MainService is started again after the mute preference is switched on.
                startService<MainService>()
            } else {
                // The current application is still denied permission
                Toast.makeText(this, "获取勿扰权限失败，如需打开请前往设置页面", Toast.LENGTH_LONG).show()
                putPreference(R.string.key_mute_on_class, false)
            }
        }
    }

    companion object {
        /**
         * All work goes through the activity argument. Below Android N there is no permission
         * prompt, and the background notice is shown directly.
         */
        fun MainActivity.requestDndPermission(activity: MainActivity) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                AlertDialog.Builder(activity)
                        .setMessage("使用上课静音功能需要勿扰权限")
                        .setPositiveButton("去设置") { _, _ ->
                            // Intent to request for permission
                            val intent = Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
                            // The result of this settings screen comes back to onActivityResult
                            // with request code 1.
                            activity.startActivityForResult(intent, 1)
                        }
                        .setNegativeButton("不使用") { _, _ ->
                            activity.putPreference(R.string.key_mute_on_class, false)
                        }
                        .setOnDismissListener {
                            // The background notice follows whichever button was pressed, so it
                            // always closes the first-launch chain.
                            showBackgroundNotice(activity)
                        }.setCancelable(false).show()
            } else {
                showBackgroundNotice(activity)
            }
        }

        /**
         * Forwards to the private showBackgroundDialog of the given activity.
         */
        fun MainActivity.showBackgroundNotice(activity: MainActivity) = activity.showBackgroundDialog()
    }
}
