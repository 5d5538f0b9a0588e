package com.dornelia.xbycz.db

import org.litepal.crud.LitePalSupport

class Homework(
    var name: String,
    var content: String,
    var imageList: List<String>,
    var week: Int,
    var weekday: Int
) : LitePalSupport() {
    // Assigned by LitePal when the record is stored
    var id: Long = 0
        /**
         * Code outside this class can read the id but cannot assign it.
         */
        private set
}
