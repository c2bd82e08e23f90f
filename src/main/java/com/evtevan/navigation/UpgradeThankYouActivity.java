/*
 * Thank-you screen after an upgrade that fills its title and body text and can return to the
 * selection hub, replacing itself. On Lollipop and newer, onCreate makes the status bar
 * transparent and lets the layout draw beneath it.
 */
package com.evtevan.navigation;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

public class UpgradeThankYouActivity extends AppCompatActivity {

    TextView titleView, bodyView;

    void openSelection() {
        // createIntent clears activities above the hub, and finish removes this screen so back
        // does not return here.
        startActivity(SelectionActivity.createIntent(this));
        finish();
    }

    void showThankYouText() {
        titleView.setText(R.string.upgrade_thankyou_title);
        bodyView.setText(R.string.upgrade_thankyou_body);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStatusBarColor exists from API 21 only; translucent status must be cleared and bar
        // backgrounds enabled for the color to take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(ContextCompat.getColor(
                    this, android.R.color.transparent));
        }
    }

}
