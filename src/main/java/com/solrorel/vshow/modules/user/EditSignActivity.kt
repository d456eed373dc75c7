/*
 * Lets the user edit a signature of up to 150 characters while a counter shows the current length.
 * The current signature from the "sign" extra is shown only as the hint, so saving uses only the
 * text actually typed. Saving returns the trimmed text as the "sign" extra with RESULT_OK. If
 * nothing but blanks was typed, the screen closes without setting a result, so the caller receives
 * RESULT_CANCELED.
 */
package com.solrorel.vshow.modules.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.solrorel.vshow.R
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ScreenUtil

class EditSignActivity : RootActivity() {
  /**
   * Assigned in initView only when the extra exists, and always assigned in save.
   */
  private lateinit var sign: String

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_edit_sign)
    (findViewById<View>(R.id.editSignTopLine).layoutParams as ConstraintLayout.LayoutParams).topMargin = ScreenUtil.statusBarHeight
    initView()
    PressEffectUtil.addPressEffect(findViewById(R.id.editSignBack), findViewById<TextView>(R.id.editSignSave))
  }

  override fun onDestroy() {
    super.onDestroy()
    // Undoes the press effect added in onCreate on the same two views.
    PressEffectUtil.removePressEffect(findViewById(R.id.editSignBack), findViewById<TextView>(R.id.editSignSave))
  }

  private fun initView() {
    if (intent.getStringExtra("sign") != null) {
      sign = intent.getStringExtra("sign")!!
      findViewById<EditText>(R.id.editSignSign).hint = sign
      // For example, a signature of "hello" shows "5/150" before any typing.
      findViewById<TextView>(R.id.editSignCount).text = "${sign.length}/150"
    }
    findViewById<EditText>(R.id.editSignSign).addTextChangedListener(object : TextWatcher {
      override fun afterTextChanged(s: Editable?) {
        val count = s.toString().length;
        // Above 150 characters the counter keeps its previous value instead of showing more than
        // 150.
        if (count > 150) {
          return;
        }
        findViewById<TextView>(R.id.editSignCount).text = "$count/150"
      }

      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
      }

      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
      }
    })
    findViewById<ImageView>(R.id.editSignBack).onClick {
      onBackPressed()
    }
    findViewById<TextView>(R.id.editSignSave).onClick {
      save()
    }
  }


  private fun save() {
    sign = findViewById<EditText>(R.id.editSignSign).text.toString().trim()
    if (sign.isNotEmpty()) {
      val intent = Intent()
      intent.putExtra("sign", sign)
      setResult(Activity.RESULT_OK, intent)
    }
    finish()
  }

}
