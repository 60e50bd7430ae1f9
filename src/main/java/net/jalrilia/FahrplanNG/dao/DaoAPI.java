/*
 * Stores searched routes with the current cell ids and returns place cursors ranked by those
 * cells.
 */
package net.jalrilia.FahrplanNG.dao;

import android.database.Cursor;

import java.util.List;

public interface DaoAPI {
	void addRouteIfNotExists(String start, String stop, List<Integer> cellIds);
	
	Cursor findPlaces(String input, List<Integer> cellIds);
	Cursor getMostAdequateStart(List<Integer> cellIds);
	Cursor getMostAdequateStop(List<Integer> cellIds, long startId);

	void closeDatabase();
	
}
