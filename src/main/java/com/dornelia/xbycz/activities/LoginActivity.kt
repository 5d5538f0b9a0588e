/*
 * Logs a student into the course-admin site, downloads the timetable and the current week, and
 * stores them locally. onCreate builds one OkHttpClient whose SessionCookieJar carries cookies
 * from the captcha download into the login POST and the later page fetches, so the captcha has to
 * come through that same client. CaptchaTask and LoginTask do the network work off the main thread
 * and update the views when they finish. After a successful POST, login passes the timetable HTML
 * to parseCourseTable, which calls addCourse for each entry in a cell and then saves the
 * activity's courses list through LitePal. parseCurrentWeek stores the week number as a
 * preference.
 */
package com.dornelia.xbycz.activities

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.AsyncTask
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.signature.ObjectKey
import com.dornelia.xbycz.R
import com.dornelia.xbycz.db.Course
import com.dornelia.xbycz.services.MainService
import com.dornelia.xbycz.util.putPreference
import com.dornelia.xbycz.util.setupToolbar
import com.tencent.bugly.crashreport.BuglyLog
import kotlinx.android.synthetic.main.activity_login.*
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startService
import org.jetbrains.anko.toast
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.litepal.LitePal
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.UUID
import java.util.concurrent.TimeUnit

class LoginActivity : AppCompatActivity() {

    /**
     * Both tasks use this client, so it must be assigned in onCreate before the first CaptchaTask
     * runs.
     */
    private lateinit var client: OkHttpClient
    private var loginTask: LoginTask? = null
    private var startWeek: Int = 0  //课程开始周
    private var endWeek: Int = 0    //课程结束周
    /**
     * startWeek, endWeek and weekType are scratch values that addCourse overwrites for each week
     * range before it builds a Course.
     */
    private var weekType: Int = 0
    /**
     * addCourse appends to this list, and parseCourseTable saves its whole contents once all cells
     * are parsed.
     */
    private val courses = mutableListOf<Course>()

    private var captchaTask: CaptchaTask = CaptchaTask()

    /**
     * teacher and location are also scratch values, reset by addCourse for every row.
     */
    private var teacher = ""
    private var location = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        setupToolbar(null)
        Glide.with(this).load(R.drawable.loading).into(codeImage)

        // A connect that takes longer than 5 seconds raises SocketTimeoutException, which login
        // turns into result code 1.
        client = OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .cookieJar(SessionCookieJar())
            .build()

        captchaTask.execute()

        codeImage.setOnClickListener {
            Glide.with(this).load(R.drawable.loading).into(codeImage)
            // Any download still running is cancelled first. An AsyncTask instance can execute
            // only once, so each refresh needs a fresh CaptchaTask.
            captchaTask.cancel(true)
            captchaTask = CaptchaTask()
            captchaTask.execute()
        }

        loginButton.setOnClickListener {
            val user = username.text.trim().toString()
            val pwd = password.text.trim().toString()
            val code = codeInput.text.trim().toString()

            // The checks stop at the first failing field, so only one error shows at a time. A
            // student number must be exactly 9 characters.
            when {
                user.isEmpty() -> username.error = "学号不能为空"
                user.length != 9 -> username.error = "学号长度错误"
                pwd.isEmpty() -> password.error = "密码不能为空"
                code.isEmpty() -> codeInput.error = "请输入验证码"
                else -> {
                    // A new task is created for each click because an AsyncTask runs only once.
                    // The three strings reach doInBackground in this order: user, password, code.
                    loginTask = LoginTask()
                    loginTask?.execute(user, pwd, code)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels both tasks so their main-thread callbacks are skipped after the activity is
        // gone.
        captchaTask.cancel(true)
        loginTask?.cancel(true)
    }

    @SuppressLint("StaticFieldLeak")
    inner class LoginTask : AsyncTask<String, Unit, Int>() {

        private lateinit var progressDialog: Dialog

        /**
         * @return 200：正常；
         *         1：连接超时；
         *         2：学号、密码或验证码错误；
         *         3：未知的错误；
         */
        override fun doInBackground(vararg identifiers: String): Int = login(identifiers)

        /**
         * Runs on the main thread. On code 2 it fetches a fresh captcha image and clears the code
         * field so the user can retry.
         */
        override fun onPostExecute(result: Int) {
            super.onPostExecute(result)
            progressDialog.dismiss()
            when (result) {
                1 -> toast("连接超时：请检查是否连接校园网或者VPN")
                2 -> {
                    toast("学号、密码或验证码错误")
                    CaptchaTask().execute()
                    codeInput.setText("")   //刷新验证码并清空输入框
                }
                3 -> toast("导入失败：未知的错误")
                200 -> {
                    toast("导入成功！")
                    startActivity<MainActivity>()
                    startService<MainService>()
                }
            }
        }

        override fun onPreExecute() {
            super.onPreExecute()
            // The dialog cannot be dismissed by the user; only onPostExecute closes it.
            progressDialog = indeterminateProgressDialog(message = "正在加载...", init = { setCancelable(false) })
            progressDialog.show()
        }

        /**
         * The identifiers arrive in the order user, password, code. Login counts as failed when
         * the final URL, after redirects, is still the login page. Otherwise the timetable page
         * and the index page are fetched with the same session cookies.
         */
        private fun login(identifiers: Array<out String>): Int {
            val form = FormBody.Builder()
                    .add("userName", identifiers[0])
                    .add("userPwd", identifiers[1])
                    .add("code", identifiers[2])
                    .build()

            val request = Request.Builder()
                    .url("http://jwdep.dhu.edu.cn/dhu/login_wz.jsp")
                    .addHeader("Referer", "http://jwdep.dhu.edu.cn/dhu/index/")
                    .post(form)
                    .build()

            // SocketTimeoutException is a subclass of IOException, so it must be caught first;
            // with the order reversed, timeouts would be reported as code 3.
            try {
                val response = client.newCall(request).execute()
                response.close()
                //登录失败时会停留在登录页
                if (response.request().url().toString() =="http://jwdep.dhu.edu.cn/dhu/login_wz.jsp") return 2

                val stuCourseTableRequest = Request.Builder()
                        .url("http://jwdep.dhu.edu.cn/dhu/student/studentcoursetable.jsp")
                        .build()

                val stuCourseTableResponse = client.newCall(stuCourseTableRequest).execute()
                // A null body becomes the text "null". That text has no second table, so
                // parseCourseTable throws IOException and login returns 3.
                val courseInfo = stuCourseTableResponse.body()?.string().toString()
                parseCourseTable(this@LoginActivity, courseInfo)    //解析课表

                val indexResponse = client.newCall(Request.Builder().url("http://jwdep.dhu.edu.cn/dhu/index/").build()).execute()
                // parseCurrentWeek returns quietly when the week is missing, so login can still
                // report 200 without a stored week.
                parseCurrentWeek(this@LoginActivity, indexResponse.body()?.string())  //解析当前周
            } catch (e: SocketTimeoutException) {
                return 1
            } catch (e: IOException) {
                e.printStackTrace()
                return 3
            }

            return 200
        }
    }

    @SuppressLint("StaticFieldLeak")
    inner class CaptchaTask: AsyncTask<Unit, Unit, ByteArray>() {

        /**
         * Returns null on any exception, so onPostExecute receives null when the download fails.
         */
        override fun doInBackground(vararg unit: Unit?) = downloadCaptcha()

        override fun onPostExecute(result: ByteArray?) {
            super.onPostExecute(result)

            if (result == null) toast("网络错误")

            // A random signature plus disabled disk and memory caches make Glide decode each new
            // captcha rather than reuse the bitmap from an earlier request.
            Glide.with(this@LoginActivity)
                    .asBitmap()
                    .signature(ObjectKey(UUID.randomUUID().toString()))
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .load(result)
                    .dontAnimate()
                    .into(codeImage)
        }

        private fun downloadCaptcha(): ByteArray? {
            val request = Request.Builder()
                    .url("http://jwdep.dhu.edu.cn/dhu/servlet/com.collegesoft.eduadmin.tables.captcha.CaptchaController")
                    .build()

            return try {
                client.newCall(request).execute().body()?.bytes()
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }

        }
    }

    class SessionCookieJar : CookieJar {

        /**
         * Keeps every cookie received, in arrival order, and returns the whole list for every
         * request, whatever its URL.
         */
        private val cookies = mutableListOf<Cookie>()

        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            this.cookies.addAll(cookies)
        }

        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            return cookies
        }

    }

    
    //将课程信息载入List<Course>（包括设置 teacher 和 location
    private fun addCourse(row: String, day: Int, start: Int, end: Int) {
        // Reset first so that a row missing its teacher or location does not inherit the values
        // from the previous row.
        teacher = ""
        location = ""
        // A row is space-separated: name, week spec, teacher, location. For example, "Math
        // 1-8,9-15单 T1 R101" gives the name Math, the week spec 1-8,9-15单, the teacher T1 and the
        // room R101.
        val text = row.split(" ")
        try {
            teacher = text[2]
            location = text[3]
        } catch (e: Exception) {
            // 缺少教师或地点信息时保持为空
        }
        // Each comma-separated range becomes its own Course. "9-15单" gives ODD with weeks 9 to 15,
        // and a lone "3" gives CONTINUOUS with start and end both 3.
        for (unit in text[1].split(",")) {
            weekType = when {
                unit.contains("单") -> Course.ODD    //单周
                unit.contains("双") -> Course.EVEN    //双周
                else -> Course.CONTINUOUS  //每周
            }
            Regex("\\d+").findAll(unit).run {
                // A range with no digits throws here. The exception reaches parseCourseTable's
                // catch, which logs the cell and skips it.
                startWeek = this.elementAt(0).value.toInt()
                endWeek = try {
                    this.elementAt(1).value.toInt()
                } catch (e: Exception) {
                    startWeek
                }
                courses.add(Course(text[0], location, teacher, day, start, end, startWeek, endWeek, weekType))
            }
        }
    }


    companion object {

        /**
         * 利用选课得到的课表信息，转为 Course 对象保存
         */
        fun parseCourseTable(activity: LoginActivity, courseInfo: String) {
            // The exception is thrown before deleteAll, so the courses already stored survive a
            // page that has no timetable.
            val courseHtml: String = Jsoup.parse(courseInfo).select("table").getOrNull(1)?.toString()       //取第二个table，即课表
                    ?: throw IOException("no course table")    //如登录已失效，保留原有课程
            LitePal.deleteAll(Course::class.java)
            // Each <br> becomes a * so that several courses in one cell can be split apart after
            // text() removes the markup.
            val s = courseHtml.replace("<br>", "*")    //换行替换为 * 以分隔同一格内的多门课程
            val trs = Jsoup.parse(s).select("tr")//取tr元素列表
            // Row 0 is the header and is skipped. Row index i is the start period and the rowspan
            // sets the end: i=3 with rowspan 2 gives periods 3 to 4.
            for (i in 1 until trs.size) {  //遍历第i行
                val tds = trs[i].select("td")  //取tr元素下的td元素列表
                // Column 0 holds the period labels and is skipped. j runs from 1 to at most 5 and
                // is passed as the day.
                for (j in 1 until tds.size.coerceAtMost(6)) {  //第j个td，至多取到第5个
                    try {
                        val td: Element = tds[j]
                        var rowCourses = 1
                        try {
                            rowCourses = td.attr("rowspan").toInt()
                        } catch (e: Exception) {//无rowspan时默认为1
                        }

                        val t = td.text()//第j个td标签下的text；
                        if (t.isNotEmpty()) {  //该节有课
                            //对每一行课程字符串做处理
                            t.split("*").forEach { row ->
                                activity.addCourse(row, j, i, i + rowCourses - 1)
                            }
                        }
                    } catch (e: Exception) {
                        // Logs the whole page and the failing cell, then goes on with the next
                        // cell.
                        BuglyLog.i("courseInfo", courseInfo)
                        BuglyLog.i("courseInfo", tds[j].toString())
                    }
                }
            }
            LitePal.saveAll(activity.courses)
        }

        /**
         * 由访问主页得到的信息，得到当前周数
         */
        fun parseCurrentWeek(activity: LoginActivity, indexInfo: String?) {
            // An empty page, a missing element or text that is not a number leaves the stored week
            // unchanged.
            if (indexInfo.isNullOrEmpty()) return
            val currentWeek = Jsoup.parse(indexInfo)
                .getElementById("page-content-r-rl")
                    ?.select("h2 span a")?.text()?.toIntOrNull() ?: return
            activity.putPreference(R.string.key_current_week, currentWeek)
        }
    }
    
}
