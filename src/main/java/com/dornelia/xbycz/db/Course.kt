/*
 * Holds one timetable course as a LitePal record: its weekday, its period range, its week range
 * and whether it meets in even weeks, odd weeks or every week. It is Parcelable so it can travel
 * in an Intent. It formats its schedule as text and maps periods to clock times for either of two
 * campus tables. The save, update and delete overrides each send a local DATA_CHANGED broadcast
 * carrying the weekday before LitePal runs.
 */
package com.dornelia.xbycz.db

import android.content.Intent
import android.os.Parcel
import android.os.Parcelable

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.dornelia.xbycz.Xbycz

import org.litepal.crud.LitePalSupport

class Course(
    var name: String = "", var classroom: String = "", var teacher: String = "",
    var weekday: Int = 1, var timeBegin: Int = 1, var timeEnd: Int = 1,
    var weekBegin: Int = 1, var weekEnd: Int = 16, var weekType: Int = CONTINUOUS,
    val id: Long = 0
) : LitePalSupport(), Parcelable {
    companion object {
        const val EVEN = 0
        const val ODD = 1
        /**
         * weekType plus one indexes WEEK_TYPE_STRING: CONTINUOUS gives 0 (empty suffix), EVEN
         * gives 1 and ODD gives 2.
         */
        const val CONTINUOUS = -1

        val WEEK_TYPE_STRING = arrayOf("", "（双周）", "（单周）")

        val WEEKDAY = arrayOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")

        /**
         * Each campus table lists thirteen periods, and period n sits at index n-1, so timeBegin
         * and timeEnd must stay within 1..13.
         */
        val TIME_BEGIN_YAN =
            arrayOf("8:00", "8:55", "9:55", "10:50", "13:30", "14:25", "15:20", "16:15", "17:10", "18:30", "19:25", "20:20", "21:15")
        val TIME_END_YAN =
            arrayOf("8:45", "9:40", "10:40", "11:35", "14:15", "15:10", "16:05", "17:00", "17:55", "19:15", "20:10", "21:05", "22:00")

        val TIME_BEGIN_SONG =
            arrayOf("8:15", "9:00", "10:05", "10:50", "13:00", "13:45", "14:50", "15:35", "16:20", "18:00", "18:45", "19:50", "20:35")
        val TIME_END_SONG =
            arrayOf("9:00", "9:45", "10:50", "11:35", "13:45", "14:30", "15:35", "16:20", "17:05", "18:45", "19:30", "20:35", "21:20")

        @JvmField
        val CREATOR: Parcelable.Creator<Course> = Creator()
    }

    class Creator : Parcelable.Creator<Course> {
        /**
         * Reads in the exact order writeToParcel writes: three strings, six ints, then the long
         * id. Any change to one side must be mirrored on the other, or the fields shift.
         */
        override fun createFromParcel(parcel: Parcel) =
            Course(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readLong())

        override fun newArray(size: Int): Array<Course?> = arrayOfNulls(size)
    }


    /**
     * Counts periods inclusively, for example timeBegin 3 and timeEnd 4 give 4 - 3 + 1 = 2.
     */
    fun getLength() = timeEnd - timeBegin + 1

    override fun toString(): String {
        return (name +
                (if (classroom.isEmpty()) "" else "\n@ $classroom") +
                (if (teacher.isEmpty()) "" else "\nby $teacher"))
    }

    fun weekToString() = "第 $weekBegin 周 — 第 $weekEnd 周 ${WEEK_TYPE_STRING[weekType + 1]}"

    /**
     * weekday runs 1..7 and maps to WEEKDAY indexes 0..6, so a value of 0 or 8 throws.
     */
    fun timeToString() = "${WEEKDAY[weekday - 1]} 第${timeBegin}节 — 第${timeEnd}节"

    fun getTimeBeginInString(campus: String): String {
        // Only the exact string "song" selects the SONG table, and every other campus value falls
        // back to the YAN table.
        return when (campus) {
            "song" -> TIME_BEGIN_SONG[timeBegin - 1]
            else -> TIME_BEGIN_YAN[timeBegin - 1]
        }
    }

    fun getTimeEndInString(campus: String): String {
        return when (campus) {
            "song" -> TIME_END_SONG[timeEnd - 1]
            else -> TIME_END_YAN[timeEnd - 1]
        }
    }

    override fun update(baseObjId: Long): Int {
        // The broadcast goes out before the LitePal call, so it is sent whatever that call
        // returns. save and delete follow the same order.
        Intent("com.dornelia.xbycz.action.DATA_CHANGED").also {
            it.putExtra("weekday", weekday)
            LocalBroadcastManager.getInstance(Xbycz.context.applicationContext).sendBroadcast(it)
        }
        return super.update(baseObjId)
    }

    override fun save(): Boolean {
        Intent("com.dornelia.xbycz.action.DATA_CHANGED").also {
            it.putExtra("weekday", weekday)
            LocalBroadcastManager.getInstance(Xbycz.context.applicationContext).sendBroadcast(it)
        }
        return super.save()
    }

    override fun delete(): Int {
        Intent("com.dornelia.xbycz.action.DATA_CHANGED").also {
            it.putExtra("weekday", weekday)
            LocalBroadcastManager.getInstance(Xbycz.context.applicationContext).sendBroadcast(it)
        }
        return super.delete()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.apply {
            writeString(name)
            writeString(classroom)
            writeString(teacher)

            writeInt(weekday)
            writeInt(timeBegin)
            writeInt(timeEnd)
            writeInt(weekBegin)
            writeInt(weekEnd)
            writeInt(weekType)

            // id is written last as a long, matching the final readLong in Creator.
            writeLong(id)
        }
    }
}
