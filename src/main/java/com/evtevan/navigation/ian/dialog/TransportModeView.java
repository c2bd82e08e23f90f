/*
 * Builds the whole layout in code: a text line on top, then a centred row of three equally wide
 * image buttons, each bound to one mode. A click only stores that mode and repaints the
 * backgrounds. Nothing is reported outward, so callers read the choice with getMode.
 */
package com.evtevan.navigation.ian.dialog;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evtevan.navigation.R;
import com.evtevan.navigation.objects.Route;

/**
 * Lets the user pick how to travel: by motorbike (DRIVE), bicycle or on foot, one button each,
 * with an explanation above them. DRIVE is picked until another button is pressed.
 */
public class TransportModeView extends LinearLayout {

    private final TextView explanationView;
    private final ImageButton driveButton;
    private final ImageButton bikeButton;
    private final ImageButton walkButton;
    private Route.Mode mode = Route.Mode.DRIVE;

    public TransportModeView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // 16 dp sets the left, top and right padding and the gap above the buttons, while the
        // bottom stays 0; at density 2.0 that is 32 px.
        int padding = dpToPx(16);
        setPadding(padding, padding, padding, 0);

        explanationView = new TextView(context);
        addView(explanationView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(HORIZONTAL);
        buttons.setGravity(Gravity.CENTER);
        buttons.setPadding(0, padding, 0, 0);
        addView(buttons, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // All three buttons must be assigned before updateButtons, which sets each one's
        // background; the click listeners call it only later.
        driveButton = addModeButton(buttons, R.drawable.icon_drive, Route.Mode.DRIVE);
        bikeButton = addModeButton(buttons, R.drawable.icon_bicycle, Route.Mode.BIKE);
        walkButton = addModeButton(buttons, R.drawable.icon_walk, Route.Mode.WALK);
        updateButtons();
    }

    private int dpToPx(int dp) {
        // Scales dp by the display density and rounds, so 56 dp at density 2.625 is 147 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }

    private ImageButton addModeButton(LinearLayout parent, int icon, final Route.Mode buttonMode) {
        ImageButton button = new ImageButton(getContext());
        button.setImageResource(icon);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mode = buttonMode;
                updateButtons();
            }
        });
        // Width 0 with weight 1 splits the row's width equally among the three buttons; the height
        // is fixed at 56 dp.
        LayoutParams params = new LayoutParams(0, dpToPx(56), 1f);
        parent.addView(button, params);
        return button;
    }

    /**
     * mode is only ever set to one of the three buttons' modes, so exactly one button gets
     * tab_selected.
     */
    private void updateButtons() {
        driveButton.setBackgroundResource(mode == Route.Mode.DRIVE ? R.drawable.tab_selected : R.drawable.tab_unselected);
        bikeButton.setBackgroundResource(mode == Route.Mode.BIKE ? R.drawable.tab_selected : R.drawable.tab_unselected);
        walkButton.setBackgroundResource(mode == Route.Mode.WALK ? R.drawable.tab_selected : R.drawable.tab_unselected);
    }

    public void setExplanation(String explanation) {
        explanationView.setText(explanation);
    }

    public Route.Mode getMode() {
        return mode;
    }
}
