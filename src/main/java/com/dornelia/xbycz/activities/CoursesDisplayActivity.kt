/*
 * Lists every stored Course in a RecyclerView and lets the user delete them all. onCreate sets up
 * the list's layout manager and divider once. onResume reloads the courses from LitePal and builds
 * a new CourseAdapter each time the screen comes back, so courses changed elsewhere show up. The
 * clear menu item asks for confirmation in a Snackbar. Confirming deletes every Course row, starts
 * MainService, empties the in-memory list and switches to the placeholder. courseList and adapter
 * are lateinit and set only in onResume, so the menu action depends on onResume having run first.
 */
package com.dornelia.xbycz.activities

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.snackbar.Snackbar
import com.dornelia.xbycz.R
import com.dornelia.xbycz.adapters.CourseAdapter
import com.dornelia.xbycz.db.Course
import com.dornelia.xbycz.services.MainService
import com.dornelia.xbycz.ui.SimpleDividerDecoration
import com.dornelia.xbycz.util.setupToolbar
import kotlinx.android.synthetic.main.activity_display.*
import org.jetbrains.anko.startService
import org.litepal.LitePal
import org.litepal.extension.findAll

class CoursesDisplayActivity : AppCompatActivity() {
    private lateinit var courseList: MutableList<Course>
    private lateinit var adapter: CourseAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_display)
        setupToolbar(null)
        recyclerViewToDisplay.layoutManager = LinearLayoutManager(this)
        recyclerViewToDisplay.addItemDecoration(SimpleDividerDecoration(this))
    }

    override fun onResume() {
        super.onResume()
        // Loading here rather than in onCreate picks up changes made while this activity was
        // paused or stopped.
        courseList = LitePal.findAll<Course>()
        // With courses, the list shows and the placeholder is hidden. With none, the list is hidden
        // and the placeholder shows the empty message.
        if (courseList.isNotEmpty()) {
            recyclerViewToDisplay.visibility = View.VISIBLE
            noItem.visibility = View.GONE
        } else {
            recyclerViewToDisplay.visibility = View.GONE
            noItem.visibility = View.VISIBLE
            noItem.text = "未添加任何课程"
        }
        // A new adapter is built on every resume over the freshly loaded list, and the clear
        // action later changes that same list.
        adapter = CourseAdapter(this, courseList)
        recyclerViewToDisplay.adapter = adapter
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.clear, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == R.id.clear) {
            // LENGTH_INDEFINITE keeps the prompt on screen until the user acts on it or dismisses
            // it. Nothing is deleted unless the action button is tapped.
            Snackbar.make(
                recyclerViewToDisplay,
                "删除所有课程", Snackbar.LENGTH_INDEFINITE
            )
                .setAction("确定") {
                    LitePal.deleteAll(Course::class.java)
                    // MainService is started only after the rows have been removed from the
                    // database.
                    startService<MainService>()
                    // Clearing the list the adapter holds and then notifying it empties the view
                    // without another database read.
                    courseList.clear()
                    adapter.notifyDataSetChanged()
                    recyclerViewToDisplay.visibility = View.GONE
                    noItem.visibility = View.VISIBLE
                    noItem.text = "未添加任何课程"
                }
                .show()
        }
        // The superclass result is returned even when the clear item was handled here.
        return super.onOptionsItemSelected(item)
    }
}
