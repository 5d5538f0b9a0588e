// Stand-in for LitePal's model base class (org.litepal.crud), which no registry serves.
package org.litepal.crud

import org.litepal.LitePal

/** A model's row is found by its field "id", which save assigns; saving a model that has one writes that row. */
open class LitePalSupport {
    private val idField get() = LitePal.fields(javaClass).first { it.name == "id" }

    open fun save(): Boolean {
        val saved = idField.getLong(this)
        if (saved > 0) {
            write(saved)
            return true
        }
        val id = LitePal.db.insert(LitePal.table(javaClass), null, LitePal.values(this))
        if (id == -1L) return false
        idField.setLong(this, id)
        return true
    }

    open fun update(id: Long): Int = write(id)

    private fun write(id: Long) =
            LitePal.db.update(LitePal.table(javaClass), LitePal.values(this), "id = ?", arrayOf(id.toString()))

    open fun delete(): Int = LitePal.delete(javaClass, idField.getLong(this))
}
