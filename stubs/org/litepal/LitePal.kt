// Stand-in for LitePal (org.litepal), which no registry serves: a table per model class, with a
// column per field, over android.database.sqlite. Only the members that this app calls.
package org.litepal

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import org.litepal.crud.LitePalSupport

object LitePal {
    private lateinit var helper: SQLiteOpenHelper
    private val tables = HashSet<String>()
    /**
     * LitePal also stores short, char and Date fields. This stub maps only these six types, so
     * fields of any other type get no column and are neither saved nor loaded.
     */
    private val columnTypes = mapOf<Class<*>, String>(
            Int::class.java to "INTEGER", Long::class.java to "INTEGER", Boolean::class.java to "INTEGER",
            Float::class.java to "REAL", Double::class.java to "REAL", String::class.java to "TEXT")

    @JvmStatic
    fun initialize(context: Context) {
        // LitePal takes the database name and version from litepal.xml. This stub always opens
        // litepal.db at version 1, and its onUpgrade does nothing.
        helper = object : SQLiteOpenHelper(context.applicationContext, "litepal.db", null, 1) {
            override fun onCreate(db: SQLiteDatabase) {}
            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }
        tables.clear()
    }

    internal val db: SQLiteDatabase get() = helper.writableDatabase

    /** The fields stored as columns: every instance field of a column type, the id included. */
    internal fun fields(cls: Class<*>): List<Field> = cls.declaredFields
            .filter { !Modifier.isStatic(it.modifiers) && it.type in columnTypes }
            .onEach { it.isAccessible = true }

    /** The table of a model class, created on first use. */
    internal fun table(cls: Class<*>): String {
        val name = cls.simpleName.lowercase()
        if (tables.add(name)) {
            val columns = fields(cls).filter { it.name != "id" }.joinToString("") { ", ${it.name} ${columnTypes[it.type]}" }
            db.execSQL("CREATE TABLE IF NOT EXISTS $name (id INTEGER PRIMARY KEY AUTOINCREMENT$columns)")
        }
        return name
    }

    internal fun values(model: Any) = ContentValues().apply {
        for (field in fields(model.javaClass)) {
            if (field.name == "id") continue
            when (val value = field.get(model)) {
                is Int -> put(field.name, value)
                is Long -> put(field.name, value)
                is Boolean -> put(field.name, value)
                is Float -> put(field.name, value)
                is Double -> put(field.name, value)
                else -> put(field.name, value as String?)
            }
        }
    }

    /** The conditions are a where clause followed by the values of its placeholders. */
    @JvmStatic
    fun where(vararg conditions: String) = FluentQuery(conditions)

    @JvmStatic
    fun deleteAll(modelClass: Class<*>, vararg conditions: String): Int =
            db.delete(table(modelClass), conditions.firstOrNull(), conditions.drop(1).toTypedArray())

    @JvmStatic
    fun delete(modelClass: Class<*>, id: Long): Int = db.delete(table(modelClass), "id = ?", arrayOf(id.toString()))

    @JvmStatic
    fun <T : LitePalSupport> saveAll(models: Collection<T>) {
        db.beginTransaction()
        try {
            models.forEach { it.save() }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }
}

class FluentQuery internal constructor(private val conditions: Array<out String>) {
    fun <T> find(modelClass: Class<T>): MutableList<T> {
        val fields = LitePal.fields(modelClass)
        val list = mutableListOf<T>()
        LitePal.db.query(LitePal.table(modelClass), null, conditions.firstOrNull(),
                conditions.drop(1).toTypedArray(), null, null, "id").use { cursor ->
            while (cursor.moveToNext()) {
                val model = modelClass.getDeclaredConstructor().newInstance()
                for (field in fields) {
                    val i = cursor.getColumnIndexOrThrow(field.name)
                    field.set(model, when (field.type) {
                        Int::class.java -> cursor.getInt(i)
                        Long::class.java -> cursor.getLong(i)
                        Boolean::class.java -> cursor.getInt(i) != 0
                        Float::class.java -> cursor.getFloat(i)
                        Double::class.java -> cursor.getDouble(i)
                        else -> cursor.getString(i)
                    })
                }
                list.add(model)
            }
        }
        return list
    }
}
