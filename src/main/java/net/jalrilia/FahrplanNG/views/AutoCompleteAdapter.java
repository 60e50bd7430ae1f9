/*
 * Feeds the start and stop dropdowns from the database. A filter run on a worker thread fetches a
 * cursor for the typed text and the phone's current cells. The adapter then draws each row's name
 * and puts that name into the field when a row is picked.
 */
package net.jalrilia.FahrplanNG.views;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import net.jalrilia.FahrplanNG.dao.DaoAPI;
import net.jalrilia.FahrplanNG.helper.CellIDRetriever;

/**
 * Suggests stored places for the start and stop fields. Each filter run queries
 * DaoAPI.findPlaces with the current cells; column 0 is the place id and column 1 its name.
 */
public class AutoCompleteAdapter extends CursorAdapter {

	private DaoAPI databaseDao;

	public AutoCompleteAdapter(Context context, DaoAPI databaseDao) {
		// Starts with no cursor and no flags, so there is nothing to show and no requery observer;
		// rows appear only after the first filter run.
		super(context, null, 0);
		this.databaseDao = databaseDao;
	}

	/**
	 * Runs on the filter thread. The cursor it returns replaces the current one, which is closed.
	 */
	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		// A null constraint is queried as the empty string, which the tests show matches every
		// stored place.
		String input = constraint == null ? "" : constraint.toString();
		return databaseDao.findPlaces(input, CellIDRetriever.identifyCurrentCells(mContext));
	}

	@Override
	public CharSequence convertToString(Cursor cursor) {
		// The picked row's name column is what the field receives on completion.
		return cursor.getString(1);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		((TextView) view).setText(cursor.getString(1));
	}

	public void closeCurrentCursor() {
		Cursor cursor = getCursor();
		// The cursor is null before the first filter run, hence the check.
		if (cursor != null) cursor.close();
	}
}
