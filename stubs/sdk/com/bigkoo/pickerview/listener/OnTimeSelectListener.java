/*
 * Stand-in for Android-PickerView (com.bigkoo.pickerview), which is not served: what a time
 * picker hands the chosen date to.
 */
package com.bigkoo.pickerview.listener;

import android.view.View;

import java.util.Date;

public interface OnTimeSelectListener {
    /**
     * The date chosen on submit; v is the submit button.
     */
    void onTimeSelect(Date date, View v);
}
