/*
 * Defines and migrates the local SQLite schema for routes, waypoints, tracks and their points,
 * moments, favorites, session logs, search history, events and points of interest. Android's
 * SQLiteOpenHelper calls onCreate when the EVTEVAN database has version 0, as a new file does. It
 * calls onUpgrade when the stored version is below the one given to the constructor. onCreate
 * builds every table and then its indexes. onUpgrade picks one branch by the exact pair of old and
 * new versions, and any pair it does not list drops every table and calls onCreate. The same
 * CREATE TABLE text is repeated in both methods, so a column change must be made in each copy to
 * keep fresh and upgraded databases alike.
 */
package com.evtevan.navigation.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evtevan.navigation.objects.PointOfInterest;
import com.evtevan.navigation.objects.WaypointColor;

/**
 * The class has no public modifier, so only code in this package can use it. Callers open the
 * database through the inherited getWritableDatabase or getReadableDatabase, and on that first
 * open onCreate or onUpgrade runs inside a transaction, so a failing statement rolls back and the
 * stored version stays unchanged.
 */
class NavigationDatabaseHelper extends SQLiteOpenHelper {

	public NavigationDatabaseHelper(Context context) {
		// The null cursor factory selects the default cursor. The 58 here becomes newVersion in
		// every onUpgrade call the framework makes, so raising it needs a matching onUpgrade
		// branch, or older databases reach the rebuild branch and lose their rows.
		super(context, "EVTEVAN", null, 58);
	}


	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLite reads sizes such as VARCHAR(255) or VARCHAR(25555) only as text affinity and
		// neither truncates nor rejects longer values, and TINYINT gets integer affinity. Each ID
		// INTEGER PRIMARY KEY aliases the rowid, so an insert without an ID gets the next free
		// number.
		db.execSQL("CREATE TABLE Route (ID INTEGER PRIMARY KEY, ServerID INTEGER, ServerGroupID INTEGER, " +
				"ServerEventID INTEGER, Name VARCHAR(255), Description TEXT, Last_Updated VARCHAR(255), Downloaded TINYINT, Mode INTEGER, Privacy INTEGER, " +
				"Distance TEXT, Duration TEXT, ConnectorKey VARCHAR(255), Polyline VARCHAR(25555), AvoidHighways TINYINT, AvoidTollroads TINYINT, " +
				"AvoidFerries TINYINT, AvoidTunnels TINYINT, AvoidDirtRoads TINYINT, HasLocalChanges TINYINT, CreatedOn VARCHAR(255))");
		db.execSQL("CREATE TABLE Waypoint (ID INTEGER PRIMARY KEY, Longitude TEXT, Latitude TEXT, " +
				"Name VARCHAR(255), RouteID INTEGER, WPOrder INTEGER, Color VARCHAR(20), Note VARCHAR(512), isViaPunt TINYINT)");
		db.execSQL("CREATE TABLE Trackpoint (ID INTEGER PRIMARY KEY, TrackID INTEGER, Start BOOLEAN, Longitude TEXT, " +
				"Latitude TEXT, Altitude TEXT, Speed DECIMAL, Name VARCHAR(255), Created INTEGER)");
		// Paused defaults to 1, so a track inserted without that column is stored with Paused = 1.
		db.execSQL("CREATE TABLE Track (ID INTEGER PRIMARY KEY, ServerID INTEGER, ServerRouteID INTEGER, Name VARCHAR(255), " +
				"CreatedOn VARCHAR(255), LastUpdated VARCHAR(255), RouteID INTEGER, Privacy INTEGER, Downloaded TINYINT, Uploaded TINYINT, " +
				"Completed TINYINT, Recommended TINYINT, Paused TINYINT DEFAULT 1, Mode INTEGER)");
		db.execSQL("CREATE TABLE Moment (ID INTEGER PRIMARY KEY, TrackID INTEGER, Name VARCHAR(255), Uploaded TINYINT, " +
				"File VARCHAR(1000), createdOn INTEGER, Longitude DECIMAL, Latitude DECIMAL, Description VARCHAR(1000))");
		db.execSQL("CREATE TABLE Favorite (ID INTEGER PRIMARY KEY, ServerID INTEGER, Name VARCHAR(255), Longitude DECIMAL, " +
				"Latitude DECIMAL, Created_on VARCHAR(255), Last_updated VARCHAR(255), Status INTEGER)");
		db.execSQL("CREATE TABLE SessionLogs (ID INTEGER PRIMARY KEY, StartedOn VARCHAR(255), RouteID INTEGER, Uploaded TINYINT, Filename VARCHAR(1024), Mode TINYINT)");
		// History is keyed by a text ID the caller supplies rather than by the rowid, so an insert
		// with an ID already present breaks the primary key and is rejected unless a conflict
		// strategy such as replace is used.
		db.execSQL("CREATE TABLE History (ID VARCHAR(40) PRIMARY KEY, Line1 TEXT, Line2 TEXT, Latitude TEXT, Longitude TEXT, Added INTEGER)");
		db.execSQL("CREATE TABLE Event (ID INTEGER PRIMARY KEY, ServerID INTEGER, Name VARCHAR(255), Bio TEXT, Privacy TINYINT, " +
				"StartDate VARCHAR(255), EndDate VARCHAR(255), Image VARCHAR(255), " +
				"LocationName VARCHAR(255), LocationLongitude TEXT, LocationLatitude TEXT, AutoAddTracks TINYINT)");


		// Indexes come after the tables because CREATE INDEX needs its table to exist. They cover
		// lookups of routes by group, event and update time, and of waypoints and trackpoints by
		// their parent ID.
		db.execSQL("CREATE INDEX Route_GroupIDs ON Route (ServerGroupID);");
		db.execSQL("CREATE INDEX Route_EventIDs ON Route (ServerEventID);");
		db.execSQL("CREATE INDEX Route_LastUpdated ON Route (Last_Updated);");
		db.execSQL("CREATE INDEX Waypoint_RouteID ON Waypoint (RouteID);");
		db.execSQL("CREATE INDEX Trackpoint_TrackID ON Trackpoint (TrackID);");

		// Runs the CREATE statement that PointOfInterest supplies, so that table's columns are
		// defined in that class rather than here.
		db.execSQL(PointOfInterest.getCREATE_TABLE());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// SQLiteOpenHelper already calls this only when the stored version is lower, so the guard
		// matters only for a direct call, which then does nothing.
		if (newVersion > oldVersion){
			// Each branch matches one exact old/new pair rather than stepping through versions in
			// turn. With 58 passed from the constructor, only oldVersion 57 reaches a listed
			// branch: an install at 56 gives the pair (56, 58), which matches none of the checks
			// below and ends in the full rebuild.
			if (oldVersion==57 && newVersion==58){
				// No schema changes between these versions
			}
			else if (oldVersion == 56 && newVersion == 57) {
				// ADD COLUMN leaves AutoAddTracks NULL in every existing event row, so the next
				// statement sets those rows to 0.
				db.execSQL("ALTER TABLE Event ADD COLUMN AutoAddTracks TINYINT");
				db.execSQL("UPDATE Event SET AutoAddTracks = 0;");
			} else if (oldVersion == 55 && (newVersion == 56 || newVersion == 57)) {
				// This has no IF NOT EXISTS, so the branch expects a database without an Event
				// table; if one exists, execSQL throws and the upgrade rolls back.
				db.execSQL("CREATE TABLE Event (ID INTEGER PRIMARY KEY, ServerID INTEGER, Name VARCHAR(255), Bio TEXT, Privacy TINYINT, " +
						"StartDate VARCHAR(255), EndDate VARCHAR(255), Image VARCHAR(255), " +
						"LocationName VARCHAR(255), LocationLongitude TEXT, LocationLatitude TEXT, AutoAddTracks TINYINT)");
				// Route and Waypoint are dropped and rebuilt rather than altered, so every stored
				// route and waypoint is discarded. Dropping a table also drops its indexes, which
				// is why the index statements below are run again.
				db.execSQL("DROP TABLE IF EXISTS Route");
				db.execSQL("DROP TABLE IF EXISTS Waypoint");
				db.execSQL("CREATE TABLE Route (ID INTEGER PRIMARY KEY, ServerID INTEGER, ServerGroupID INTEGER, " +
						"ServerEventID INTEGER, Name VARCHAR(255), Description TEXT, Last_Updated VARCHAR(255), Downloaded TINYINT, Mode INTEGER, Privacy INTEGER, " +
						"Distance TEXT, Duration TEXT, ConnectorKey VARCHAR(255), Polyline VARCHAR(25555), AvoidHighways TINYINT, AvoidTollroads TINYINT, " +
						"AvoidFerries TINYINT, AvoidTunnels TINYINT, AvoidDirtRoads TINYINT, HasLocalChanges TINYINT, CreatedOn VARCHAR(255))");
				db.execSQL("CREATE TABLE Waypoint (ID INTEGER PRIMARY KEY, Longitude TEXT, Latitude TEXT, " +
						"Name VARCHAR(255), RouteID INTEGER, WPOrder INTEGER, Color VARCHAR(20), Note VARCHAR(512), isViaPunt TINYINT)");
				db.execSQL("CREATE INDEX Route_GroupIDs ON Route (ServerGroupID);");
				db.execSQL("CREATE INDEX Route_EventIDs ON Route (ServerEventID);");
				db.execSQL("CREATE INDEX Route_LastUpdated ON Route (Last_Updated);");
				db.execSQL("CREATE INDEX Waypoint_RouteID ON Waypoint (RouteID);");
				db.execSQL("CREATE INDEX Trackpoint_TrackID ON Trackpoint (TrackID);");
			} else if (oldVersion == 54 && newVersion == 55){
				// Track and Trackpoint are replaced outright, discarding recorded tracks and their
				// points, so Track gets the current columns, including Paused with its default of
				// 1.
				db.execSQL("DROP TABLE IF EXISTS Track");
				db.execSQL("DROP TABLE IF EXISTS Trackpoint");
				db.execSQL("CREATE TABLE Track (ID INTEGER PRIMARY KEY, ServerID INTEGER, ServerRouteID INTEGER, Name VARCHAR(255), " +
						"CreatedOn VARCHAR(255), LastUpdated VARCHAR(255), RouteID INTEGER, Privacy INTEGER, Downloaded TINYINT, Uploaded TINYINT, " +
						"Completed TINYINT, Recommended TINYINT, Paused TINYINT DEFAULT 1, Mode INTEGER)");
				db.execSQL("CREATE TABLE Trackpoint (ID INTEGER PRIMARY KEY, TrackID INTEGER, Start BOOLEAN, Longitude TEXT, " +
						"Latitude TEXT, Altitude TEXT, Speed DECIMAL, Name VARCHAR(255), Created INTEGER)");
			} else if (oldVersion == 53 && newVersion == 55){
				// This pair applies the 53 to 54 Color change and the 54 to 55 track rebuild in
				// one step, because no branch hands on to another.
				db.execSQL("ALTER TABLE Waypoint ADD COLUMN Color VARCHAR(20)");
				// Existing waypoints get the enum constant's name, the text BLUE, since ADD COLUMN
				// would otherwise leave Color NULL.
				db.execSQL("UPDATE Waypoint SET Color = '"+WaypointColor.BLUE.name()+"';");
				db.execSQL("DROP TABLE IF EXISTS Track");
				db.execSQL("DROP TABLE IF EXISTS Trackpoint");
				db.execSQL("CREATE TABLE Track (ID INTEGER PRIMARY KEY, ServerID INTEGER, ServerRouteID INTEGER, Name VARCHAR(255), " +
						"CreatedOn VARCHAR(255), LastUpdated VARCHAR(255), RouteID INTEGER, Privacy INTEGER, Downloaded TINYINT, Uploaded TINYINT, " +
						"Completed TINYINT, Recommended TINYINT, Paused TINYINT DEFAULT 1, Mode INTEGER)");
				db.execSQL("CREATE TABLE Trackpoint (ID INTEGER PRIMARY KEY, TrackID INTEGER, Start BOOLEAN, Longitude TEXT, " +
						"Latitude TEXT, Altitude TEXT, Speed DECIMAL, Name VARCHAR(255), Created INTEGER)");
			} else if (oldVersion == 53 && newVersion == 54){
				// Applies the same Color backfill as the 53 to 55 branch but leaves tracks
				// untouched.
				db.execSQL("ALTER TABLE Waypoint ADD COLUMN Color VARCHAR(20)");
				db.execSQL("UPDATE Waypoint SET Color = '"+WaypointColor.BLUE.name()+"';");
			} else if (oldVersion == 52 && (newVersion == 53 || newVersion == 54)) {
				// Dropping Route and Waypoint discards their rows. The new Waypoint table already
				// has Color, so no backfill is needed here.
				db.execSQL("DROP TABLE IF EXISTS Route");
				db.execSQL("DROP TABLE IF EXISTS Waypoint");
				db.execSQL("CREATE TABLE Route (ID INTEGER PRIMARY KEY, ServerID INTEGER, ServerGroupID INTEGER, " +
						"ServerEventID INTEGER, Name VARCHAR(255), Description TEXT, Last_Updated VARCHAR(255), Downloaded TINYINT, Mode INTEGER, Privacy INTEGER, " +
						"Distance TEXT, Duration TEXT, ConnectorKey VARCHAR(255), Polyline VARCHAR(25555), AvoidHighways TINYINT, AvoidTollroads TINYINT, " +
						"AvoidFerries TINYINT, AvoidTunnels TINYINT, AvoidDirtRoads TINYINT, HasLocalChanges TINYINT, CreatedOn VARCHAR(255))");
				db.execSQL("CREATE TABLE Waypoint (ID INTEGER PRIMARY KEY, Longitude TEXT, Latitude TEXT, " +
						"Name VARCHAR(255), RouteID INTEGER, WPOrder INTEGER, Color VARCHAR(20), Note VARCHAR(512), isViaPunt TINYINT)");
			} else if (oldVersion == 51 && newVersion == 53) {
				// Covers two steps at once: the Route and Waypoint rebuild from 52 to 53, plus the
				// History table added from 51 to 52.
				db.execSQL("DROP TABLE IF EXISTS Route");
				db.execSQL("DROP TABLE IF EXISTS Waypoint");
				db.execSQL("CREATE TABLE Route (ID INTEGER PRIMARY KEY, ServerID INTEGER, ServerGroupID INTEGER, " +
						"ServerEventID INTEGER, Name VARCHAR(255), Description TEXT, Last_Updated VARCHAR(255), Downloaded TINYINT, Mode INTEGER, Privacy INTEGER, " +
						"Distance TEXT, Duration TEXT, ConnectorKey VARCHAR(255), Polyline VARCHAR(25555), AvoidHighways TINYINT, AvoidTollroads TINYINT, " +
						"AvoidFerries TINYINT, AvoidTunnels TINYINT, AvoidDirtRoads TINYINT, HasLocalChanges TINYINT, CreatedOn VARCHAR(255))");
				db.execSQL("CREATE TABLE Waypoint (ID INTEGER PRIMARY KEY, Longitude TEXT, Latitude TEXT, " +
						"Name VARCHAR(255), RouteID INTEGER, WPOrder INTEGER, Color VARCHAR(20), Note VARCHAR(512), isViaPunt TINYINT)");
				db.execSQL("CREATE TABLE History (ID VARCHAR(40) PRIMARY KEY, Line1 TEXT, Line2 TEXT, Latitude TEXT, Longitude TEXT, Added INTEGER)");
			} else if (oldVersion == 51 && newVersion == 52) {
				db.execSQL("CREATE TABLE History (ID VARCHAR(40) PRIMARY KEY, Line1 TEXT, Line2 TEXT, Latitude TEXT, Longitude TEXT, Added INTEGER)");
			} else if (oldVersion == 50 && newVersion == 52) {
				// SessionLogs and History are both new at this version, so they are created empty
				// with nothing to migrate.
				db.execSQL("CREATE TABLE SessionLogs (ID INTEGER PRIMARY KEY, StartedOn VARCHAR(255), RouteID INTEGER, Uploaded TINYINT, Filename VARCHAR(1024), Mode TINYINT)");
				db.execSQL("CREATE TABLE History (ID VARCHAR(40) PRIMARY KEY, Line1 TEXT, Line2 TEXT, Latitude TEXT, Longitude TEXT, Added INTEGER)");
			} else if (oldVersion == 50 && newVersion == 51) {
				db.execSQL("CREATE TABLE SessionLogs (ID INTEGER PRIMARY KEY, StartedOn VARCHAR(255), RouteID INTEGER, Uploaded TINYINT, Filename VARCHAR(1024), Mode TINYINT)");
			} else if (oldVersion == 49 && newVersion == 50) {
				db.execSQL("DROP TABLE IF EXISTS Route");
				db.execSQL("DROP TABLE IF EXISTS Waypoint");
				db.execSQL("CREATE TABLE Route (ID INTEGER PRIMARY KEY, ServerID INTEGER, ServerGroupID INTEGER, " +
						"ServerEventID INTEGER, Name VARCHAR(255), Description TEXT, Last_Updated VARCHAR(255), Downloaded TINYINT, Mode INTEGER, Privacy INTEGER, " +
						"Distance TEXT, Duration TEXT, ConnectorKey VARCHAR(255), Polyline VARCHAR(25555), AvoidHighways TINYINT, AvoidTollroads TINYINT, " +
						"AvoidFerries TINYINT, AvoidTunnels TINYINT, AvoidDirtRoads TINYINT, HasLocalChanges TINYINT, CreatedOn VARCHAR(255))");
				db.execSQL("CREATE TABLE Waypoint (ID INTEGER PRIMARY KEY, Longitude TEXT, Latitude TEXT, " +
						"Name VARCHAR(255), RouteID INTEGER, WPOrder INTEGER, Color VARCHAR(20), Note VARCHAR(512), isViaPunt TINYINT)");
			} else if (oldVersion == 48 && newVersion == 49) {
				// Favorite is rebuilt rather than altered, so saved favorites are discarded.
				db.execSQL("DROP TABLE IF EXISTS Favorite");
				db.execSQL("CREATE TABLE Favorite (ID INTEGER PRIMARY KEY, ServerID INTEGER, Name VARCHAR(255), Longitude DECIMAL, " +
						"Latitude DECIMAL, Created_on VARCHAR(255), Last_updated VARCHAR(255), Status INTEGER)");
			} else if (oldVersion == 48 && newVersion == 50) {
				// Combines the Route and Waypoint rebuild from 49 to 50 with the Favorite rebuild
				// from 48 to 49, so rows in all three tables are lost.
				db.execSQL("DROP TABLE IF EXISTS Route");
				db.execSQL("DROP TABLE IF EXISTS Waypoint");
				db.execSQL("DROP TABLE IF EXISTS Favorite");
				db.execSQL("CREATE TABLE Route (ID INTEGER PRIMARY KEY, ServerID INTEGER, ServerGroupID INTEGER, " +
						"ServerEventID INTEGER, Name VARCHAR(255), Description TEXT, Last_Updated VARCHAR(255), Downloaded TINYINT, Mode INTEGER, Privacy INTEGER, " +
						"Distance TEXT, Duration TEXT, ConnectorKey VARCHAR(255), Polyline VARCHAR(25555), AvoidHighways TINYINT, AvoidTollroads TINYINT, " +
						"AvoidFerries TINYINT, AvoidTunnels TINYINT, AvoidDirtRoads TINYINT, HasLocalChanges TINYINT, CreatedOn VARCHAR(255))");
				db.execSQL("CREATE TABLE Waypoint (ID INTEGER PRIMARY KEY, Longitude TEXT, Latitude TEXT, " +
						"Name VARCHAR(255), RouteID INTEGER, WPOrder INTEGER, Color VARCHAR(20), Note VARCHAR(512), isViaPunt TINYINT)");
				db.execSQL("CREATE TABLE Favorite (ID INTEGER PRIMARY KEY, ServerID INTEGER, Name VARCHAR(255), Longitude DECIMAL, " +
						"Latitude DECIMAL, Created_on VARCHAR(255), Last_updated VARCHAR(255), Status INTEGER)");
			} else {
				// Unknown upgrade path: rebuild the whole schema
				db.execSQL("DROP TABLE IF EXISTS Route");
				db.execSQL("DROP TABLE IF EXISTS Waypoint");
				db.execSQL("DROP TABLE IF EXISTS Trackpoint");
				db.execSQL("DROP TABLE IF EXISTS Track");
				db.execSQL("DROP TABLE IF EXISTS Moment");
				db.execSQL("DROP TABLE IF EXISTS Favorite");
				db.execSQL("DROP TABLE IF EXISTS SessionLogs");
				db.execSQL("DROP TABLE IF EXISTS History");
				db.execSQL("DROP TABLE IF EXISTS Event");
				// This table is dropped by its literal name, while onCreate builds it from
				// PointOfInterest.getCREATE_TABLE(), so renaming that table means changing this
				// literal as well.
				db.execSQL("DROP TABLE IF EXISTS PointOfInterest");
				// Recreates every table and index from scratch, so all local routes, waypoints,
				// tracks, moments, favorites, session logs, history, events and points of interest are lost.
				onCreate(db);
			}
		}
	}

}
