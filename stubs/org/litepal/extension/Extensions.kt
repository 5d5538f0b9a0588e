// Stand-in for LitePal's Kotlin extensions (org.litepal.extension), which no registry serves.
package org.litepal.extension

import org.litepal.FluentQuery
import org.litepal.LitePal

inline fun <reified T> FluentQuery.find(): MutableList<T> = find(T::class.java)

inline fun <reified T> LitePal.findAll(): MutableList<T> = LitePal.where().find(T::class.java)
