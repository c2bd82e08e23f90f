/*
 * Subclass of VoiceCatalogService that sets its settings and notification manager before the
 * superclass's onCreate runs. It also moves catalog loading and voice download onto the
 * AndroidAnnotations background executor. Both overrides return at once, and their work, along
 * with any failure, happens later on a worker thread.
 */
package com.evtevan.navigation.ian;

import android.app.NotificationManager;
import android.content.Context;

import com.evtevan.navigation.preferences.SettingsPreferences;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.ServiceIntentBuilder;

public final class VoiceCatalogService_
    extends VoiceCatalogService
{


    @Override
    public void onCreate() {
        // The fields are assigned before super.onCreate runs, so the superclass can read them
        // there.
        initFields();
        super.onCreate();
    }

    private void initFields() {
        settings = new SettingsPreferences(this);
        notificationManager = ((NotificationManager) getSystemService("notification"));
    }

    public static VoiceCatalogService_.VoiceCatalogBuilder createBuilder(Context context) {
        return new VoiceCatalogService_.VoiceCatalogBuilder(context);
    }

    @Override
    void loadCatalog() {
        // The superclass body runs as a background task. A Throwable from it goes to the
        // process-wide default uncaught handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    VoiceCatalogService_.super.loadCatalog();
                } catch (Throwable exception) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), exception);
                }
            }

        });
    }

    @Override
    void selectAndDownloadVoice() {
        // The same hand-off applies to selecting and downloading a voice, and the caller gets no
        // result or exception back.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    VoiceCatalogService_.super.selectAndDownloadVoice();
                } catch (Throwable exception) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), exception);
                }
            }

        });
    }

    public static class VoiceCatalogBuilder
        extends ServiceIntentBuilder<VoiceCatalogService_.VoiceCatalogBuilder>
    {


        public VoiceCatalogBuilder(Context context) {
            super(context, VoiceCatalogService_.class);
        }

    }

}
