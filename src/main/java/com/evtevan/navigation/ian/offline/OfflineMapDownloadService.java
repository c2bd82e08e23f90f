package com.evtevan.navigation.ian.offline;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.here.android.mpa.common.MapEngine;
import com.here.android.mpa.odml.MapLoader;
import com.here.android.mpa.odml.MapPackage;
import com.evtevan.navigation.R;
import com.evtevan.navigation.util.FileSizeFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs one install, uninstall or map data update per intent on the IntentService worker thread,
 * blocking until a MapLoader listener callback reports completion. Notification IDs: 200 for
 * engine not started, 400 for a failed background update, and progress and completion IDs made by
 * joining 201 or 202 with the package id digits.
 */
public class OfflineMapDownloadService extends IntentService
{
    /**
     * Static, so the flag is shared across service instances. It is cleared both by cleanup and at
     * the end of onHandleIntent.
     */
    static boolean running = false;

    MapLoader mapLoader; // HERE map package loader
    NotificationManager notificationManager; // posts and cancels notifications by ID
    long downloadSize = 0; // final download size of active download
    /**
     * Only cleanup sets this, and every completion callback calls cleanup. The wait loops in
     * onHandleIntent check it once per second.
     */
    volatile boolean done = false; // set once the current operation has completed

    OfflinePreferences state; // stored state of the active download

    public OfflineMapDownloadService( )
        {
        super( "OfflineMapService" );
        }

    MapLoader.Listener listener = new MapLoader.Listener( )
    {
        @Override
        public void onInstallationSize( long diskSize, long packageSize )
            {
            // Also kept in this field because buildProgressNotification reads the field, not the
            // stored state.
            OfflineMapDownloadService.this.downloadSize = packageSize;

                // Record the downloadSize value for consumption by UI elements
            state.getActiveDownloadSize( ).put( downloadSize );
            Intent intent = new Intent( "downloadSize" );
            intent.putExtra( "size", downloadSize );
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance( OfflineMapDownloadService.this ).sendBroadcast( intent );
            }

        @Override
        public void onPerformMapDataUpdateComplete( final MapPackage mapPackage, final MapLoader.ResultCode resultCode )
            {
                // on map update completion clear the progress notification and issue a completion notification
            if ( state.getDownloadPackageId( ).get( ) != -1 )
                {
                // ID example: package id 57 gives "20157", which parses to 20157. Ids long enough
                // to push the joined digits past Integer.MAX_VALUE (12345678 gives 20112345678)
                // make parseInt throw NumberFormatException.
                notificationManager.cancel( Integer.parseInt( String.valueOf( 201 ) +
                        String.valueOf( state.getDownloadPackageId( ).get( ) ) ) );

                // Background updates report failure with the update-check notification under ID
                // 400 instead of an error completion notification.
                if ( state.getBackgroundUpdate( ).get( ) == true )
                    {
                    if ( resultCode == MapLoader.ResultCode.OPERATION_SUCCESSFUL )
                        {
                        notificationManager.notify( Integer.parseInt( String.valueOf( 202 ) +
                                    String.valueOf( state.getDownloadPackageId( ).get( ) ) ), buildCompletionNotification( resultCode ) );
                        }
                    else
                        {
                        notificationManager.notify( 400,
                                    MapUpdateCheckService.buildUpdateNotification( OfflineMapDownloadService.this ) );
                        }
                    }
                else
                    {
                    // A cancel the user requested posts no completion notification; a cancel from
                    // any other cause still does.
                    if ( !( resultCode == MapLoader.ResultCode.OPERATION_CANCELLED &&
                            state.getUserCancelledDownload( ).get( ) == true ) )
                        {
                        notificationManager.notify( Integer.parseInt( String.valueOf( 202 ) +
                                    String.valueOf( state.getDownloadPackageId( ).get( ) ) ), buildCompletionNotification( resultCode ) );
                        }
                    }
                }

                // Reset the download state so UI wakes up again
            OfflineMapDownloadService.this.resetDownloadState( );
                // Broadcast event that download is complete
            Intent intent = new Intent( "quitDownload" );
            // State is reset before this broadcast so receivers see the cleared values. cleanup
            // comes after it because setting done lets onHandleIntent return.
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance( OfflineMapDownloadService.this ).sendBroadcast( intent );

                // Clean up ready for a new download.
            cleanup( );
                // done action, Stop foreground mode
            stopForeground( true );
            }

        @Override
        public void onUninstallMapPackagesComplete( final MapPackage mapPackage, final MapLoader.ResultCode resultCode )
            {
                // on map uninstall completion clear the progress notification and issue a completion notification
            if ( state.getDownloadPackageId( ).get( ) != -1 )
                {
                // Uninstall always posts a completion notification, including after a cancel.
                notificationManager.cancel( Integer.parseInt( String.valueOf( 201 ) +
                        String.valueOf( state.getDownloadPackageId( ).get( ) ) ) );
                notificationManager.notify( Integer.parseInt( String.valueOf( 202 ) +
                        String.valueOf( state.getDownloadPackageId( ).get( ) ) ), buildCompletionNotification( resultCode ) );
                }

                // Reset the download state so UI wakes up again
            OfflineMapDownloadService.this.resetDownloadState( );
                // Broadcast event that download is complete
            Intent intent = new Intent( "quitDownload" );
            // Same order as the update callback: reset, broadcast, then cleanup.
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance( OfflineMapDownloadService.this ).sendBroadcast( intent );

                // Clean up ready for a new download.
            cleanup( );
                // done action, Stop foreground mode
            stopForeground( true );
            }

        @Override
        public void onProgress( final int percentage )
            {
                // Create a progress notification, clear any completion notification
            notificationManager.cancel( Integer.parseInt( String.valueOf( 202 ) +
                        String.valueOf( state.getDownloadPackageId( ).get( ) ) ) );
            // The progress ID is the foreground ID, so each tick replaces one notification. The
            // completion callbacks cancel this ID and call stopForeground.
            startForeground( Integer.parseInt( String.valueOf( 201 ) +
                        String.valueOf( state.getDownloadPackageId( ).get( ) ) ), OfflineMapDownloadService.this.buildProgressNotification( percentage ) );

                // Record the progress value for consumption by UI elements
            state.getActiveDownloadProgress( ).put( percentage );
            Intent intent = new Intent( "downloadProgress" );
            intent.putExtra( "progress", percentage );
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance( OfflineMapDownloadService.this ).sendBroadcast( intent );
            }

        @Override
        public void onCheckForUpdateComplete( final boolean updateAvailable, final String currentMapVersion, final String newestMapVersion, final MapLoader.ResultCode resultCode )
            {
            }

        @Override
        public void onGetMapPackagesComplete( final MapPackage mapPackage, final MapLoader.ResultCode resultCode )
            {
            }

        @Override
        public void onInstallMapPackagesComplete( final MapPackage mapPackage, final MapLoader.ResultCode resultCode )
            {
                // on map install completion clear the progress notification and issue a completion notification
            if ( state.getDownloadPackageId( ).get( ) != -1 )
                {
                notificationManager.cancel( Integer.parseInt( String.valueOf( 201 ) +
                        String.valueOf( state.getDownloadPackageId( ).get( ) ) ) );
                if ( ! ( resultCode == MapLoader.ResultCode.OPERATION_CANCELLED &&
                        state.getUserCancelledDownload( ).get( ) == true ) )
                    {
                    notificationManager.notify( Integer.parseInt( String.valueOf( 202 ) +
                            String.valueOf( state.getDownloadPackageId( ).get( ) ) ), buildCompletionNotification( resultCode ) );
                    }
                }

                // Reset the download state so UI wakes up again
            OfflineMapDownloadService.this.resetDownloadState( );
                // Broadcast event that download is complete
            Intent intent = new Intent( "quitDownload" );
            // Same order as the update callback: reset, broadcast, then cleanup.
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance( OfflineMapDownloadService.this ).sendBroadcast( intent );

                // Clean up ready for a new download.
            cleanup( );
                // done action, Stop foreground mode
            stopForeground( true );
            }
    };

    /**
     * The title stays empty for action types other than 0, 1 and 2. Titles for 0 and 1 include the
     * stored download name.
     */
    private Notification buildCompletionNotification( MapLoader.ResultCode resultCode )
        {
        String title = "";
        if ( resultCode == MapLoader.ResultCode.OPERATION_SUCCESSFUL )
            {
            if ( state.getDownloadActionType( ).get( ) == 0 )
                title = getString( R.string.ian_download_notification_install_success, state.getDownloadName( ).get( ) );
            else if ( state.getDownloadActionType( ).get( ) == 1 )
                title = getString( R.string.ian_download_notification_delete_success, state.getDownloadName( ).get( ) );
            else if ( state.getDownloadActionType( ).get( ) == 2 )
                title = getString( R.string.ian_download_notification_updated_success );
            }
        else
            {
            if ( state.getDownloadActionType( ).get( ) == 0 )
                title = getString( R.string.ian_download_notification_install_error, state.getDownloadName( ).get( ) );
            else if ( state.getDownloadActionType( ).get( ) == 1 )
                title = getString( R.string.ian_download_notification_delete_error, state.getDownloadName( ).get( ) );
            else if ( state.getDownloadActionType( ).get( ) == 2 )
                title = getString( R.string.ian_download_notification_updated_failed );
            }

        String description = "";
        switch ( resultCode )
            {
            case OPERATION_SUCCESSFUL:
                description = getString( R.string.ian_download_notification_goodtogo );
                break;
            case NO_CONNECTIVITY:
                description = getString( R.string.network_disabled_long );
                break;
            case NOT_ENOUGH_DISK_SPACE:
                description = getString( R.string.ian_download_notification_error_disk );
                break;
            case NO_UPDATE_TO_PERFORM:
                description = getString( R.string.ian_download_notification_updated_uptodate );
                break;
            default:
                // Unlisted result codes show their enum ordinal in the generic error text.
                description = getString( R.string.ian_download_notification_error_generic, String.valueOf( resultCode.ordinal( ) ) );
            }

        // Build notification
        final androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder( this,
                    "com.evtevan.navigation.notification.channel.downloads.offlinemaps");
        builder.setContentTitle( title );
        builder.setContentText( description);
        builder.setShowWhen( true);
        builder.setWhen( System.currentTimeMillis());
        builder.setOngoing( false);
        // Use 'done' download icon for install, use default icon for updates and deletes.
        builder.setSmallIcon((resultCode == MapLoader.ResultCode.OPERATION_SUCCESSFUL && state.getDownloadActionType( ).get( ) == 0 )
                    ? android.R.drawable.stat_sys_download_done : R.drawable.ic_notification );
        builder.setColor( ContextCompat.getColor( this, R.color.colorNotification ) );
        builder.setAutoCancel(true);
        builder.setPriority( NotificationCompat.PRIORITY_DEFAULT);
        if ( resultCode != MapLoader.ResultCode.OPERATION_SUCCESSFUL )
            builder.setCategory( "err");

        // Intent that opens the installed maps screen.
        builder.setContentIntent( PendingIntent.getActivity( this, 0,
            InstalledMapsActivity_.builder( this ).get( ),
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE ) );

        return( builder.build( ) );
        }

    private Notification buildProgressNotification( int progress )
        {
        String title = "";
        String description = "";
        if ( state.getDownloadActionType( ).get( ) == 0 )
            {
            // The size is divided by 100 before scaling, so the done figure truncates.
            // downloadSize 250 at progress = 50 gives 2 * 50 * 1024 = 102400 against a total of 256000.
            // Sizes below 100 show 0 done, and before onInstallationSize arrives downloadSize is
            // 0.
            title = getString( R.string.ian_download_notification_install_progress, state.getDownloadName( ).get( ) );

                // Show progress as 'done / total' size
            description = FileSizeFormatter.formatSize( ( ( OfflineMapDownloadService.this.downloadSize / 100 ) * progress ) * 1024, false, false ) +
                    " / " + FileSizeFormatter.formatSize( ( OfflineMapDownloadService.this.downloadSize ) * 1024, false, false );
            }
        else if ( state.getDownloadActionType( ).get( ) == 1 )
            {
            title = getString( R.string.ian_download_notification_delete_progress, state.getDownloadName( ).get( ) );
            description = String.valueOf( progress ) + "%";
            }
        else if ( state.getDownloadActionType( ).get( ) == 2 )
            {
            title = getString( R.string.ian_download_notification_updated_progress );
            // If the size is known calculate and insert it as for install otherwise just use percent.
            if ( OfflineMapDownloadService.this.downloadSize > 0 )
                description = FileSizeFormatter.formatSize( ( ( OfflineMapDownloadService.this.downloadSize / 100 ) * progress ) * 1024, false, false ) +
                        " / " + FileSizeFormatter.formatSize( ( OfflineMapDownloadService.this.downloadSize ) * 1024, false, false );
            else
                description = String.valueOf( progress ) + "%";
            }

        // Build notification
        final androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder( this,
                    "com.evtevan.navigation.notification.channel.downloads.offlinemaps");
        builder.setContentTitle( title );
        builder.setContentText( description);
        builder.setShowWhen( false);
        builder.setOngoing( true);
        builder.setSmallIcon( android.R.drawable.stat_sys_download);
        builder.setColor( ContextCompat.getColor( this, R.color.colorNotification));
        // progress is treated as a percent out of 100.
        builder.setProgress( 100, progress, false);
        builder.setPriority( NotificationCompat.PRIORITY_DEFAULT);
        builder.setCategory( "progress");


        // Intent that opens the installed maps screen.
        builder.setContentIntent( PendingIntent.getActivity( this, 0,
            InstalledMapsActivity_.builder( this ).get( ),
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE ) );
        // Unless deleting, add a cancel action
        if ( state.getDownloadActionType( ).get( ) != 1 )
            {
            // Request code 1 differs from the content intent's 0. Extras don't count when
            // PendingIntents are matched, so with the same code FLAG_CANCEL_CURRENT would cancel
            // the content intent.
            PendingIntent cancelIntent = PendingIntent.getActivity( this, 1,
                    InstalledMapsActivity_.builder( this ).get( ).putExtra( "cancelDownloads", true ),
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE );
            final NotificationCompat.Action cancelAction =
                        new NotificationCompat.Action.Builder( R.drawable.ic_notification_clear,
                                getString( R.string.cancel ), cancelIntent ).build( );
            builder.addAction( cancelAction );
            }

        return( builder.build( ) );
        }

    /**
     * The -1, "", 0 and false values match the checks in onHandleIntent and the listener. With
     * package id -1, a later intent does nothing.
     */
    private void resetDownloadState( )
        {
            // Record the download state for consumption by UI elements
        state.getDownloadPackageId( ).put( -1 );
        state.getDownloadName( ).put( "" );
        state.getDownloadActionType( ).put( -1 );
        state.getActiveDownloadSize( ).put( 0L );
        state.getActiveDownloadProgress( ).put( 0 );
        state.getUserCancelledDownload( ).put( false );
        state.getBackgroundUpdate( ).put( false );
        }

    /**
     * Posted under the fixed ID 200, so repeated attempts replace a single notification.
     */
    private void showEngineNotification( )
        {
        Log.i( "OfflineMapService", "User needs to start engine to continue service" );

        // Build notification
        final androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder( this,
                    "com.evtevan.navigation.notification.channel.downloads.offlinemaps")
                .setContentTitle( getString( R.string.ian_download_notification_engine_title ) );
        builder.setContentText( getString( R.string.ian_download_notification_engine_message ) );
        builder.setShowWhen( true);
        builder.setWhen( System.currentTimeMillis( ) );
        builder.setOngoing( false);
        builder.setSmallIcon( R.drawable.ic_notification );
        builder.setColor( ContextCompat.getColor( this, R.color.colorNotification ) );
        builder.setAutoCancel(true);
        builder.setPriority( NotificationCompat.PRIORITY_DEFAULT);
        builder.setCategory( "err");

        // Intent that opens the installed maps screen.
        builder.setContentIntent( PendingIntent.getActivity( this, 0,
            InstalledMapsActivity_.builder( this ).get( ),
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE ) );

        // Send the notification.
        notificationManager.notify( 200, builder.build( ) );
        }


    /**
     * Runs from each completion callback. Setting done releases the wait loop in onHandleIntent.
     * Each run adds the listener again, so it is removed here to stop duplicate callbacks on the
     * next run.
     */
    void cleanup( )
        {
            // Get rid of listener and flag as not running yet
        if ( mapLoader != null )
            mapLoader.removeListener( listener );
        running = false;
        done = true;
        }

    @Override
    protected void onHandleIntent( Intent intent )
        {
        Log.i( "OfflineMapService", "OfflineMapService running? " + String.valueOf( running ) );
        // An intent delivered while this flag is set is dropped, not retried.
        if ( running )
            return;
        running = true;
        Log.i( "OfflineMapService", "OfflineMapService starting" );

            // Reset local data and stored state, don't want stale values.
        downloadSize = 0;
        state.getActiveDownloadSize( ).put( 0L );
        done = false;

        // -1 means no pending operation, and the intent is consumed without action. If the engine
        // isn't initialized, the stored state is left intact so a later intent can run the
        // operation.
        if ( state.getDownloadPackageId( ).get( ) != -1 )
            {
                // Has the here SDK been started yet?

            if ( MapEngine.isInitialized( ) )
                {
                    // This runs on the service's worker thread, so it can wait here
                    // until the listener reports that the operation has completed.
                mapLoader = MapLoader.getInstance( );

                // Register for events from the mapLoader
                mapLoader.addListener( listener );

                // Skip the realistic view data groups.
                mapLoader.deselectDataGroup( MapPackage.SelectableDataGroup.RealisticViews4x3 );
                // Both groups are deselected before any operation below is started.
                mapLoader.deselectDataGroup( MapPackage.SelectableDataGroup.RealisticViews5x3 );


                List<Integer> packages = new ArrayList<Integer>( );
                packages.add( state.getDownloadPackageId( ).get( ) );
                // Action types other than 0, 1 and 2 start no operation and leave the stored state
                // as it is.
                if ( state.getDownloadActionType( ).get( ) ==
                        0 )
                    {
                    mapLoader.installMapPackages( packages );

                    // Until the operation completes, sleep for a second and wait.
                    while ( done == false )
                        {
                        // An interrupt is only printed. The loop ends only once done is set.
                        try
                            { Thread.sleep( 1000 ); }
                        catch ( Exception e )
                            { e.printStackTrace( ); }
                        }
                    }
                else if ( state.getDownloadActionType( ).get( ) ==
                            1 )
                    {
                    mapLoader.uninstallMapPackages( packages );

                    // Until the operation completes, sleep for a second and wait.
                while ( done == false )
                    {
                    try
                        { Thread.sleep( 1000 ); }
                    catch ( Exception e )
                        { e.printStackTrace( ); }
                    }

                    }
                else if ( state.getDownloadActionType( ).get( ) ==
                            2 )
                    {
                    mapLoader.performMapDataUpdate( );

                    // Until the operation completes, sleep for a second and wait.
                    while ( done == false )
                        {
                        try
                            { Thread.sleep( 1000 ); }
                        catch ( Exception e )
                            { e.printStackTrace( ); }
                        }
                    }
                }
            else
                {
                    // The engine isn't started yet. Have the user start the engine to continue.
                showEngineNotification( );
                }
            }
        Log.i( "OfflineMapService", "OfflineMapService quitting" );
        // Cleared here as well because the no-engine and unknown-action paths never reach cleanup.
        running = false;
        }
    }
