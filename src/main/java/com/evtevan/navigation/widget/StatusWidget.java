package com.evtevan.navigation.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evtevan.navigation.R;

/**
 * A bar over the map that shows a short status message, with a spinner for work in progress. It
 * starts hidden; a message hides it again after its duration (0 or less keeps it until hidden).
 */
public class StatusWidget extends LinearLayout {

    private final TextView messageView;
    private final ProgressBar progressView;

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            setVisibility(View.GONE);
        }
    };

    public StatusWidget(Context context) {
        this(context, null);
    }

    public StatusWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = Math.round(12 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));

        progressView = new ProgressBar(context);
        progressView.setIndeterminate(true);
        addView(progressView, new LayoutParams(padding * 2, padding * 2));

        messageView = new TextView(context);
        messageView.setTextColor(Color.WHITE);
        LayoutParams textParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        textParams.setMarginStart(padding);
        addView(messageView, textParams);

        setVisibility(View.GONE);
    }

    public void showMessage(int messageRes, boolean showProgress, int durationMillis) {
        removeCallbacks(hideRunnable);
        messageView.setText(messageRes);
        progressView.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        setVisibility(View.VISIBLE);
        if (durationMillis > 0) {
            postDelayed(hideRunnable, durationMillis);
        }
    }

    /**
     * A message that stays until the bar is hidden.
     */
    public void showMessage(int messageRes, boolean showProgress) {
        showMessage(messageRes, showProgress, 0);
    }

    /**
     * A message for work in progress, with how far it got in percent; it stays until hidden.
     */
    public void showProgress(int messageRes, boolean showProgress, int percent) {
        showMessage(messageRes, showProgress, 0);
        messageView.setText(getContext().getString(messageRes) + " " + percent + "%");
    }

    /**
     * A failure: its title, then the detail when there is one (-1: none).
     */
    public void showError(int titleRes, int messageRes, boolean showProgress, int durationMillis) {
        showMessage(titleRes, showProgress, durationMillis);
        if (messageRes != -1) {
            messageView.setText(getContext().getString(titleRes) + "\n" + getContext().getString(messageRes));
        }
    }

    @Override
    public void setVisibility(int visibility) {
        if (visibility != View.VISIBLE) {
            removeCallbacks(hideRunnable);
        }
        super.setVisibility(visibility);
    }
}
