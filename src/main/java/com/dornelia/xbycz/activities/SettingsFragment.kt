/*
 * Shows the app's settings screen and reacts when those settings change. When the activity is
 * created, it fills in the summaries for reminder, current week and campus from stored
 * preferences, and it sets up click handlers for the week picker, the market page and APK sharing.
 * Between onResume and onPause it listens for preference changes; each handled key updates its
 * summary where needed and stops MainService. Turning on class muting without Do Not Disturb
 * access on API 24+ sends the user to the system settings, and onActivityResult then records the
 * outcome in both the switch and the stored preference.
 */
package com.dornelia.xbycz.activities

import android.annotation.TargetApi
import android.app.NotificationManager
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.N
import android.os.Bundle
import android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS
import android.widget.NumberPicker
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import com.dornelia.xbycz.R
import com.dornelia.xbycz.services.MainService
import com.dornelia.xbycz.util.AppContext
import com.dornelia.xbycz.util.getIntPreference
import com.dornelia.xbycz.util.getStringPreference
import com.dornelia.xbycz.util.putPreference
import org.jetbrains.anko.alert
import org.jetbrains.anko.okButton
import org.jetbrains.anko.stopService
import org.jetbrains.anko.toast
import java.io.File

class SettingsFragment : PreferenceFragmentCompat(),
        SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * The hierarchy must exist before onActivityCreated runs, because the findPreference calls
     * there use !! and throw if a key is missing from pre_settings.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.pre_settings)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The reminder is stored as a string list value. For example, "20" gives the summary
        // "20分钟", and any value outside the five listed falls through to "关".
        val remind = context?.getStringPreference(R.string.key_remind, "30")
        val remindDesPre = findPreference<Preference>(getString(R.string.key_remind))!!
        val remindDes = when (remind) {
            "10" -> "10分钟"
            "20" -> "20分钟"
            "30" -> "30分钟"
            "40" -> "40分钟"
            "50" -> "50分钟"
            else -> "关"
        }
        remindDesPre.summary = remindDes
        val currentWeek = context?.getIntPreference(R.string.key_current_week, 1)
        val weekValuePre = findPreference<Preference>(getString(R.string.key_current_week))!!
        // With a stored week of 3, the summary reads "第 3 周"; if nothing is stored, the default of
        // 1 is shown.
        weekValuePre.summary = "第 $currentWeek 周"
        weekValuePre.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            requireActivity().alert {
                title = "当前周数"
                // The picker runs from 1 to the size of the weeks array, so value n shows array
                // entry n-1 and the stored Int is the picker value itself.
                val picker = NumberPicker(this@SettingsFragment.context)
                // Blocking descendant focus keeps the picker's inner text field from taking focus,
                // so the week is chosen only by scrolling.
                picker.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
                picker.displayedValues = resources.getStringArray(R.array.weeks)
                picker.minValue = 1
                picker.maxValue = resources.getStringArray(R.array.weeks).size
                // Without wrapping, scrolling stops at the first and last week.
                picker.wrapSelectorWheel = false
                picker.value = this@SettingsFragment.context!!.getIntPreference(R.string.key_current_week, 1)
                customView = picker
                okButton {
                    this@SettingsFragment.context?.putPreference(R.string.key_current_week, picker.value)
                    // The summary is set here because the key_current_week branch of
                    // onSharedPreferenceChanged only stops the service and never touches the
                    // summary.
                    weekValuePre.summary = "第 ${picker.value} 周"
                }
                negativeButton(android.R.string.cancel) {}
            }.show()
            // Returning true marks the click as handled.
            true
        }
        val campus = context?.getStringPreference(R.string.key_campus, "0")
        val campusPre = findPreference<Preference>(getString(R.string.key_campus))!!
        // Any stored value other than "song", including the default "0", shows 延安路校区.
        campusPre.summary = if (campus == "song") {
            "松江校区"
        } else {
            "延安路校区"
        }
        findPreference<Preference>(getString(R.string.key_give_a_comment))!!
                .onPreferenceClickListener = Preference.OnPreferenceClickListener {
            openMarket(this)
            true
        }
        findPreference<Preference>(getString(R.string.key_share_apk))!!
                .onPreferenceClickListener = Preference.OnPreferenceClickListener {
            shareApk(this)
            true
        }
    }

    override fun onResume() {
        super.onResume()
        // The listener is registered only while the fragment is resumed, so preference writes made
        // while it is paused are not seen by onSharedPreferenceChanged.
        preferenceScreen.sharedPreferences
                .registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        preferenceScreen.sharedPreferences
                .unregisterOnSharedPreferenceChangeListener(this)
    }

    /**
     * Dispatches by comparing the key with resource strings, and keys with no branch are ignored.
     * Every branch stops MainService, except when the Do Not Disturb dialog is shown.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        when (key) {
            getString(R.string.key_mute_on_class) -> {
                val muteOnClassPre = findPreference<SwitchPreference>(key)!!
                if (muteOnClassPre.isChecked) {
                    // 判断APP是否已获取勿扰权限
                    val notificationManager = ContextCompat.getSystemService(AppContext.context,
                            NotificationManager::class.java)
                    // The prompt only appears from API 24. Below that, the switch stays on without
                    // any access check. Without the prompt MainService is stopped at once.
                    if (SDK_INT >= N) {
                        // Check if the notification policy access has been granted for the app.
                        if (notificationManager?.isNotificationPolicyAccessGranted == false) {
                            requireActivity().alert {
                                title = "使用上课静音功能需要勿扰权限"
                                // The dialog cannot be cancelled, so the user has to pick one of
                                // the two buttons.
                                isCancelable = false
                                positiveButton("去设置") {
                                    val intent = Intent(ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
                                    // Request code 1 is the value onActivityResult matches.
                                    startActivityForResult(intent, 1)
                                }
                                // Declining turns the switch off again and stores false, so class
                                // muting stays off without the permission.
                                negativeButton("不使用") { dialog ->
                                    findPreference<SwitchPreference>(getString(R.string.key_mute_on_class))!!
                                            .isChecked = false
                                    context?.putPreference(R.string.key_mute_on_class, false)
                                    dialog.dismiss()
                                }
                            }.show()
                        } else requireActivity().stopService<MainService>()
                    } else requireActivity().stopService<MainService>()
                } else {
                    requireActivity().stopService<MainService>()
                }
            }
            getString(R.string.key_remind) -> {
                val remindPre = findPreference<ListPreference>(key)!!
                // entry is the visible label of the selected value, so the summary follows the
                // list's labels rather than the raw stored value.
                remindPre.summary = remindPre.entry
                requireActivity().stopService<MainService>()
            }
            getString(R.string.key_current_week) -> {
                requireActivity().stopService<MainService>()
            }
            getString(R.string.key_campus) -> {
                val campusPre = findPreference<ListPreference>(key)!!
                campusPre.summary = campusPre.entry
                requireActivity().stopService<MainService>()
            }
        }
    }

    /**
     *  Handles the return from the Do Not Disturb access settings screen.
     *
     *  @param requestCode 1 for the Do Not Disturb access request
     *  @param resultCode result code of the settings screen
     *  @param resultData data returned by the intent
     */
    @TargetApi(Build.VERSION_CODES.M)
    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        // This runs before onResume re-registers the change listener, so the preference write here
        // does not reach onSharedPreferenceChanged, and MainService has to be stopped directly.
        when (requestCode) {
            1 -> {
                val notificationManager = ContextCompat.getSystemService(AppContext.context,
                        NotificationManager::class.java)
                // A null NotificationManager is treated the same as access being denied.
                if (notificationManager != null && notificationManager.isNotificationPolicyAccessGranted) {
                    // Check if the notification policy access has been granted for the app.
                    requireActivity().toast("权限获取成功！")
                    context?.putPreference(R.string.key_mute_on_class, true)
                    requireActivity().stopService<MainService>()
                } else {
                    // The switch was turned on before leaving for the settings screen, so it is
                    // reset here when access was not granted.
                    findPreference<SwitchPreference>(getString(R.string.key_mute_on_class))!!
                            .isChecked = false
                    requireActivity().toast("获取勿扰权限失败！请重试...")
                    context?.putPreference(R.string.key_mute_on_class, false)
                }
            }
        }
    }

    companion object {
        @JvmStatic
        fun openMarket(fragment: SettingsFragment) {
            // startActivity throws when no app handles market: URIs, and the catch turns that into
            // a toast.
            try {
                val uri = Uri.parse("market://details?id=${AppContext.packageName}")
                val intent = Intent(Intent.ACTION_VIEW, uri)
                // FLAG_ACTIVITY_NEW_TASK opens the store page in its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                fragment.startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(fragment.context, "您的手机没有安装Android应用市场", Toast.LENGTH_SHORT).show()
                e.printStackTrace()
            }
        }

        @JvmStatic
        fun shareApk(fragment: SettingsFragment) {
            // sourceDir is the path of the installed base APK. The !! throws if the fragment has
            // no context or no path is found.
            val sourceDir = fragment.context?.packageManager?.getApplicationInfo(fragment.context?.packageName, 0)?.sourceDir
            val apkFile = File(sourceDir!!)
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "*/*"
            val apkUri: Uri
            if (SDK_INT >= N) {
                apkUri = FileProvider.getUriForFile(fragment.context!!,
                        "com.dornelia.xbycz.myFileProvider", apkFile)
                // This grant lets the receiving app read the content URI for the duration of the
                // share.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } else {
                // Below API 24, a plain file URI is accepted.
                apkUri = Uri.fromFile(apkFile)
            }
            intent.putExtra(Intent.EXTRA_STREAM, apkUri)
            fragment.startActivity(intent)
        }
    }
}
