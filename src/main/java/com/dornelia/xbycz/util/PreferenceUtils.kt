/*
 * Reads and writes default shared preferences, with each key given as a string resource id and
 * resolved through resources first.
 */
package com.dornelia.xbycz.util

import android.content.Context
import android.preference.PreferenceManager

/**
 * Dispatches on the runtime type of value; any other type writes nothing, though apply() still
 * runs.
 */
fun <T> Context.putPreference(resourceId:Int, value: T) {
    val sp = PreferenceManager.getDefaultSharedPreferences(this)
    val editor = sp.edit()
    val key = resources.getString(resourceId)
    if (value is Float)
        editor.putFloat(key, value)
    else if (value is Int)
        editor.putInt(key, value)
    else if (value is Boolean)
        editor.putBoolean(key, value)
    else if (value is Long)
        editor.putLong(key, value)
    else if (value is String)
        editor.putString(key, value)
    // apply() writes to disk asynchronously, while later reads in this process already see the new
    // value.
    editor.apply()
}

fun Context.getIntPreference(resourceId:Int, default:Int) =
        PreferenceManager.getDefaultSharedPreferences(this)
        .getInt(resources.getString(resourceId), default)

/**
 * Can return null when the stored value or the default is null.
 */
fun Context.getStringPreference(resourceId:Int, default:String?) =
        PreferenceManager.getDefaultSharedPreferences(this).getString(resources.getString(resourceId), default)

fun Context.getBooleanPreference(resourceId:Int, default:Boolean) =
        PreferenceManager.getDefaultSharedPreferences(this).getBoolean(resources.getString(resourceId), default)
