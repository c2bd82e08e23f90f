/*
 * Reads and writes the app's navigation data in one SQLite database: favorites, history, session
 * logs, routes with waypoints and points of interest, tracks with trackpoints and moments, and
 * events. Every read goes through queryContentValues, which copies each cursor row into a
 * ContentValues that a fresh model object loads with setContent; writes go the other way through
 * each model's toContentValues. Most inserts drop the ID key so SQLite assigns a new row id, and
 * single-row lookups return null when nothing matches. Deleting a route, track or event also
 * deletes the rows that refer to it by RouteID, TrackID or ServerEventID.
 */
package com.evtevan.navigation.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evtevan.navigation.objects.Event;
import com.evtevan.navigation.objects.Favorite;
import com.evtevan.navigation.objects.FavoriteLocal;
import com.evtevan.navigation.objects.HistoryItem;
import com.evtevan.navigation.objects.Moment;
import com.evtevan.navigation.objects.PointOfInterest;
import com.evtevan.navigation.objects.Route;
import com.evtevan.navigation.objects.RouteLocal;
import com.evtevan.navigation.objects.SessionLog;
import com.evtevan.navigation.objects.Track;
import com.evtevan.navigation.objects.TrackLocal;
import com.evtevan.navigation.objects.Trackpoint;
import com.evtevan.navigation.objects.TrackpointServer;
import com.evtevan.navigation.objects.Waypoint;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class RouteDatabase {
    /**
     * Kept so the database it opened stays tied to this object.
     */
    NavigationDatabaseHelper helper;
    /**
     * The one writable connection that every query, insert, update and delete in this class uses.
     */
    SQLiteDatabase database;

    public RouteDatabase(Context context) {
        helper = new NavigationDatabaseHelper(context);
        // The schema check runs on every construction; it only alters the Waypoint table when the
        // column is absent, so repeating it is harmless.
        database = helper.getWritableDatabase();

        ensureSchema();
    }

    /**
     * Copies each row into its own ContentValues so the cursor can be closed before returning;
     * callers never see a Cursor. params bind in order to the ? placeholders and may be null when
     * the query has none. An empty result gives an empty list, never null.
     */
    private List<ContentValues> queryContentValues(String query, String[] params) {
        List<ContentValues> result = new ArrayList<>();
        Cursor cursor = database.rawQuery(query, params);

        while (cursor.moveToNext()) {
            ContentValues values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, values);

            result.add(values);
        }

        cursor.close();

        return result;
    }

    private void ensureSchema() {
        // Check if table has column isviapunt
        boolean missingIsViaPunt = true;
        List<ContentValues> tableColumns = queryContentValues("PRAGMA table_info(Waypoint);", null);

        for (ContentValues columnInfo : tableColumns) {
            String name = columnInfo.getAsString("name");

            // Compared in lower case because SQLite column names are case-insensitive, so
            // "isViaPunt" and "ISVIAPUNT" both count as present.
            if (name.toLowerCase().equals("isviapunt")) {
                missingIsViaPunt = false;
                break;
            }
        }

        if (missingIsViaPunt) {
            // DEFAULT(0) gives every existing waypoint row the value 0 for the new column.
            database.execSQL("ALTER TABLE Waypoint ADD  isViaPunt TINYINT DEFAULT(0)");
        }

        // Created here as well so databases made before this table existed gain it; IF NOT EXISTS
        // makes the call a no-op otherwise.
        database.execSQL(PointOfInterest.getCREATE_TABLE_IF_NOT_EXISTS());
    }

    /**
     * Looks up by the local row id; returns null when no row has that ID.
     */
    public FavoriteLocal getFavoriteById(int id) {
        List<ContentValues> favorites = queryContentValues("SELECT * FROM Favorite WHERE ID=?", new String[] {
            String.valueOf(id)
        });

        if (favorites.size() == 0)
            return null;

        FavoriteLocal favorite = new FavoriteLocal();
        favorite.setContent(favorites.get(0));

        return favorite;
    }

    /**
     * Looks up by the server-side id rather than the local one; if several rows share the
     * ServerID, only the first returned is used.
     */
    public FavoriteLocal getFavoriteByServerId(int id) {
        List<ContentValues> favorites = queryContentValues("SELECT * FROM Favorite WHERE ServerID=?", new String[] {
                String.valueOf(id)
        });

        if (favorites.size() == 0)
            return null;

        FavoriteLocal favorite = new FavoriteLocal();
        favorite.setContent(favorites.get(0));

        return favorite;
    }

    public List<FavoriteLocal> getAllFavorites() {
        List<FavoriteLocal> result = new ArrayList<>();
        List<ContentValues> favorites = queryContentValues("SELECT * FROM Favorite", null);

        for (ContentValues item : favorites) {
            FavoriteLocal favorite = new FavoriteLocal();
            favorite.setContent(item);

            result.add(favorite);
        }

        return result;
    }

    public List<HistoryItem> getHistory() {
        List<HistoryItem> result = new ArrayList<>();
        // Only the 25 most recently added entries are returned, newest first.
        List<ContentValues> items = queryContentValues("SELECT * FROM History ORDER BY Added DESC LIMIT 25", null);

        for (ContentValues item : items) {
            HistoryItem historyItem = new HistoryItem();
            historyItem.setContent(item);

            result.add(historyItem);
        }

        return result;
    }

    public SessionLog getLatestSessionLog() {
        // Every log is fetched sorted by StartedOn descending and only the first is kept, so the
        // result is the most recently started session.
        List<ContentValues> logs = queryContentValues("SELECT * FROM SessionLogs ORDER BY StartedOn DESC", null);

        if (logs.size() == 0)
            return null;

        SessionLog log = new SessionLog();
        log.setContent(logs.get(0));

        return log;
    }

    public Trackpoint getLatestTrackpoint(int trackId) {
        // The trackpoint with the largest ID for this track, i.e. the one inserted last, is taken
        // as the latest.
        List<ContentValues> trackpoints = queryContentValues("SELECT * FROM Trackpoint WHERE TrackID=? ORDER BY ID DESC", new String[] {
                String.valueOf(trackId)
        });

        if (trackpoints.size() == 0)
            return null;

        Trackpoint point = new Trackpoint();
        point.setContent(trackpoints.get(0));

        return point;
    }

    public Moment getMomentById(int id) {
        List<ContentValues> moments = queryContentValues("SELECT * FROM Moment WHERE ID=?", new String[] {
            String.valueOf(id)
        });

        if (moments.size() == 0)
            return null;

        Moment moment = new Moment();
        moment.setContent(moments.get(0));

        return moment;
    }

    public List<Moment> getMomentsByTrackId(int trackId) {
        List<Moment> result = new ArrayList<>();
        List<ContentValues> moments = queryContentValues("SELECT * FROM Moment WHERE TrackID=?", new String[] {
                String.valueOf(trackId)
        });

        for (ContentValues item : moments) {
            Moment moment = new Moment();
            moment.setContent(item);

            result.add(moment);
        }

        return result;
    }

    /**
     * The numeric columns are unboxed to primitives, so a NULL in Rid, Latitude, Longitude or
     * RouteID throws a NullPointerException.
     */
    public List<PointOfInterest> getPointsOfInterestByRouteId(int routeId) {
        List<PointOfInterest> result = new ArrayList<>();
        List<ContentValues> pointsOfInterestRaw = queryContentValues("SELECT * FROM PointOfInterest WHERE RouteID=?", new String[] {
                String.valueOf(routeId)
        });

        // Fields are read one by one and passed to the PointOfInterest constructor instead of
        // going through setContent as the other readers do.
        for(ContentValues row : pointsOfInterestRaw)
        {
            int id = row.getAsInteger("Rid");
            double lat = row.getAsDouble("Latitude");
            double lon = row.getAsDouble("Longitude");
            String name = row.getAsString("Name");
            int poiRouteId = row.getAsInteger("RouteID");
            String type = row.getAsString("Type");
            PointOfInterest pointOfInterest = new PointOfInterest(id, name, poiRouteId, lat, lon, type);

            result.add(pointOfInterest);
        }

        return result;
    }

    public RouteLocal getRouteById(int id) {
        List<ContentValues> rawRoutes = queryContentValues("SELECT * FROM Route WHERE ID=?", new String[] {
            String.valueOf(id)
        });

        if (rawRoutes.size() == 0)
            return null;

        RouteLocal route = new RouteLocal();
        route.setContent(rawRoutes.get(0));

        return route;
    }

    public RouteLocal getRouteByServerId(int id) {
        // Same shape as getRouteById, but matched on ServerID, so it finds the local copy of a
        // route known by its server id.
        List<ContentValues> rawRoutes = queryContentValues("SELECT * FROM Route WHERE ServerID=?", new String[] {
                String.valueOf(id)
        });

        if (rawRoutes.size() == 0)
            return null;

        RouteLocal route = new RouteLocal();
        route.setContent(rawRoutes.get(0));

        return route;
    }

    public List<RouteLocal> getLocalRoutes() {
        List<RouteLocal> result = new ArrayList<RouteLocal>();
        // Routes with no server group or event id are local routes
        List<ContentValues> rawRoutes = queryContentValues("SELECT * FROM Route WHERE ServerGroupID IS NULL AND ServerEventID IS NULL ORDER BY Last_Updated DESC", null);

        for (ContentValues route : rawRoutes) {
            RouteLocal localRoute = new RouteLocal();
            localRoute.setContent(route);

            result.add(localRoute);
        }

        return result;
    }

    public List<SessionLog> getAllSessionLogs() {
        List<SessionLog> result = new ArrayList<>();
        List<ContentValues> logs = queryContentValues("SELECT * FROM SessionLogs", null);

        for(ContentValues log : logs) {
            SessionLog localLog = new SessionLog();
            localLog.setContent(log);

            result.add(localLog);
        }

        return result;
    }

    public TrackLocal getTrackById(int id) {
        List<ContentValues> rawTracks = queryContentValues("SELECT * FROM Track WHERE ID=?", new String[] {
                String.valueOf(id)
        });

        // Unlike the other single-row lookups, a miss here is logged before null is returned.
        if (rawTracks.size() == 0)
        {
            Log.i("DATABASE", "getTrack returned null for id = " + id);
            return null;
        }

        TrackLocal track = new TrackLocal();
        track.setContent(rawTracks.get(0));

        return track;
    }

    public TrackLocal getTrackByServerId(int id) {
        List<ContentValues> rawTracks = queryContentValues("SELECT * FROM Track WHERE ServerID=?", new String[] {
                String.valueOf(id)
        });

        if (rawTracks.size() == 0)
            return null;

        TrackLocal track = new TrackLocal();
        track.setContent(rawTracks.get(0));

        return track;
    }

    public List<Trackpoint> getTrackpointsByTrackId(int trackId) {
        List<Trackpoint> result = new ArrayList<>();
        // No ORDER BY, so the trackpoints come back in whatever order SQLite yields them.
        List<ContentValues> trackpoints = queryContentValues("SELECT * FROM Trackpoint WHERE TrackID=?", new String[] {
                String.valueOf(trackId)
        });

        for (ContentValues item : trackpoints) {
            Trackpoint trackpoint = new Trackpoint();
            trackpoint.setContent(item);

            result.add(trackpoint);
        }

        return result;
    }

    public List<Trackpoint> getTrackpointsForTrack(TrackLocal track) {
        List<Trackpoint> result = new ArrayList<>();
        // Same query as getTrackpointsByTrackId, with the id taken from the track's local ID.
        List<ContentValues> trackpoints = queryContentValues("SELECT * FROM Trackpoint WHERE TrackID=?", new String[] {
                String.valueOf(track.getLocalID())
        });

        for (ContentValues item : trackpoints) {
            Trackpoint trackpoint = new Trackpoint();
            trackpoint.setContent(item);

            result.add(trackpoint);
        }

        return result;
    }

    public List<TrackLocal> getAllTracks() {
        // Newest first, judged by the highest local ID.
        List<ContentValues> rawTracks = queryContentValues("SELECT * FROM Track  ORDER BY ID DESC", null);
        List<TrackLocal> result = new ArrayList<>();

        for (ContentValues track : rawTracks) {
            TrackLocal localTrack = new TrackLocal();
            localTrack.setContent(track);

            result.add(localTrack);
        }

        return result;
    }

    public List<Moment> getUnuploadedMoments() {
        List<Moment> result = new ArrayList<>();
        // Moments with Uploaded equal to 0; rows with any other value, including NULL, are left
        // out.
        List<ContentValues> rawMoments = queryContentValues("SELECT * FROM Moment WHERE Uploaded = 0", null);

        for (ContentValues item : rawMoments) {
            Moment moment = new Moment();
            moment.setContent(item);

            result.add(moment);
        }

        return result;
    }

    public List<SessionLog> getUnuploadedSessionLogs() {
        List<SessionLog> result = new ArrayList<>();
        List<ContentValues> rawSessions = queryContentValues("SELECT * FROM SessionLogs WHERE Uploaded = 0", null);

        for (ContentValues session : rawSessions) {
            SessionLog sessionLog = new SessionLog();
            sessionLog.setContent(session);

            result.add(sessionLog);
        }

        return result;
    }

    public List<TrackLocal> getUnsyncedTracks() {
        List<TrackLocal> tracks = new ArrayList<>();
        // Tracks whose ServerID is exactly 0; a NULL ServerID would not match.
        List<ContentValues> rawTracks = queryContentValues("SELECT * FROM Track WHERE ServerID = 0", null);

        for(ContentValues trackRaw : rawTracks) {
            TrackLocal track = new TrackLocal();
            track.setContent(trackRaw);

            tracks.add(track);
        }

        return tracks;
    }

    public List<Waypoint> getWaypointsByRouteId(int routeId) {
        List<Waypoint> result = new ArrayList<>();
        // Ordered by WPOrder so callers receive the waypoints in route sequence.
        List<ContentValues> waypoints = queryContentValues("SELECT * FROM Waypoint WHERE RouteID=? ORDER BY WPOrder", new String[] {
            String.valueOf(routeId)
        });

        for (ContentValues item : waypoints) {
            Waypoint waypoint = new Waypoint();
            waypoint.setContent(item);

            result.add(waypoint);
        }

        return result;
    }

    /**
     * Inserts or updates keyed on ServerID and returns the local ID either way. Example: if a row
     * with ServerID 42 exists, its columns are overwritten and its local ID is read back;
     * otherwise a new row is inserted and its new row id returned.
     */
    public int saveFavorite(Favorite favorite)
    {
        final boolean exists = DatabaseUtils.queryNumEntries(database, "Favorite", "ServerID=?", new String[] {
            String.valueOf(favorite.getServerID())
        }) > 0;

        if (exists)
            return updateFavoriteByServerId(favorite);

        return addFavorite(favorite);
    }

    public List<HistoryItem> searchHistory(String query) {
        // Wrapping the query in % makes it a substring match: "park" becomes "%park%" and matches
        // "Central Park". A % or _ inside the query itself also acts as a wildcard.
        String likePattern = "%" + query + "%";
        List<HistoryItem> items = new ArrayList<>();
        // The closing parenthesis separates the condition from ORDER BY, so the concatenated
        // string needs no extra space; at most 25 matches, newest first.
        List<ContentValues> rawItems = queryContentValues("SELECT * FROM History WHERE (Line1 LIKE ? OR Line2 LIKE ?)" +
                "ORDER BY Added DESC LIMIT 25", new String[] {likePattern, likePattern});

        for (ContentValues item : rawItems) {
            HistoryItem historyItem = new HistoryItem();
            historyItem.setContent(item);

            items.add(historyItem);
        }

        return items;
    }

    /**
     * Matches on ServerID, not the local ID, and the number of rows changed is not checked.
     */
    public void updateEvent(Event eventItem) {
        database.update("Event", eventItem.toContentValues(), "ServerID=?", new String[] {
            String.valueOf(eventItem.getServerID())
        });
    }

    public int addEvent(Event eventItem) {
        ContentValues values = eventItem.toContentValues();
        // Dropping ID lets SQLite assign the row id; insert returns -1 on failure, which is turned
        // into an exception here.
        values.remove("ID");

        int insertId = (int)database.insert("Event", null, values);

        if (insertId == -1)
            throw new RuntimeException("addEvent failed.");

        return insertId;
    }

    /**
     * Matches on the local ID, whereas updateFavoriteByServerId matches on ServerID.
     */
    public void updateFavorite(FavoriteLocal favoriteItem) {
        database.update("Favorite", favoriteItem.toContentValues(), "ID=?", new String[] {
            String.valueOf(favoriteItem.getID())
        });
    }

    public int addFavorite(Favorite favoriteItem) {
        ContentValues values = favoriteItem.toContentValues();
        values.remove("ID");

        int insertId = (int)database.insert("Favorite", null, values);

        if (insertId == -1)
            throw new RuntimeException("addFavorite failed.");

        return insertId;
    }

    public int updateFavoriteByServerId(Favorite favoriteItem) {
        // The return value is the number of rows changed; zero means no favorite had this
        // ServerID.
        int updateId = database.update("Favorite", favoriteItem.toContentValues(), "ServerID=?", new String[] {
                String.valueOf(favoriteItem.getServerID())
        });

        if (updateId <= 0)
            throw new RuntimeException("updateFavoriteByServerID failed.");

        // Return local id
        return getFavoriteByServerId(favoriteItem.getServerID()).getID();
    }

    public int addMoment(Moment moment) {
        ContentValues values = moment.toContentValues();
        values.remove("ID");

        int insertId = (int)database.insert("Moment", null, values);

        if (insertId == -1)
            throw new RuntimeException("addMoment failed.");

        return insertId;
    }

    public void updateHistoryItem(HistoryItem item) {
        database.update("History", item.toContentValues(), "ID=?", new String[] {
            item.getID()
        });
    }

    /**
     * Reports failure as false instead of throwing like addEvent and addFavorite; the id key is
     * removed by the name PointOfInterest defines for it.
     */
    public boolean addPointOfInterest(PointOfInterest pointOfInterestItem) {
        ContentValues points = pointOfInterestItem.toContentValue();
        points.remove(PointOfInterest.getPARAM_ID());

        long insertId = database.insert(PointOfInterest.getTABLE_NAME(), null, points);

        if (insertId == -1)
            return false;

        return true;
    }

    /**
     * insertOrThrow raises an SQLException on failure, so no -1 check is needed; the new row id is
     * returned as a long.
     */
    public long addRoute(Route route) {
        ContentValues values = route.toContentValues();
        values.remove("ID");

        return database.insertOrThrow("Route", null, values);
    }

    public void updateMoment(Moment moment) {
        database.update("Moment", moment.toContentValues(), "ID=?", new String[] {
            String.valueOf(moment.getID())
        });
    }

    public long addSessionLog(SessionLog log) {
        ContentValues values = log.toContentValues();
        values.remove("ID");

        return database.insertOrThrow("SessionLogs", null, values);
    }

    public void updateRoute(Route route) {
        database.update("Route", route.toContentValues(), "ID=?", new String[] {
            String.valueOf(route.getID())
        });
    }

    public long addHistoryItem(HistoryItem item) {
        ContentValues contentValues = item.toContentValues();
        return database.insertOrThrow("History", null, contentValues);
    }

    /**
     * ID is removed so the matched row keeps its own local ID instead of taking the id carried by
     * the incoming route.
     */
    public void updateRouteByServerId(Route route) {
        ContentValues contentValues = route.toContentValues();
        contentValues.remove("ID");

        database.update("Route", contentValues, "ServerID=?", new String[] {
                String.valueOf(route.getServerID())
        });
    }

    /**
     * The row id from insertOrThrow is narrowed to int for callers.
     */
    public int addTrack(Track track) {
        ContentValues values = track.toContentValues();
        values.remove("ID");

        return (int)database.insertOrThrow("Track", null, values);
    }

    public void updateSessionLog(SessionLog log) {
        database.update("SessionLogs", log.toContentValues(), "ID=?", new String[] {
                String.valueOf(log.getID())
        });
    }

    public void addTrackpoint(Trackpoint trackpoint) {
        // The trackpoint's values are inserted unchanged, ID included.
        database.insertOrThrow("Trackpoint", null, trackpoint.toContentValues());
    }

    public void updateTrack(Track track) {
        Log.i("Track update", "" +track.toContentValues());

        database.update("Track", track.toContentValues(), "ID=?", new String[] {
                String.valueOf(track.getLocalID())
        });
    }

    /**
     * All trackpoints go in as one transaction: setTransactionSuccessful is reached only if every
     * insert succeeds, and endTransaction in finally commits in that case or rolls everything back
     * otherwise. Any exception makes the method return false with none of the points stored.
     */
    public boolean addTrackpoints(List<TrackpointServer> prepared, int trackId) {
        try {
            database.beginTransaction();

            for(TrackpointServer serverPoint : prepared)
            {
                Log.i("DATABASE", "Added trackpoint to " + trackId);
                Trackpoint trackpoint = serverPoint.toTrackpoint();
                // Each point is re-pointed at the given local track id before insertion, whatever
                // track the server version referred to.
                trackpoint.setTrackID(trackId);
                addTrackpoint(trackpoint);
            }

            database.setTransactionSuccessful();
        }
        catch (Exception ex)
        {
            return false;
        }
        finally {
            database.endTransaction();
        }

        return true;
    }

    public void addWaypoint(Waypoint waypoint) {
        ContentValues values = waypoint.toContentValues();
        values.remove("ID");

        database.insert("Waypoint", null, values);
    }

    /**
     * Returns -1 when no route has routeId; otherwise the row id of the new route. Only the route
     * row and its waypoints are copied; PointOfInterest rows of the source are not.
     */
    public long copyRouteToLocal(int routeId, String newRouteName, int privacy) {
        Route route = getRouteById(routeId);

        if (route == null)
            return -1;

        RouteLocal newRoute = new RouteLocal();
        newRoute.setName(newRouteName); // Changed name
        newRoute.setDescription(route.getDescription()); // Copy all other data
        newRoute.setModeEnum(route.getModeEnum());
        newRoute.setPrivacy(privacy);
        newRoute.setDistance(route.getDistance());
        newRoute.setDuration(route.getDuration());
        newRoute.setPrefs(route.getPrefs());
        // Times are stored in whole seconds, so 5,500 ms becomes 5 s.
        newRoute.setLastUpdated(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
        newRoute.setCreatedOn(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
        newRoute.setDownloaded(true);
        newRoute.setHasLocalChanges(true);

        ContentValues values = newRoute.toContentValues();
        values.remove("ID");

        // The route row is inserted before and outside the waypoint transaction, so its id is
        // known when the waypoints are re-pointed below.
        final long insertId = database.insertOrThrow("Route", null, values);
        List<Waypoint> waypoints = getWaypointsByRouteId(route.getID());
        List<Waypoint> newWaypoints = new ArrayList<>();

        // The loaded waypoints are in-memory objects, so changing their RouteID leaves the source
        // rows untouched; addWaypoint drops their IDs so each gets a fresh row.
        for (Waypoint waypoint : waypoints) {
            waypoint.setRouteID((int)insertId); // Set new route id
            newWaypoints.add(waypoint);
        }

        try {
            database.beginTransaction();

            for (Waypoint newWaypoint : newWaypoints)
                addWaypoint(newWaypoint);

            database.setTransactionSuccessful();
        }
        catch (Exception ex) {
        }
        finally {
            database.endTransaction();
        }

        return insertId;
    }

    public void deleteEvent(Event event) {
        // An event without a server id cannot be matched by the ServerID deletes below, so nothing
        // is removed.
        if (event.getServerID() == null)
            return;

        // Delete all routes of the event
        List<RouteLocal> routes = getRoutesByEventId(event.getServerID());

        // deleteRouteById also removes each route's waypoints and points of interest.
        for (RouteLocal route : routes)
            deleteRouteById(route.getID());

        // Execute the deleting
        String selection = "ServerID=?";
        database.delete("Event", selection, new String[] {
                String.valueOf(event.getServerID())
        });
    }

    public void deleteFavorite(Favorite favorite) {
        // Matches on ServerID, so every local row sharing that server id is removed.
        String selection = "ServerID=?";
        database.delete("Favorite", selection, new String[] {
            String.valueOf(favorite.getServerID())
        });
    }

    public void deleteHistoryItem(HistoryItem item) {
        String selection = "ID=?";
        database.delete("History", selection, new String[] {
                String.valueOf(item.getID())
        });
    }

    public void deleteMoment(int id) {
        String selection = "ID=?";
        database.delete("Moment", selection, new String[] {
                String.valueOf(id)
        });
    }

    public void deleteMomentsByTrackId(int id) {
        String selection = "TrackID=?";
        database.delete("Moment", selection, new String[] {
                String.valueOf(id)
        });
    }

    public void deletePointsOfInterestByRouteId(int id) {
        String selection = "RouteID=?";
        database.delete(PointOfInterest.getTABLE_NAME(), selection, new String[] {
                String.valueOf(id)
        });
    }

    /**
     * Removes the route row, then its waypoints, then its points of interest, as three separate
     * statements with no enclosing transaction.
     */
    public void deleteRouteById(int id) {
        String selection = "ID=?";
        database.delete("Route", selection, new String[] {
                String.valueOf(id)
        });

        // Delete waypoints
        selection = "RouteID=?";
        database.delete("Waypoint", selection, new String[] {
                String.valueOf(id)
        });

        selection = "RouteID=?";
        database.delete(PointOfInterest.getTABLE_NAME(), selection, new String[] {
                String.valueOf(id)
        });
    }

    public void deleteRoute(Route route) {
        deleteRouteById(route.getID());
    }

    public void deleteSessionLog(SessionLog log) {
        String selection = "ID=?";
        database.delete("SessionLogs", selection, new String[] {
                String.valueOf(log.getID())
        });
    }

    /**
     * Removes the track row, its trackpoints and its moments, all matched by the track's local ID.
     */
    public void deleteTrack(TrackLocal track) {
        String selection = "ID=?";
        database.delete("Track", selection, new String[] {
                String.valueOf(track.getLocalID())
        });

        // Delete trackpoints and moments
        selection = "TrackID=?";
        database.delete("Trackpoint", selection, new String[] {
                String.valueOf(track.getLocalID())
        });
        deleteMomentsByTrackId(track.getLocalID());
    }

    public void deleteWaypointsByRouteId(int routeId) {
        String selection = "RouteID=?";
        database.delete("Waypoint", selection, new String[] {
                String.valueOf(routeId)
        });
    }

    public Event getEventByServerId(int eventId) {
        List<ContentValues> rawEvents = queryContentValues("SELECT * FROM Event WHERE ServerID=?", new String[] {
                String.valueOf(eventId)
        });

        if (rawEvents.size() == 0)
            return null;

        Event event = new Event();
        event.setContent(rawEvents.get(0));

        return event;
    }

    public List<RouteLocal> getRoutesByEventId(int eventId) {
        List<RouteLocal> result = new ArrayList<>();
        // Routes belonging to an event are found through ServerEventID, most recently updated
        // first.
        List<ContentValues> rawRoutes = queryContentValues("SELECT * FROM Route WHERE ServerEventID=? ORDER BY Last_Updated DESC", new String[] {
                String.valueOf(eventId)
        });

        for (ContentValues route : rawRoutes) {
            RouteLocal localRoute = new RouteLocal();
            localRoute.setContent(route);

            result.add(localRoute);
        }

        return result;
    }

    public List<Event> getAllEvents() {
        List<Event> result = new ArrayList<>();
        List<ContentValues> rawEvents = queryContentValues("SELECT * FROM Event", null);

        for (ContentValues raw : rawEvents) {
            Event event = new Event();
            event.setContent(raw);

            result.add(event);
        }

        return result;
    }
}
