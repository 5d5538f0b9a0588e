// Stand-in for TDialog (com.timmy.tdialog), which no registry serves: a dialog fragment that shows
// the given view. Only the members that this app calls.
package com.timmy.tdialog

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

class TDialog : DialogFragment() {
    private var dialogView: View? = null
    private var widthPixels = ViewGroup.LayoutParams.WRAP_CONTENT
    private lateinit var manager: FragmentManager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = dialogView

    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /** Shows the dialog. */
    fun j(): TDialog {
        show(manager, "TDialog")
        return this
    }

    class Builder(manager: FragmentManager) {
        private val dialog = TDialog().also { it.manager = manager }

        /** The view the dialog shows. */
        fun a(view: View) = apply { dialog.dialogView = view }

        /** Sizes the dialog to most of the activity's width. */
        fun a(activity: Activity) = apply { dialog.widthPixels = activity.resources.displayMetrics.widthPixels * 4 / 5 }

        /** Creates the dialog. */
        fun a() = dialog
    }

    companion object {
        @JvmStatic
        fun a(manager: FragmentManager) = Builder(manager)
    }
}
