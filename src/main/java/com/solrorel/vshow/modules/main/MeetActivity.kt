/*
 * Shows the meet layout under an app bar titled with the meet string.
 */
package com.solrorel.vshow.modules.main

import android.os.Bundle
import com.solrorel.vshow.R
import com.solrorel.vshow.base.AppBarActivity

class MeetActivity : AppBarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_meet)
        setTitle(getString(R.string.meet))
    }
}
