/*
 * Holds the table and column names shared by DaoImpl and DatabaseHelper, plus the database file
 * name and schema version.
 */
package net.jalrilia.FahrplanNG.dao;

import java.util.LinkedHashMap;
import java.util.Map;

public class DataModel {
	public static final String PLACES_TABLE_NAME = "places";
	public static final String PLACES_COL_ID = "_id";
	public static final String PLACES_COL_INPUT = "name";

	/**
	 * Maps the name column to itself; LinkedHashMap keeps entries in insertion order.
	 */
	public static final Map<String, String> PLACES_PROJECTION_MAP;
	static {
		PLACES_PROJECTION_MAP = new LinkedHashMap<String, String>();
		PLACES_PROJECTION_MAP.put(PLACES_COL_INPUT, PLACES_COL_INPUT);
	}

	public static final String ROUTES_TABLE_NAME = "routes";
	public static final String ROUTES_COL_ID = "_id";
	public static final String ROUTES_COL_START_ID = "startId";
	public static final String ROUTES_COL_STOP_ID = "stopId";
	public static final String ROUTES_COL_COUNTER = "counter";

	public static final String CELLS_TABLE_NAME = "cells";
	public static final String CELLS_COL_ID = "_id";
	public static final String CELLS_COL_CELL = "cell";
	public static final String CELLS_COL_ROUTE_ID = "routeId";

	// DataBase
	public static final String DATABASE_NAME = "fahrplan_ng";
	/**
	 * Raising this value makes DatabaseHelper.onUpgrade drop and recreate all tables, discarding
	 * stored places, routes and cells.
	 */
	public static final int DATABASE_VERSION = 1;
}
