/*
 * Shows a feedback fragment supplied by FeedbackAPI, with an error panel and a reload button as
 * fallback. onCreate passes the activity to FeedbackAPI. It then loads the fragment only if a
 * network connection is active; otherwise it messages LoadingHandler straight away.
 * loadFeedbackFragment registers two callbacks: the first places the fragment in feedbackFrame,
 * and the second sends the same message that swaps onLoading for onError. Reload restores the
 * loading panel and tries again, and onDestroy clears the fragment and the activity from
 * FeedbackAPI.
 */
package com.dornelia.xbycz.activities

import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.alibaba.sdk.android.feedback.impl.FeedbackAPI
import com.dornelia.xbycz.R
import com.dornelia.xbycz.util.setupToolbar
import java.util.concurrent.Callable

class FeedbackActivity : AppCompatActivity() {

    companion object {
        /**
         * Every message switches from the loading panel to the error panel; the message contents
         * are not read.
         */
        class LoadingHandler(private val activity: AppCompatActivity) : Handler() {
            override fun handleMessage(msg: Message?) {
                activity.findViewById<LinearLayout>(R.id.onLoading).visibility = View.GONE
                activity.findViewById<LinearLayout>(R.id.onError).visibility = View.VISIBLE
                super.handleMessage(msg)
            }
        }
    }

    /**
     * Handler() with no Looper argument binds to the thread that constructs the activity, so the
     * view changes run on that thread.
     */
    private val handler = LoadingHandler(activity = this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        setupToolbar(null)
        FeedbackAPI.activity = this
        val connMgr = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connMgr.activeNetworkInfo
        if (networkInfo != null && networkInfo.isConnected) {
            loadFeedbackFragment()
        } else {
            handler.sendEmptyMessage(0)
        }
        findViewById<Button>(R.id.reload).setOnClickListener {
            findViewById<LinearLayout>(R.id.onLoading).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.onError).visibility = View.GONE
            loadFeedbackFragment()
        }
    }

    private fun loadFeedbackFragment() {
        // The fragment is fetched before the callbacks are registered and is captured by the
        // success callback.
        val feedbackFragment = FeedbackAPI.getFeedbackFragment()
        FeedbackAPI.setFeedbackFragment(
            Callable<Any?> {
                supportFragmentManager.beginTransaction().replace(R.id.feedbackFrame, feedbackFragment).commit()
                // Both callbacks return null as their Callable result.
                null
            },
            Callable<Any?> {
                handler.sendEmptyMessage(0)
                null
            }
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        FeedbackAPI.cleanFeedbackFragment()
        FeedbackAPI.cleanActivity()
    }
}
