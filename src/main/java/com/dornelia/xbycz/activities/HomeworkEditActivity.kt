/*
 * Only inflates activity_homework_edit. It sets up no toolbar and binds no views.
 */
package com.dornelia.xbycz.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.dornelia.xbycz.R

class HomeworkEditActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_homework_edit)
    }
}
