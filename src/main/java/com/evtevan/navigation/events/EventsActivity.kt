/*
 * Shows the list of events in a fragment under a toolbar whose up button acts as back. Each time
 * the screen comes to the foreground, onResume asks for the upload JobService to be started again.
 */
package com.evtevan.navigation.events

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.evtevan.navigation.R
import com.evtevan.navigation.eventdiff.EventListFragment2
import com.evtevan.navigation.upload.JobService
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.startService

// displays the list of events
class EventsActivity : AppCompatActivity(), AnkoLogger {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_events)

        supportFragmentManager.beginTransaction()
            .replace(R.id.frame, EventListFragment2(), "eventsListFragment")
            .commit()

        // Applies the fragment commit immediately instead of on a later pass of the main thread.
        supportFragmentManager.executePendingTransactions()

        // initialize the toolbar
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        toolbar.setTitle(R.string.events)
        setSupportActionBar(toolbar)

        // enable the toolbar back button
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when(item.itemId) {
        // Each of the three home or up ids is handled as a back press.
        android.R.id.home, R.id.home, R.id.homeAsUp -> {
            super.onBackPressed()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    /**
     * Runs on the first display and on every return to this screen, so the start request is sent
     * each time. What a repeated start does is up to JobService.
     */
    override fun onResume() {
        super.onResume()

        // start the upload job service
        startService<JobService>()
    }
}
