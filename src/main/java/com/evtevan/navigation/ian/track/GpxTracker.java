package com.evtevan.navigation.ian.track;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.evtevan.navigation.R;
import com.evtevan.navigation.objects.Moment;
import com.evtevan.navigation.upload.Job;
import com.evtevan.navigation.upload.JobQueue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Captures moments of the track being recorded: a photo from the camera app, stored as a Moment of
 * the current track where it was taken and queued for upload. The upload needs the storage
 * permission, so finishTrack asks for it first (request code 61); the screen calls it again with
 * the answer.
 */
public class GpxTracker extends NavigationBaseController {

    /**
     * Request code of the camera app's result.
     */
    public static final int REQUEST_CAPTURE = 1;
    private static final int REQUEST_STORAGE_PERMISSION = 61;

    private int trackId = 0;
    private boolean permissionAsked = false;

    public void setTrackId(int trackId) {
        this.trackId = trackId;
    }

    /**
     * Opens the camera for a moment of the current track. Without a track nothing happens; with
     * the permission refused once, a message says it is needed.
     */
    public void finishTrack() {
        Activity activity = getActivity();
        if (activity == null || trackId == 0) {
            return;
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (!permissionAsked) {
                permissionAsked = true;
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
            } else {
                permissionAsked = false;
                getActivity().statusWidget.showMessage(R.string.permission_storage_upload_required, false, 2500);
            }
            return;
        }
        permissionAsked = false;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivityForResult(intent, REQUEST_CAPTURE);
        }
    }

    /**
     * Stores the photo the camera app returned. Other results, and a cancelled capture, store
     * nothing.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CAPTURE || resultCode != Activity.RESULT_OK || data == null
                || data.getExtras() == null || getActivity() == null || trackId == 0) {
            return;
        }
        Object photo = data.getExtras().get("data");
        if (!(photo instanceof Bitmap)) {
            return;
        }
        long now = System.currentTimeMillis();
        File folder = new File(getActivity().getFilesDir(), "moments");
        File file = new File(folder, "moment_" + trackId + "_" + now + ".jpg");
        if (!folder.isDirectory() && !folder.mkdirs()) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            ((Bitmap) photo).compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.w("GpxTracker", "Moment not saved", e);
            return;
        }
        Moment moment = new Moment();
        moment.setTrackID(trackId);
        moment.setFile(file.getAbsolutePath());
        moment.setCreatedOn(TimeUnit.MILLISECONDS.toSeconds(now));
        moment.setUploaded(false);
        Location location = getActivity().locationProvider.getLocation();
        if (location != null) {
            moment.setLatitude(location.getLatitude());
            moment.setLongitude(location.getLongitude());
        }
        int id = getActivity().database.addMoment(moment);
        new JobQueue(getActivity()).addJob(new Job(null, "UploadMoment", String.valueOf(id)));
    }
}
