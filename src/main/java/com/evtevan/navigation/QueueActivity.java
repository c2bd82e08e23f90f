/*
 * Shows the upload job queue as a list and follows each job's state through local broadcasts from
 * JobService. reloadQueue reads every job from JobQueue and looks up the stored track, favorite,
 * moment or route for it in RouteDatabase. It rebuilds items from those records, and refreshList
 * copies items into the adapter. The four receivers only change an item's progress or note and
 * then redraw the list. onResume reloads the list, registers the receivers and starts the service,
 * and onPause unregisters them. With validation on, reloadQueue re-adds missing track or moment
 * jobs and asks for storage permission when moment jobs are queued.
 */
package com.evtevan.navigation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evtevan.navigation.ian.SessionPreferences;
import com.evtevan.navigation.objects.FavoriteLocal;
import com.evtevan.navigation.objects.Moment;
import com.evtevan.navigation.objects.RouteLocal;
import com.evtevan.navigation.objects.TrackLocal;
import com.evtevan.navigation.preferences.SettingsPreferences;
import com.evtevan.navigation.preferences.TrackSessionPreferences;
import com.evtevan.navigation.upload.Job;
import com.evtevan.navigation.upload.JobQueue;
import com.evtevan.navigation.upload.JobService;
import com.evtevan.navigation.util.RouteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class QueueActivity extends AppCompatActivity {
    RouteDatabase localStore;

    /**
     * Model behind the list, cleared and refilled by reloadQueue. Progress values are read as 0
     * waiting, 1 uploading, 2 finished and 3 error, as showItemStatus maps them.
     */
    List<UploadQueueItem> items = new ArrayList<>();
    QueueAdapter adapter;
    /**
     * Set on the first permission prompt and never cleared here, so each activity instance asks
     * for storage permission at most once.
     */
    Boolean permissionRequested = false;
    Toolbar toolbar;
    SwipeRefreshLayout swipeRefresh;
    ListView listView;
    LinearLayout emptyView;
    TextView lastSyncText;

    SessionPreferences uploadSettings;

    TrackSessionPreferences connectionState;

    SettingsPreferences appSettings;

    /**
     * Linear scan comparing each item's kind and position with the broadcast's type and id. When
     * several items match, the last index wins, and -1 means no match, which the receivers treat
     * as "ignore".
     */
    private int findItemIndex(String type, int id) {
        int result = -1;

        for(int i = 0; i < items.size(); i++) {
            UploadQueueItem item = items.get(i);

            if(item.kind.equals(type) && item.position == id) {
                result = i;
            }
        }

        return result;
    }

    /**
     * Runs when the upload service exits. Any reason other than "finished" marks every item as
     * errored and uses the reason as its note.
     */
    BroadcastReceiver exitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(!intent.getExtras().getString("reason").equals("finished")) {
                for (UploadQueueItem item : items) {
                    item.progress = 3;
                    item.note = intent.getExtras().getString("reason");
                }
            }

            // An empty list triggers a validating reload, which may queue missing jobs. Otherwise
            // the marked items are only redrawn.
            if(items.size() == 0) {
                reloadQueue(true);
            } else {
                refreshList();
            }
        }
    };

    /**
     * Marks the matching item as uploading (progress 1). Broadcasts for jobs not in the list are
     * dropped.
     */
    BroadcastReceiver startedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int index = findItemIndex(intent.getExtras().getString("type"), intent.getExtras().getInt("id"));

            if (index != -1) {
                items.get(index).progress = 1;
                refreshList();
            }
        }
    };

    /**
     * Marks the matching item as finished (progress 2) without reloading, so it stays visible
     * until the next reload.
     */
    BroadcastReceiver finishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int index = findItemIndex(intent.getExtras().getString("type"), intent.getExtras().getInt("id"));

            if(index != -1) {
                items.get(index).progress = 2;
                refreshList();
            }
        }
    };

    /**
     * Marks the matching item as errored (progress 3) and keeps the "error" extra as the text
     * shown in debug toasts.
     */
    BroadcastReceiver errorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int index = findItemIndex(intent.getExtras().getString("type"), intent.getExtras().getInt("id"));

            if(index != -1) {
                items.get(index).progress = 3;
                items.get(index).note = intent.getExtras().getString("error");
                refreshList();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // Builds the list before the receivers are registered, so incoming broadcasts find items
        // to update.
        reloadQueue(false);

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.registerReceiver(exitReceiver, new IntentFilter("uploadQueueServiceExit"));
        broadcastManager.registerReceiver(startedReceiver, new IntentFilter("uploadQueueStarted"));
        broadcastManager.registerReceiver(finishedReceiver, new IntentFilter("uploadQueueFinished"));
        broadcastManager.registerReceiver(errorReceiver, new IntentFilter("uploadQueueError"));

        // The service starts after registration, so broadcasts it sends from then on reach this
        // screen.
        startService(new Intent(this, JobService.class));
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Broadcasts sent while paused are lost. The next onResume rebuilds state from JobQueue
        // instead.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.unregisterReceiver(exitReceiver);
        broadcastManager.unregisterReceiver(startedReceiver);
        broadcastManager.unregisterReceiver(finishedReceiver);
        broadcastManager.unregisterReceiver(errorReceiver);
    }

    private void onPermissionRationaleConfirmed(DialogInterface dialog, int which) {
        dialog.dismiss();

        // Request code 40 must match the case handled in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(QueueActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 40);
    }

    private boolean showItemStatus(AdapterView<?> parent, View view, int position, long id) {
        // Status toasts appear only when the queue debug setting is on. Returning false leaves the
        // long click unconsumed either way.
        if(appSettings.getQueueDebug().get()) {
            UploadQueueItem item = items.get(position);

            String text;
            switch (item.progress) {
                case 0:
                    text = "Waiting for upload";
                    break;
                case 1:
                    text = "Uploading";
                    break;
                case 2:
                    text = "Finished";
                    break;
                case 3:
                    text = "Error, " + item.note;
                    break;
                // Unknown progress values are shown as waiting.
                default:
                    text = "Waiting for upload";
            }

            Toast.makeText(parent.getContext(), text, Toast.LENGTH_SHORT).show();
        }

        return false;
    }

    /**
     * Pull-to-refresh path: it restarts the service and reloads with validation, so missing jobs
     * can be re-queued.
     */
    private void startUploadService() {
        startService(new Intent(QueueActivity.this, JobService.class));
        reloadQueue(true);
    }

    void setupList() {
        // The adapter must exist before reloadQueue, because refreshList writes into it.
        adapter = new QueueAdapter(this);
        listView.setAdapter(adapter);

        reloadQueue(false);

        listView.setOnItemLongClickListener((parent, view, position, id) -> showItemStatus(parent, view, position, id));
    }

    void setupToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.queue);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // All three ids are treated as up navigation and simply go back.
        switch (item.getItemId()) {
            case R.id.home:
            case R.id.homeAsUp:
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // Re-queues stored tracks and moments that have no upload job yet
    void queueMissingJobs(ArrayList<Job> tracks, ArrayList<Job> others) {
        // Tracks are re-queued only when no UploadTrack job exists. Moments are re-queued only
        // when no other job of any kind exists. For example, one queued UploadRoute job plus two
        // unuploaded moments gives others.size() of 1, so neither moment is added.
        JobQueue queue = new JobQueue(this);
        int added = 0;

        if(tracks.size() == 0) {
            List<TrackLocal> tracksList = localStore.getUnsyncedTracks();

            for (TrackLocal track : tracksList) {
                Log.i("QueueActivity", "Adding missing track job for ID " + track.getLocalID());
                // The job id is null, so reloadQueue falls back to the track's local id when
                // listing this job.
                queue.addJob(new Job(null, "UploadTrack", String.valueOf(track.getLocalID())));
                added++;
            }
        }

        if(others.size() == 0) {
            List<Moment> moments = localStore.getUnuploadedMoments();

            for (Moment moment : moments) {
                Log.i("QueueActivity", "Adding missing moment job for ID " + moment.getID());
                queue.addJob(new Job(null, "UploadMoment", String.valueOf(moment.getID())));
                added++;
            }
        }

        // Reloads without validation, so this method is not reached again, and starts the service
        // only if something was queued.
        if(added > 0) {
            reloadQueue(false);
            startService(new Intent(this, JobService.class));
        }
    }

    void refreshList() {
        // Replaces the adapter's contents with a full copy of items, so the adapter never holds
        // stale entries.
        adapter.clear();
        adapter.addAll(items);
        adapter.notifyDataSetChanged();
    }

    void reloadQueue(boolean validate) {
        items.clear();
        JobQueue queue = new JobQueue(this);
        List<Job> jobs = queue.getJobs();
        ArrayList<Job> tracks = new ArrayList<>();
        ArrayList<Job> others = new ArrayList<>();

        // Every job that is not UploadTrack goes into others, including favorite, moment and route
        // jobs.
        for(Job job : jobs) {
            if(job.getType().equals("UploadTrack")) {
                tracks.add(job);
            } else {
                others.add(job);
            }
        }

        // Track jobs are listed first
        ArrayList<Job> all = new ArrayList<>();
        all.addAll(tracks);
        all.addAll(others);

        boolean momentFound = false;

        // Job data is parsed with Integer.valueOf, so it must be a numeric local id, or a
        // NumberFormatException is thrown. A job whose stored record is gone is left out of the
        // list but stays in the queue.
        for(Job item : all) {
            if(item.getType().equals("UploadTrack")) {
                TrackLocal track = localStore.getTrackById(Integer.valueOf(item.getData()));

                if(track != null) {
                    // The id given to the item is the job id when present, otherwise the record's
                    // local id. Service broadcasts are matched against this value.
                    items.add(new UploadQueueItem(track, (item.getId() != null ? item.getId() : track.getLocalID())));
                }
            } else if(item.getType().equals("UploadFavorite")) {
                FavoriteLocal fav = localStore.getFavoriteById(Integer.valueOf(item.getData()));

                if(fav != null) {
                    items.add(new UploadQueueItem(fav, (item.getId() != null ? item.getId() : fav.getID())));
                }
            } else if(item.getType().equals("UploadMoment")) {
                Moment moment = localStore.getMomentById(Integer.valueOf(item.getData()));

                if(moment != null) {
                    items.add(new UploadQueueItem(moment, (item.getId() != null ? item.getId() : moment.getID())));
                }

                // Set even when the moment record is missing, so the permission check still runs.
                momentFound = true;
            } else if(item.getType().equals("UploadRoute")) {
                RouteLocal route = localStore.getRouteById(Integer.valueOf(item.getData()));

                if(route != null) {
                    items.add(new UploadQueueItem(route, (item.getId() != null ? item.getId() : route.getID())));
                }
            }
        }

        // Asks only when a moment job exists, write permission is not granted and no request was
        // made yet. A rationale dialog comes first when Android says one is due.
        if(momentFound && ContextCompat.checkSelfPermission(QueueActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && !permissionRequested) {
            permissionRequested = true;

            if(ActivityCompat.shouldShowRequestPermissionRationale(QueueActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                new AlertDialog.Builder(this)
                        .setMessage(R.string.permission_storage_upload_required)
                        .setPositiveButton(R.string.ok, (dialog, which) -> onPermissionRationaleConfirmed(dialog, which))
                        .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                        .show();
            } else {
                ActivityCompat.requestPermissions(QueueActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 40);
            }
        }

        refreshList();

        // Stops the spinner started by pull-to-refresh.
        swipeRefresh.setRefreshing(false);

        if(items.size() > 0) {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);

            String text;
            // The last upload time is stored as a string of epoch milliseconds. A null or empty
            // value shows "-", and a non-numeric value makes parseLong throw.
            if(appSettings.getLastUploadServiceDone().get() != null && !appSettings.getLastUploadServiceDone().get().equals("")) {
                Date date = new Date(Long.parseLong(appSettings.getLastUploadServiceDone().get()));
                text = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.SHORT).format(date);
            } else {
                text = "-";
            }

            lastSyncText.setText(getString(R.string.queue_last, text));
        }

        // Missing jobs are checked only when validating, when navigation is off and when no track
        // session id exists. queueMissingJobs then re-checks the track and other lists separately.
        if(validate && !uploadSettings.getNavigating().get() && !connectionState.getTrackId().exists()) {
            if(tracks.size() == 0 || others.size() == 0) {
                queueMissingJobs(tracks, others);
            }
        }
    }

    void setupPullToRefresh() {
        swipeRefresh.setOnRefreshListener(() -> startUploadService());
    }

    void showPermissionDeniedDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(R.string.permission_storage_upload_required)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 40:
                // An empty grantResults array, as when the request is interrupted, is treated as a
                // denial. A grant restarts the service so moment uploads can proceed.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startService(new Intent(QueueActivity.this, JobService.class));
                } else {
                    showPermissionDeniedDialog();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
