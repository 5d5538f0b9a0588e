// Stand-in for anko-commons (org.jetbrains.anko), which no registry serves: only the members that
// this app calls, written from its callers.
package org.jetbrains.anko

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Parcelable
import android.view.View
import android.widget.TextView
import android.widget.Toast
import java.io.Serializable

fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()

fun Context.toast(text: CharSequence): Toast = Toast.makeText(this, text, Toast.LENGTH_SHORT).apply { show() }

inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) =
        internalStartActivity(this, T::class.java, params)

/** The body of startActivity, kept out of line so that each call site only passes the class. */
@PublishedApi
internal fun internalStartActivity(ctx: Context, activity: Class<out Activity>, params: Array<out Pair<String, Any?>>) {
    val intent = Intent(ctx, activity)
    for ((key, value) in params) {
        // Anko also accepts a CharSequence extra. A CharSequence that is neither Parcelable nor
        // Serializable, such as a SpannableString, throws here instead.
        when (value) {
            is Parcelable -> intent.putExtra(key, value)
            is Serializable? -> intent.putExtra(key, value)
            else -> throw IllegalArgumentException("Intent extra $key has wrong type ${value?.javaClass?.name}")
        }
    }
    ctx.startActivity(intent)
}

inline fun <reified T : Service> Context.startService(): ComponentName? = startService(Intent(this, T::class.java))

inline fun <reified T : Service> Context.stopService(): Boolean = stopService(Intent(this, T::class.java))

/**
 * Anko's indeterminateProgressDialog shows the dialog before returning it. This stub only builds
 * it, so the caller must call show().
 */
fun Context.indeterminateProgressDialog(message: CharSequence? = null, init: (ProgressDialog.() -> Unit)? = null) =
        ProgressDialog(this).apply {
            isIndeterminate = true
            setMessage(message)
            init?.invoke(this)
        }

fun Context.alert(init: AlertBuilder.() -> Unit): AlertBuilder = AlertBuilder(this).apply(init)

fun AlertBuilder.okButton(handler: (DialogInterface) -> Unit) = positiveButton(ctx.getString(android.R.string.ok), handler)

class AlertBuilder(val ctx: Context) {
    private val builder = AlertDialog.Builder(ctx)

    var title: CharSequence? = null
        set(value) { field = value; builder.setTitle(value) }
    var message: CharSequence? = null
        set(value) { field = value; builder.setMessage(value) }
    var customView: View? = null
        set(value) { field = value; builder.setView(value) }
    var isCancelable: Boolean = true
        set(value) { field = value; builder.setCancelable(value) }

    fun positiveButton(text: String, onClicked: (DialogInterface) -> Unit) {
        builder.setPositiveButton(text) { dialog, _ -> onClicked(dialog) }
    }

    fun negativeButton(text: String, onClicked: (DialogInterface) -> Unit) {
        builder.setNegativeButton(text) { dialog, _ -> onClicked(dialog) }
    }

    fun negativeButton(textResource: Int, onClicked: (DialogInterface) -> Unit) = negativeButton(ctx.getString(textResource), onClicked)

    fun show(): AlertDialog = builder.show()
}

/** The timetable's plain label style, for its weekday headers and section numbers. */
object f {
    @JvmStatic
    fun a(label: TextView) {
        label.textSize = 12f
        label.setTextColor(Color.DKGRAY)
    }
}
