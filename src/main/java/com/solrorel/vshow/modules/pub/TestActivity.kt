/*
 * Displays the activity_test layout and, once at creation, sets the HeartView found in it to a
 * fixed process value of 0.6f.
 */
package com.solrorel.vshow.modules.pub

import android.os.Bundle
import com.solrorel.vshow.R
import com.solrorel.vshow.base.AppBarActivity
import com.solrorel.vshow.widgets.HeartView

class TestActivity : AppBarActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test)

        findViewById<HeartView>(R.id.heartView).setProcess(0.6f)
    }
}
