/*
 * Bottom sheet that shows one map marker's icon, title and description, with a close control.
 * setMarker must be called before the dialog is set up, because setupDialog reads the marker only
 * once, when it fills the views. Swiping the sheet hidden, tapping close and cancelling the dialog
 * all end in dismiss().
 */
package com.evtevan.navigation.ian.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.here.android.mpa.mapping.MapMarker;
import com.evtevan.navigation.R;

public class TrafficEventDialog extends BottomSheetDialogFragment {

    private MapMarker marker = null;
    ImageView iconView;
    TextView titleView;
    TextView roadsView;
    TextView closeView;

    /**
     * Turns a swipe to the hidden state into a real dismissal, so the fragment is removed rather
     * than left behind an invisible sheet.
     */
    private BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismissSheet();
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {

        }

    };

    private void dismissSheet() {
        dismiss();
    }

    @Override
    public void setupDialog(final Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        View contentView = View.inflate(getContext(), R.layout.bottom_sheet_trafficevent, null);
        dialog.setContentView(contentView);

        // The content's parent is the sheet container inside a CoordinatorLayout. Its behavior is
        // the BottomSheetBehavior that receives the callback and the peek height.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = params.getBehavior();
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(bottomSheetCallback);

            final BottomSheetBehavior sheetBehavior = (BottomSheetBehavior) behavior;

            // calculate peek height
            final View view = contentView;
            // The content's height is known only after layout, so the listener waits for the first
            // layout pass and removes itself so it runs once.
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    int peekHeight = view.getMeasuredHeight();
                    // The peek height is only ever raised, to the measured content height, so the
                    // collapsed sheet shows all of the content.
                    if (sheetBehavior.getPeekHeight() < peekHeight) {
                        sheetBehavior.setPeekHeight(peekHeight);
                    }
                }
            });

        }

        iconView = contentView.findViewById(R.id.trafficIcon);
        if ( marker != null && marker.getIcon() != null ) {
            iconView.setImageBitmap(marker.getIcon().getBitmap());
        }
        titleView = contentView.findViewById(R.id.trafficTitle);
        // Title and description are applied only when non-empty, and otherwise the views keep
        // their inflated state. The roads view is made visible only when there is a description.
        if ( marker != null && marker.getTitle() != null && !marker.getTitle().equals("")) {
            titleView.setText(marker.getTitle());
        }
        roadsView = contentView.findViewById(R.id.trafficRoads);
        if ( marker != null && marker.getDescription() != null && !marker.getDescription().equals("")) {
            roadsView.setText(marker.getDescription());
            roadsView.setVisibility(View.VISIBLE);
        }
        closeView = contentView.findViewById(R.id.close);

        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissSheet();
            }
        });

    }

    public void setMarker(MapMarker marker) {
        this.marker = marker;
    }

    // dismiss the sheet when the dialog is cancelled, e.g. by the back key
    @Override
    public void onCancel(DialogInterface dialog) {
        dismissSheet();
        super.onCancel(dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
