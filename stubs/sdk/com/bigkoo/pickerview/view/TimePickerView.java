/*
 * Stand-in for Android-PickerView (com.bigkoo.pickerview), which is not served: a time picker
 * dialog.
 */
package com.bigkoo.pickerview.view;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;

import java.util.Calendar;
import java.util.Locale;

/**
 * A dialog with a title bar (cancel, title, submit) over one wheel for each field the builder
 * enables. The wheels offer only dates inside the builder's range (by default 1900 to 2100): a
 * wheel's bounds follow the fields before it, so the days follow the month and the range's first
 * and last month. Submit hands the chosen date to the listener and closes the dialog.
 */
public class TimePickerView {
    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};

    private final TimePickerBuilder builder;
    private final Dialog dialog;
    private final Calendar start;
    private final Calendar end;
    private final int[] values = new int[6];
    private final NumberPicker[] wheels = new NumberPicker[6];

    public TimePickerView(TimePickerBuilder builder) {
        this.builder = builder;
        start = builder.startDate != null ? builder.startDate : date(1900, 0, 1, 0, 0, 0);
        end = builder.endDate != null ? builder.endDate : date(2100, 11, 31, 23, 59, 59);
        Calendar initial = builder.date != null ? builder.date : Calendar.getInstance();
        for (int i = 0; i < 6; i++) values[i] = initial.get(FIELDS[i]);

        dialog = new Dialog(builder.context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(builder.outSideCancelable);
        LinearLayout root = new LinearLayout(builder.context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(titleBar(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));
        LinearLayout wheelRow = new LinearLayout(builder.context);
        wheelRow.setGravity(Gravity.CENTER);
        wheelRow.setBackgroundColor(builder.bgColor);
        for (int i = 0; i < 6; i++) {
            if (builder.type.length > i && builder.type[i]) addWheel(wheelRow, i);
        }
        root.addView(wheelRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Panel mode is still a Dialog window here, set to full width at the bottom.
            // Android-PickerView's non-dialog mode instead adds its view to the activity's decor
            // view.
            window.setLayout(builder.dialog ? dp(320) : ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(builder.dialog ? Gravity.CENTER : Gravity.BOTTOM);
        }
        refresh(0);
    }

    public void show() {
        dialog.show();
    }

    private View titleBar() {
        LinearLayout bar = new LinearLayout(builder.context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(builder.titleBgColor);
        TextView cancel = text(builder.cancelText, builder.cancelColor, 16);
        cancel.setOnClickListener(v -> dialog.dismiss());
        TextView title = text(builder.titleText, builder.titleColor, builder.titleSize);
        title.setGravity(Gravity.CENTER);
        TextView submit = text(builder.submitText, builder.submitColor, 16);
        submit.setOnClickListener(v -> {
            dialog.dismiss();
            if (builder.listener != null) builder.listener.onTimeSelect(date(values[0], values[1], values[2], values[3], values[4], values[5]).getTime(), v);
        });
        bar.addView(cancel);
        bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        bar.addView(submit);
        return bar;
    }

    private TextView text(String text, int color, int sizeSp) {
        TextView view = new TextView(builder.context);
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setPadding(dp(16), 0, dp(16), 0);
        return view;
    }

    private void addWheel(LinearLayout row, int field) {
        NumberPicker wheel = new NumberPicker(builder.context);
        wheel.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        String label = builder.labels.length > field ? builder.labels[field] : "";
        wheel.setFormatter(value -> String.format(Locale.ROOT, field == 0 ? "%d" : "%02d", field == 1 ? value + 1 : value)
                + (builder.centerLabel ? "" : label));
        // Text colour, text size and divider are set only from API 29, where NumberPicker gains
        // those setters, so on older devices the wheels keep the platform look. Android-PickerView
        // draws its own wheel and applies the builder's colours and sizes on every version.
        if (Build.VERSION.SDK_INT >= 29) {
            wheel.setTextColor(builder.textColorCenter);
            wheel.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, builder.contentTextSize, builder.context.getResources().getDisplayMetrics()));
            // Here a divider colour that is not fully transparent is ignored and the platform
            // divider stays. Android-PickerView draws its divider lines in the given colour.
            if (Color.alpha(builder.dividerColor) == 0) wheel.setSelectionDividerHeight(0);
        }
        wheel.setTranslationX(dp(builder.textXOffset.length > field ? builder.textXOffset[field] : 0));
        wheel.setOnValueChangedListener((picker, oldValue, newValue) -> {
            values[field] = newValue;
            refresh(field + 1);
        });
        wheels[field] = wheel;
        row.addView(wheel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        if (builder.centerLabel && !label.isEmpty()) {
            TextView labelView = text(label, builder.textColorCenter, builder.contentTextSize);
            labelView.setPadding(0, 0, dp(4), 0);
            row.addView(labelView);
        }
    }

    /**
     * Bounds every field from the given one on by the fields before it, and keeps each value
     * inside its bounds.
     */
    private void refresh(int from) {
        for (int i = from; i < 6; i++) {
            int[] bounds = bounds(i);
            values[i] = Math.max(bounds[0], Math.min(bounds[1], values[i]));
            NumberPicker wheel = wheels[i];
            if (wheel != null) {
                wheel.setMinValue(bounds[0]);
                wheel.setMaxValue(bounds[1]);
                wheel.setValue(values[i]);
                wheel.setWrapSelectorWheel(builder.cyclic);
            }
        }
    }

    private int[] bounds(int field) {
        int low = field == 0 ? start.get(Calendar.YEAR) : field == 2 ? 1 : 0;
        int high;
        switch (field) {
            case 0: high = end.get(Calendar.YEAR); break;
            case 1: high = 11; break;
            case 2: high = date(values[0], values[1], 1, 0, 0, 0).getActualMaximum(Calendar.DAY_OF_MONTH); break;
            case 3: high = 23; break;
            default: high = 59;
        }
        boolean atStart = true;
        boolean atEnd = true;
        for (int i = 0; i < field; i++) {
            atStart &= values[i] == start.get(FIELDS[i]);
            atEnd &= values[i] == end.get(FIELDS[i]);
        }
        if (atStart) low = Math.max(low, start.get(FIELDS[field]));
        if (atEnd) high = Math.min(high, end.get(FIELDS[field]));
        return new int[]{low, Math.max(low, high)};
    }

    private static Calendar date(int year, int month, int day, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day, hour, minute, second);
        return calendar;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, builder.context.getResources().getDisplayMetrics());
    }
}
