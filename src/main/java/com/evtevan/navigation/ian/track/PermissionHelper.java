package com.evtevan.navigation.ian.track;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.evtevan.navigation.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Runtime permissions for the navigation screen. A request is answered through its callback:
 * at once when the permission is held, otherwise once the screen hands the result on to
 * onRequestPermissionsResult. Request codes start at 100, clear of the codes the screen handles
 * itself.
 */
public class PermissionHelper {

    /**
     * Told whether the permission asked for was granted.
     */
    public interface Callback {
        void onResult(Boolean granted);
    }

    protected Context context;
    private final Map<Integer, Callback> pending = new HashMap<>();
    private int nextRequestCode = 100;

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for one permission. When the system advises it, the reason (rationaleRes) is shown
     * first and the request follows when it is closed.
     */
    public void request(int rationaleRes, String permission, Callback callback) {
        if (hasPermission(permission)) {
            callback.onResult(true);
            return;
        }
        final Activity activity = (Activity) context;
        final int requestCode = nextRequestCode++;
        pending.put(requestCode, callback);
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            new AlertDialog.Builder(activity)
                    .setMessage(rationaleRes)
                    .setPositiveButton(R.string.ok, null)
                    .setOnDismissListener(dialog -> ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode))
                    .show();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
    }

    /**
     * An empty result, from an interrupted request, counts as denied. Codes this helper did not
     * hand out are ignored.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Callback callback = pending.remove(requestCode);
        if (callback != null) {
            callback.onResult(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }
}
