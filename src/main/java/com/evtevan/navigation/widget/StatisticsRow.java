package com.evtevan.navigation.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The value of one statistics row; its label is a separate view beside it.
 */
public class StatisticsRow extends AppCompatTextView {

    public StatisticsRow(Context context) {
        super(context);
    }

    public StatisticsRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setValue(String value) {
        setText(value);
    }
}
