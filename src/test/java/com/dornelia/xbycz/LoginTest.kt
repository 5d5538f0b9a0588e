/*
 * Drives LoginActivity against a local SchoolServer, which the JVM reaches through the HTTP proxy
 * system properties, so requests for the school host land on it. Helpers read the captcha answer
 * through the session cookie in the activity's private OkHttpClient, fill the three fields, click
 * login and wait for the toast that the background work posts. The tests cover field validation, a
 * rejected code that keeps earlier courses, a successful import into LitePal with the current week
 * and the follow-up screen and service, a repeated import, the offline case, and the HTML parsers
 * called directly.
 */
package com.dornelia.xbycz

import android.graphics.drawable.BitmapDrawable
import android.widget.EditText
import android.widget.ImageView
import com.dornelia.xbycz.activities.LoginActivity
import com.dornelia.xbycz.activities.MainActivity
import com.dornelia.xbycz.db.Course
import com.dornelia.xbycz.services.MainService
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.LitePal
import org.litepal.extension.findAll
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import school.SchoolServer
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * Port 0 lets the OS pick a free port. JUnit builds a new instance for each test method, so
     * each test gets its own running server.
     */
    private val server = SchoolServer(0).apply { start() }

    init {
        // OkHttp's default proxy selector honours these properties, so plain-http calls to the
        // school host are sent to the local server instead.
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.port.toString())
    }

    @After
    fun tearDown() {
        // Clearing the properties keeps later tests from routing through a port that no longer
        // listens.
        server.stop()
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
    }

    private fun start() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    /** The code the captcha shows, read off the stand-in as a person reads it off the image. */
    private fun LoginActivity.captcha(): String? {
        // The cookie jar of the activity's own client holds the session cookie set when the
        // captcha was fetched, and the server keys its answers by that value.
        val client = LoginActivity::class.java.getDeclaredField("client").apply { isAccessible = true }.get(this) as OkHttpClient
        // Null until the captcha request has stored a cookie, which is why callers poll with
        // waitUntil before reading it.
        val session = client.cookieJar().loadForRequest(HttpUrl.get("http://jwdep.dhu.edu.cn/dhu/")).lastOrNull()
        return session?.let { server.codeFor(it.value()) }
    }

    private fun LoginActivity.field(id: Int) = findViewById<EditText>(id)

    private fun LoginActivity.login(user: String, pwd: String, code: String) {
        field(R.id.username).setText(user)
        field(R.id.password).setText(pwd)
        field(R.id.codeInput).setText(code)
        findViewById<android.view.View>(R.id.loginButton).performClick()
    }

    private fun storedCourses() =
            LitePal.findAll<Course>().map { "${it.name} ${it.weekday} ${it.timeBegin}-${it.timeEnd} ${it.weekBegin}-${it.weekEnd} ${it.weekType} ${it.teacher} ${it.classroom}" }

    /**
     * Resetting first keeps an older toast from passing as the result of this action. The loop
     * then polls until any toast appears.
     */
    private fun toastAfter(action: () -> Unit): String {
        ShadowToast.reset()
        action()
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun importsTheTimetableAfterAWrongCode() {
        saved(Course("旧课"))
        val activity = start()
        waitUntil { activity.captcha() != null }
        // the captcha (108x42) fitted into the 100 px wide view; the loading placeholder is 100x40
        waitUntil { (activity.findViewById<ImageView>(R.id.codeImage).drawable as? BitmapDrawable)?.bitmap?.height == 39 }
        // Each row fills the form and expects the first non-null error in username, password, code
        // order. For example, "2023101" has 7 digits and fails the length check, while "202310101"
        // passes it. The errors are cleared after each row so the next row sees only its own.
        for ((input, error) in listOf(
                listOf("", "", "") to "学号不能为空", listOf("2023101", "", "") to "学号长度错误",
                listOf("202310101", "", "") to "密码不能为空", listOf("202310101", "dhu2023a", "") to "请输入验证码")) {
            activity.login(input[0], input[1], input[2])
            assertEquals(error, listOf(R.id.username, R.id.password, R.id.codeInput).map { activity.field(it).error }.first { it != null }.toString())
            listOf(R.id.username, R.id.password, R.id.codeInput).forEach { activity.field(it).error = null }
        }

        val shown = activity.captcha()!!
        // The code sent always differs from the shown one: "1111" if the answer is "0000",
        // otherwise "0000".
        assertEquals("学号、密码或验证码错误", toastAfter { activity.login("202310101", "dhu2023a", if (shown == "0000") "1111" else "0000") })
        // A rejected login empties the code field and loads a fresh captcha. The course saved
        // before the test is still the only stored row.
        assertEquals("", activity.field(R.id.codeInput).text.toString())
        waitUntil { activity.captcha() != null }
        assertEquals(listOf("旧课"), LitePal.findAll<Course>().map { it.name })

        assertEquals("导入成功！", toastAfter { activity.login("202310101", "dhu2023a", activity.captcha()!!) })
        // Each entry reads: name, weekday, first-last section, first-last week, week type,
        // teacher, classroom. "旧课" is gone, and one course with two week ranges appears as two
        // rows (1-8 and 10-16).
        val courses = storedCourses()
        assertEquals(listOf("高等数学A 1 1-2 1-16 -1 王建国 1号楼101", "线性代数 2 1-2 2-16 0 张伟 3号楼305",
                "大学物理 1 3-5 1-15 1 李华 2号楼203", "体育 4 3-4 1-8 -1 赵强 体育馆", "英语听说 4 3-4 9-16 -1 刘芳 4号楼110",
                "程序设计 3 6-8 1-8 -1 陈明 计算中心402", "程序设计 3 6-8 10-16 -1 陈明 计算中心402",
                "形势与政策 5 11-13 3-6 -1 孙丽 1号楼201"), courses)
        // The week the activity stored must equal the one the server's page reports.
        assertEquals(server.currentWeek(), prefs.getInt("key_current_week", 0))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(MainService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        // back on the still-open screen, a new captcha and a second import: each course once
        activity.findViewById<ImageView>(R.id.codeImage).performClick()
        waitUntil { activity.captcha() != null }
        // A second successful import leaves exactly the same rows, so importing again replaces the
        // courses and does not append to them.
        assertEquals("导入成功！", toastAfter { activity.login("202310101", "dhu2023a", activity.captcha()!!) })
        assertEquals(courses, storedCourses())
    }

    @Test
    fun unreachableServerShowsTheErrorToasts() {
        // With the server down before the activity starts, the captcha fetch shows the
        // network-error toast, and the later login reports an unknown failure.
        server.stop()
        // Declared lateinit so the lambda passed to toastAfter can assign it.
        lateinit var activity: LoginActivity
        assertEquals("网络错误", toastAfter { activity = start() })
        assertEquals("导入失败：未知的错误", toastAfter { activity.login("202310101", "dhu2023a", "1234") })
    }

    @Test
    fun courseTableRules() {
        val activity = start()
        // The first, empty table is passed over. The first cell of each row is the section number,
        // and a course's weekday is its cell's position after that cell. The rowspan="2" cell
        // yields sections 1-2, and <br> separates two courses in one cell. "1-8,10-16单" splits at
        // the comma, and 单 marks only the 10-16 range (type 1) while 1-8 stays -1. "乙 5" gives
        // weeks 5-5 with empty teacher and classroom. 丙 is the third cell after the section, so
        // weekday 3, section 2-2, and 双 gives type 0. The sixth-cell course is absent from the
        // expected rows.
        val html = "<table></table><table><tr><th></th><th>一</th></tr>" +
                "<tr><td>1</td><td rowspan=\"2\">甲 1-8,10-16单 张 A1<br>乙 5</td><td></td><td></td><td></td><td></td><td>周六 1-16 王 B1</td></tr>" +
                "<tr><td>2</td><td></td><td></td><td>丙 2-16双 李 C1</td><td></td><td></td><td></td></tr></table>"
        LoginActivity.parseCourseTable(activity, html)
        assertEquals(listOf("甲 1 1-2 1-8 -1 张 A1", "甲 1 1-2 10-16 1 张 A1", "乙 1 1-2 5-5 -1  ", "丙 3 2-2 2-16 0 李 C1"),
                storedCourses())

        LoginActivity.parseCurrentWeek(activity, "<div id=\"page-content-r-rl\"><h2>第<span><a>7</a></span>周</h2></div>")
        // The empty page, the page without the week block and the non-digit week throw nothing and
        // leave the stored 7 in place.
        LoginActivity.parseCurrentWeek(activity, "")
        LoginActivity.parseCurrentWeek(activity, "<p>首页</p>")
        LoginActivity.parseCurrentWeek(activity, "<div id=\"page-content-r-rl\"><h2><span><a>七</a></span></h2></div>")
        assertEquals(7, prefs.getInt("key_current_week", 0))
        // a page without the course table (login expired): an error, and the stored courses stay
        assertThrows(IOException::class.java) { LoginActivity.parseCourseTable(activity, "<table></table>") }
        // The four rows from the first parse survive the failed one.
        assertEquals(4, storedCourses().size)
        assertFalse(activity.isFinishing)
    }
}
