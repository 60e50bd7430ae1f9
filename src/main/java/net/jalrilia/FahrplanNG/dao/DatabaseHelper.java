/*
 * Creates the places, routes and cells tables the first time the database is opened. When
 * DATABASE_VERSION is raised, it drops all three tables and recreates them empty.
 */
package net.jalrilia.FahrplanNG.dao;

import static net.jalrilia.FahrplanNG.dao.DataModel.*;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Only the place name is UNIQUE. Routes and cells have no constraints, so DaoImpl avoids
		// duplicates by looking up each row before inserting it.
		db.execSQL("CREATE TABLE " + PLACES_TABLE_NAME + " ( " + PLACES_COL_ID
				+ " INTEGER PRIMARY KEY, " + PLACES_COL_INPUT + " TEXT UNIQUE" + ")");
		db.execSQL("CREATE TABLE " + ROUTES_TABLE_NAME + " ( " + ROUTES_COL_ID
				+ " INTEGER PRIMARY KEY, " + ROUTES_COL_START_ID + " INTEGER, "
				+ ROUTES_COL_STOP_ID + " INTEGER, " + ROUTES_COL_COUNTER + " INTEGER)");
		db.execSQL("CREATE TABLE " + CELLS_TABLE_NAME + " ( " + CELLS_COL_ID
				+ " INTEGER PRIMARY KEY, " + CELLS_COL_CELL + " INTEGER, "
				+ CELLS_COL_ROUTE_ID + " INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + PLACES_TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + ROUTES_TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + CELLS_TABLE_NAME);
		onCreate(db);
	}
}
