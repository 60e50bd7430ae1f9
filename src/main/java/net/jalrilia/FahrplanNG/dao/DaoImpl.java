/*
 * Keeps three linked SQLite tables. Places are matched by name, routes link a start place id to a
 * stop place id with a use counter, and cell rows tag a route with each cell id present when it
 * was searched. addRouteIfNotExists resolves or inserts both places, creates the route or raises
 * its counter, then adds missing cell rows. The three lookups join all three tables and sort rows
 * whose cell is in the current list first, then by counter. One writable connection is opened in
 * the constructor and kept until closeDatabase.
 */
package net.jalrilia.FahrplanNG.dao;

import static net.jalrilia.FahrplanNG.dao.DataModel.*;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.List;

public class DaoImpl implements DaoAPI {

	private SQLiteDatabase database;
	
	/**
	 * getWritableDatabase creates the tables through DatabaseHelper.onCreate the first time the
	 * database file is opened.
	 */
	public DaoImpl(Context context, DatabaseHelper databaseHelper){
		DatabaseHelper helper = new DatabaseHelper(context);
		database = helper.getWritableDatabase();
	}
		
	
	/**
	 * Names are trimmed and matched case-insensitively. A blank name gets id -1, which is still
	 * stored in the route.
	 */
	public void addRouteIfNotExists(String start, String stop, List<Integer> cellIds){
		long startId = addNewPlaceIfNotExists(start);
		long stopId = addNewPlaceIfNotExists(stop);

		long routeId = -1;
		
		// An empty array means no route exists; otherwise it holds the first match's id and
		// counter. For example, a counter of 3 is stored as 4, while a new route starts at 0, so
		// the counter counts repeat searches.
		long[] routeIdAndCount = getMatchingRouteIdWithCount(startId, stopId);
		
		if (routeIdAndCount.length == 0) {
			routeId = createNewRoute(startId, stopId);
		} else if (routeIdAndCount.length == 2){
			routeId = routeIdAndCount[0];
			modifyCounter(routeIdAndCount[0], routeIdAndCount[1] + 1L);
		}
				
		// Each current cell is linked to the route once. An empty list adds no rows, and the
		// lookups below join on cells, so such a route is never suggested.
		for (int cell : cellIds) {
			addCellIfNotExists(cell, routeId);
		}
	}



	/**
	 * @param cellIds cells, which influence the sort order, empty list is allowed
	 */
	public Cursor findPlaces(String input, List<Integer> cellIds) {
		// Turns the cell ids into an SQL list such as (12, 34). An empty list gives (), which
		// SQLite accepts and which matches nothing, so ordering then rests on the counter alone.
		String cellChunk = "(";
		for (int i=0; i < cellIds.size(); i++) {
			cellChunk += cellIds.get(i);
			if (i != cellIds.size() - 1) cellChunk += ", ";
		}
		cellChunk += ")";
		
		// A place matches when the input occurs anywhere in its name; for example, "ost" finds
		// "Hauptpost". The place must be the start or stop of a route that has a cell row. Rows
		// whose cell is in the list (IN yields 1) come before the others, then rows with higher
		// counters. DISTINCT applies to id and name only, and at most 50 rows are returned.
		return database.rawQuery(  
		          "SELECT DISTINCT p." + PLACES_COL_ID + " as " + PLACES_COL_ID + ", p." + PLACES_COL_INPUT + 
		          " FROM " + PLACES_TABLE_NAME + " p, " + ROUTES_TABLE_NAME + " r, " + CELLS_TABLE_NAME + " c" +
		          " WHERE p." + PLACES_COL_INPUT + 
		          " LIKE ?" + 
		          " AND (r." + ROUTES_COL_START_ID + "=p." + PLACES_COL_ID +
		          " OR r." + ROUTES_COL_STOP_ID + "=p." + PLACES_COL_ID + ")" +
		          " AND r." + ROUTES_COL_ID + " = c." + CELLS_COL_ROUTE_ID +
		          " ORDER BY c." + CELLS_COL_CELL + " IN " + cellChunk + " DESC, " + 
		          " r." + ROUTES_COL_COUNTER + " DESC LIMIT 50", new String[]{ "%" + input + "%" }
		      );
	}

	/**
	 * Uses the same ranking as findPlaces over the start places of all routes, with no text
	 * filter. The single row is the start whose route was searched in a current cell with the
	 * highest counter, or failing that the start with the highest counter overall.
	 */
	public Cursor getMostAdequateStart(List<Integer> cellIds) {
		String cellChunk = "(";
		for (int i=0; i < cellIds.size(); i++) {
			cellChunk += cellIds.get(i);
			if (i != cellIds.size() - 1) cellChunk += ", ";
		}
		cellChunk += ")";
		
		return database.rawQuery(  
		          "SELECT DISTINCT p." + PLACES_COL_ID + " as " + PLACES_COL_ID + ", p." + PLACES_COL_INPUT + 
		          " FROM " + PLACES_TABLE_NAME + " p, " + ROUTES_TABLE_NAME + " r, " + CELLS_TABLE_NAME + " c" +
		          " WHERE r." + ROUTES_COL_START_ID + "=p." + PLACES_COL_ID +
		          " AND r." + ROUTES_COL_ID + " = c." + CELLS_COL_ROUTE_ID +
		          " ORDER BY c." + CELLS_COL_CELL + " IN " + cellChunk + " DESC, " + 
		          " r." + ROUTES_COL_COUNTER + " DESC LIMIT 1", new String[]{}
		      );
	}
	
	/**
	 * Same ordering as findPlaces, over the stop places of routes that start at startId,
	 * returning at most one row.
	 */
	public Cursor getMostAdequateStop(List<Integer> cellIds, long startId) {
		String cellChunk = "(";
		for (int i=0; i < cellIds.size(); i++) {
			cellChunk += cellIds.get(i);
			if (i != cellIds.size() - 1) cellChunk += ", ";
		}
		cellChunk += ")";
		
		return database.rawQuery(  
		          "SELECT DISTINCT p." + PLACES_COL_ID + " as " + PLACES_COL_ID + ", p." + PLACES_COL_INPUT + 
		          " FROM " + PLACES_TABLE_NAME + " p, " + ROUTES_TABLE_NAME + " r, " + CELLS_TABLE_NAME + " c" +
		          " WHERE r." + ROUTES_COL_STOP_ID + "=p." + PLACES_COL_ID +
		          " AND r." + ROUTES_COL_START_ID + " = ?" +
		          " AND r." + ROUTES_COL_ID + " = c." + CELLS_COL_ROUTE_ID +
		          " ORDER BY c." + CELLS_COL_CELL + " IN " + cellChunk + " DESC, " + 
		          " r." + ROUTES_COL_COUNTER + " DESC LIMIT 1", new String[]{ String.valueOf(startId) }
		      );
	}
	
	
	
	
	/**
	 * The counter is given as the string "0" and stored in an INTEGER column. The call returns the
	 * new row id, or -1 if the insert fails.
	 */
	private long createNewRoute(long startId, long stopId) {
		ContentValues routeValues = new ContentValues();
		routeValues.put(ROUTES_COL_START_ID, startId);
		routeValues.put(ROUTES_COL_STOP_ID, stopId);
		routeValues.put(ROUTES_COL_COUNTER, "0");
		
		return database.insert(ROUTES_TABLE_NAME, ROUTES_COL_ID, routeValues);
	}
	
	private void modifyCounter(long routeId, long newCount) {
		database.execSQL("UPDATE " + ROUTES_TABLE_NAME + " SET " + ROUTES_COL_COUNTER + " = '" + newCount + "' WHERE " + ROUTES_COL_ID + " = '" + routeId + "'");
	}
	
	/**
	 * getMatchingPlaceId returns -1 when no name matches, and only then is an insert tried.
	 */
	private long addNewPlaceIfNotExists(String name) {
		long id = getMatchingPlaceId(name);
		if (id <= -1L) id = addNewPlace(name);
		return id;
	}
	
	private long addNewPlace(String name) {
		long insertId = -1;

		name = name.trim();
		
		// A name that is blank after trimming skips the insert and keeps -1. The UNIQUE name
		// column would reject a duplicate, but the lookup before the insert finds the same trimmed
		// name first.
		if (name.length() > 0) {
			ContentValues values = new ContentValues();
			values.put(PLACES_COL_INPUT, name);
			insertId = database.insert(PLACES_TABLE_NAME, PLACES_COL_INPUT, values);
		}

		return insertId;
	}

	private long getMatchingPlaceId(String name) {
		long placeId = -1;
		Cursor c;

		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(PLACES_TABLE_NAME);
		// LIKE without wildcards acts as a case-insensitive equality for ASCII. The name is trimmed
		// as addNewPlace stores it. The limit "1" keeps only the first match.
		queryBuilder.appendWhere(PLACES_COL_INPUT + " like ");
		queryBuilder.appendWhereEscapeString(name.trim());
		c = queryBuilder.query(database, new String[] { PLACES_COL_ID }, null, null, null, null,
				null, "1");

		if (c.getCount() > 0) {
			c.moveToFirst();
			placeId = c.getLong(0);
		}
		
		c.close();
		return placeId;
	}

	/**
	 * Returns {} when no route has this start and stop, else {id, counter} from the first row.
	 * Because blank places both get id -1, blank inputs resolve to the same route.
	 */
	private long[] getMatchingRouteIdWithCount(long startId, long stopId) {
		long[] ret;
		Cursor c;

		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(ROUTES_TABLE_NAME);
		queryBuilder.appendWhere(ROUTES_COL_START_ID + " = '" + startId + "'");
		queryBuilder.appendWhere(" AND " + ROUTES_COL_STOP_ID + " = '" + stopId
				+ "'");
		c = queryBuilder.query(database, new String[] { ROUTES_COL_ID,
				ROUTES_COL_COUNTER }, null, null, null, null, null);

		if (c.getCount() == 0) {
			ret = new long[] {};
		} else {
			c.moveToFirst();
			ret = new long[] { c.getLong(0), c.getLong(1) };
		}
		
		c.close();
		return ret;
	}

	private long addCellIfNotExists(int cell, long routeId) {
		long id = getMatchingCellId(cell, routeId);
		// getMatchingCellId returns -1 when the cell is not yet linked to this route, which
		// triggers the insert.
		if (id <= 0L) id = addCell(cell, routeId);
		return id;
	}
	
	private long getMatchingCellId(long cell, long routeId) {
		Cursor c;
        long cellId = -1;

		c = database.rawQuery("SELECT " + CELLS_COL_ID + " FROM " + CELLS_TABLE_NAME + " WHERE " + CELLS_COL_CELL
				+ "= '" + cell + "' AND " + CELLS_COL_ROUTE_ID + " = '" + routeId + "'", new String[] { });

		if (c.getCount() != 0) {
			c.moveToFirst();
			cellId = c.getLong(0);
		}
		
		c.close();
		return cellId;
	}

	private long addCell(int cell, long routeId) {
		ContentValues cellValues = new ContentValues();
		cellValues.put(CELLS_COL_CELL, cell);
		cellValues.put(CELLS_COL_ROUTE_ID, routeId);
		
		return database.insert(CELLS_TABLE_NAME, CELLS_COL_ID,
				cellValues);
	}

	/**
	 * Called from the activity's onDestroy; using the DAO after this throws, because the
	 * SQLiteDatabase is closed.
	 */
	public void closeDatabase() {
		database.close();
	}
	
	
}
