package com.evtevan.navigation.upload;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The queue of upload jobs, kept in the "JobDatabase" database (deleted by name on logout). Jobs
 * come back in the order they were added; a job already queued with the same type and data is
 * not added twice. Each call opens and closes the database, so deleting it takes effect at once,
 * and calls from different threads run one at a time.
 */
public class JobQueue extends SQLiteOpenHelper {

    private static final Object lock = new Object();

    public JobQueue(Context context) {
        super(context, "JobDatabase", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Job (ID INTEGER PRIMARY KEY AUTOINCREMENT, Type VARCHAR(64) NOT NULL, Data TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<Job> getJobs() {
        synchronized (lock) {
            List<Job> jobs = new ArrayList<>();
            try (Cursor cursor = getReadableDatabase().query("Job", new String[]{"ID", "Type", "Data"}, null, null, null, null, "ID")) {
                while (cursor.moveToNext()) {
                    jobs.add(new Job(cursor.getInt(0), cursor.getString(1), cursor.getString(2)));
                }
            } finally {
                close();
            }
            return jobs;
        }
    }

    public void addJob(Job job) {
        synchronized (lock) {
            try {
                SQLiteDatabase db = getWritableDatabase();
                try (Cursor cursor = db.query("Job", new String[]{"ID"}, "Type = ? AND Data = ?",
                        new String[]{job.getType(), job.getData()}, null, null, null)) {
                    if (cursor.moveToFirst()) {
                        return;
                    }
                }
                ContentValues values = new ContentValues();
                values.put("Type", job.getType());
                values.put("Data", job.getData());
                db.insert("Job", null, values);
            } finally {
                close();
            }
        }
    }

    /**
     * Removes a job read from the queue; a job without an id is matched on type and data.
     */
    public void removeJob(Job job) {
        synchronized (lock) {
            try {
                if (job.getId() != null) {
                    getWritableDatabase().delete("Job", "ID = ?", new String[]{String.valueOf(job.getId())});
                } else {
                    getWritableDatabase().delete("Job", "Type = ? AND Data = ?", new String[]{job.getType(), job.getData()});
                }
            } finally {
                close();
            }
        }
    }

    /**
     * Removes the jobs of this type for the local record with this id.
     */
    public void removeJob(String type, int localId) {
        removeJob(new Job(null, type, String.valueOf(localId)));
    }
}
