/*
 * Drives the FahrplanNG activity end to end under Robolectric. Each test places the phone in GSM
 * cells, starts the activity through a controller and answers its dialogs. It then checks views,
 * started intents, rows in the app's SQLite database and requests reaching a local statistics
 * server. The start helpers stack: start builds the activity, startAccepted also accepts the
 * licence, and startReadyToType also answers the info dialog and restores window focus. Several
 * tests destroy the controller and start again to model a relaunch, relying on preferences and
 * database contents surviving within one test.
 */
package net.jalrilia.FahrplanNG;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.jalrilia.FahrplanNG.dao.DatabaseHelper;
import net.jalrilia.FahrplanNG.stubs.ShadowPhoneRadio;
import net.jalrilia.FahrplanNG.stubs.StatsServerStub;
import net.jalrilia.FahrplanNG.views.AutoCompleteAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * FahrplanNG as Robolectric starts it, in a GSM cell set through the stand-ins of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class FahrplanNGTest {

	/**
	 * Holds the controller of the latest start; tests destroy it before starting again so only one
	 * instance is live, and recreate rebuilds through it.
	 */
	private ActivityController<FahrplanNG> controller;

	@Before
	public void setUpPhone() {
		// Runs before every test and also replaces the static neighbour list, so cells heard in an
		// earlier test never carry into the next.
		inCells(100);
	}

	/** The serving cell first, then the neighbours the radio hears. */
	private static void inCells(int servingCell, int... neighbours) {
		GsmCellLocation location = new GsmCellLocation();
		location.setLacAndCid(1, servingCell);
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(location);
		List<NeighboringCellInfo> cells = new ArrayList<NeighboringCellInfo>();
		for (int cid : neighbours) cells.add(new NeighboringCellInfo(-70, cid));
		ShadowPhoneRadio.setNeighboringCellInfo(cells);
	}

	private FahrplanNG start() {
		// setup runs create, start and resume and makes the window visible, so dialogs raised at
		// startup are already showing when this returns.
		controller = Robolectric.buildActivity(FahrplanNG.class).setup();
		return controller.get();
	}

	private static AlertDialog shownDialog(String title) {
		// Scans every dialog shown so far, dismissed ones included, and returns only a
		// still-showing AlertDialog with exactly this title; null means none, which tests assert
		// to prove a dialog stayed away.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && dialog.isShowing()
					&& title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
				return (AlertDialog) dialog;
			}
		}
		return null;
	}

	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// The button's listener and the dismissal are posted to the main looper, so idling it
		// makes their effects, such as a stored preference or a finishing activity, visible to the
		// assertions that follow.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the app and accepts the licence as a user does. */
	private FahrplanNG startAccepted() {
		FahrplanNG activity = start();
		// If the licence was already accepted no dialog is found and the click fails on null, so
		// this suits only starts where the flag is still unset.
		click(shownDialog("Lizenzvereinbarung"), DialogInterface.BUTTON_POSITIVE);
		return activity;
	}

	/** Answers both dialogs; the window manager then hands the focus back to the screen. */
	private FahrplanNG startReadyToType() {
		FahrplanNG activity = startAccepted();
		click(shownDialog("Pendel Panda Fahrplan"), DialogInterface.BUTTON_NEGATIVE);
		// Without window focus the field would still filter but never open its dropdown, and the
		// isPopupShowing checks would fail.
		controller.windowFocusChanged(true);
		return activity;
	}

	private static AutoCompleteTextView field(FahrplanNG activity, int id) {
		return activity.findViewById(id);
	}

	private static String text(FahrplanNG activity, int id) {
		return field(activity, id).getText().toString();
	}

	private static void enter(FahrplanNG activity, int id, String text) {
		field(activity, id).setText(text);
	}

	private static void go(FahrplanNG activity, String start, String stop) {
		enter(activity, R.id.start, start);
		enter(activity, R.id.stop, stop);
		activity.findViewById(R.id.goButton).performClick();
	}

	/** Berlin to Hamburg searched twice in cell 100, then Köln to Bonn once in cell 300. */
	private static void storeRoutes(FahrplanNG activity) {
		go(activity, "Berlin", "Hamburg");
		go(activity, "Berlin", "Hamburg");
		// Moves the phone after the Berlin searches, so only Köln to Bonn is stored with cell 300,
		// and the phone stays there for the rest of the test.
		inCells(300);
		go(activity, "Köln", "Bonn");
	}

	/**
	 * Waits for the filter thread until the field suggests the expected places, in any order, and
	 * returns them in the order listed.
	 */
	private static List<String> suggestions(AutoCompleteTextView field, String... expected) throws InterruptedException {
		List<String> wanted = new ArrayList<String>(Arrays.asList(expected));
		Collections.sort(wanted);
		List<String> names = new ArrayList<String>();
		List<String> sorted = new ArrayList<String>();
		// Polls up to 500 times at 10 ms, about five seconds, because filter results are posted
		// from a worker thread; with no expected names the loop never runs and the empty match
		// passes at once.
		for (int i = 0; i < 500 && !sorted.equals(wanted); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			names.clear();
			ListAdapter adapter = field.getAdapter();
			for (int row = 0; row < adapter.getCount(); row++) {
				names.add(((Cursor) adapter.getItem(row)).getString(1));
			}
			sorted = new ArrayList<String>(names);
			Collections.sort(sorted);
		}
		assertEquals(wanted, sorted);
		// The comparison uses sorted copies, but the adapter's order is returned so callers can
		// check ranking.
		return names;
	}

	private static String timetableUrl(FahrplanNG activity) {
		// Takes the intent off Robolectric's queue, so each call sees the next started activity;
		// if nothing was started it is null and the next line throws.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	private static List<String> rows(FahrplanNG activity, String sql, String... args) {
		// Opens a second connection through the same helper class to read what the activity wrote,
		// keeps only each row's first column, then closes both cursor and database.
		SQLiteDatabase db = new DatabaseHelper(activity).getReadableDatabase();
		Cursor c = db.rawQuery(sql, args);
		List<String> rows = new ArrayList<String>();
		while (c.moveToNext()) rows.add(c.getString(0));
		c.close();
		db.close();
		return rows;
	}

	@Test
	public void startShowsSearchScreen() {
		FahrplanNG activity = startAccepted();
		for (int id : new int[] { R.id.start, R.id.stop, R.id.time, R.id.delStart, R.id.delStop, R.id.goButton,
				R.id.switchStartStop, R.id.feedbackButton, R.id.dateButton }) {
			assertNotNull(activity.findViewById(id));
		}
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue(((TimePicker) activity.findViewById(R.id.time)).is24HourView());
		assertTrue(field(activity, R.id.start).getAdapter() instanceof AutoCompleteAdapter);
		assertTrue(field(activity, R.id.stop).getAdapter() instanceof AutoCompleteAdapter);
	}

	@Test
	public void licenceShowsUntilAcceptedAndDecliningCloses() {
		FahrplanNG declined = start();
		AlertDialog licence = shownDialog("Lizenzvereinbarung");
		assertFalse(shadowOf(licence).isCancelable());
		click(licence, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(declined.isFinishing());

		controller.destroy();
		// startAccepted looks the licence up again, so it would fail on null if declining had
		// stored acceptance.
		startAccepted();
		controller.destroy();
		start();
		assertEquals(null, shownDialog("Lizenzvereinbarung"));
	}

	@Test
	public void infoDialogYesOpensMarketAndStaysAway() {
		FahrplanNG activity = startAccepted();
		AlertDialog info = shownDialog("Pendel Panda Fahrplan");
		assertEquals(R.drawable.panda_icon_small, shadowOf(info).getIconId());
		click(info, DialogInterface.BUTTON_POSITIVE);
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("http://market.android.com/details?id=net.jalrilia.fahrplan3", market.getDataString());

		controller.destroy();
		start();
		assertEquals(null, shownDialog("Pendel Panda Fahrplan"));
	}

	@Test
	public void infoDialogNoShowsToastAndLeavingOtherwiseShowsItAgain() {
		startAccepted();
		// Dismissing without pressing a button counts as no answer, so the next start shows the
		// dialog again.
		shownDialog("Pendel Panda Fahrplan").dismiss();
		controller.destroy();

		start();
		click(shownDialog("Pendel Panda Fahrplan"), DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Du kannst Pendel Panda jedezeit im Android Market finden!", ShadowToast.getTextOfLatestToast());
		// Answering no, unlike dismissing, keeps the dialog away on later starts.
		controller.destroy();
		start();
		assertEquals(null, shownDialog("Pendel Panda Fahrplan"));
	}

	@Test
	public void goStoresRouteWithCellsOpensTimetableAndSendsStatistics() throws Exception {
		// Set before the start so that the route is stored with the serving cell 100 and the
		// neighbour 200.
		inCells(100, 200);
		// Bound before the activity starts so the statistics request finds a listener; the finally
		// block frees the port for later tests.
		StatsServerStub stats = new StatsServerStub();
		try {
			FahrplanNG activity = startAccepted();
			TimePicker time = activity.findViewById(R.id.time);
			time.setCurrentHour(9);
			time.setCurrentMinute(5);
			go(activity, "Berlin Hbf", "Hamburg");

			String url = timetableUrl(activity);
			// Form encoding turns the space in Berlin Hbf into a plus sign.
			assertTrue(url, url.contains("REQ0JourneyStopsS0G=Berlin+Hbf&REQ0JourneyStopsZ0G=Hamburg"));
			// Hour 9 and minute 5 travel as 9%3A5: the colon is percent-encoded and the minute is
			// not padded.
			assertTrue(url, url.contains("REQ0JourneyTime=9%3A5"));
			// Checked against the activity's static date rather than a fixed one, so it holds on
			// any day; Calendar months are zero-based, hence the plus one.
			Calendar date = FahrplanNG.date;
			assertTrue(url, url.contains("REQ0JourneyDate=" + date.get(Calendar.DAY_OF_MONTH) + "."
					+ (date.get(Calendar.MONTH) + 1) + "." + date.get(Calendar.YEAR)));

			assertEquals(Arrays.asList("Berlin Hbf", "Hamburg"), rows(activity, "SELECT name FROM places ORDER BY _id"));
			// Cells point to a route by routeId and the route to its start and stop places, so
			// this lists the cells recorded for Berlin Hbf to Hamburg.
			assertEquals(Arrays.asList("100", "200"), rows(activity, "SELECT c.cell FROM cells c, routes r, places s, places z"
					+ " WHERE c.routeId = r._id AND r.startId = s._id AND r.stopId = z._id AND s.name = ? AND z.name = ?"
					+ " ORDER BY c.cell", "Berlin Hbf", "Hamburg"));

			Map<String, String> sent = null;
			// Statistics arrive asynchronously, so this waits up to about five seconds for the
			// request whose destination is Hamburg.
			for (int i = 0; i < 500 && sent == null; i++) {
				for (Map<String, String> request : stats.getRequests()) {
					if ("Hamburg".equals(request.get("destinationAddress"))) sent = request;
				}
				Thread.sleep(10);
			}
			assertNotNull("no statistics received", sent);
			assertEquals("1.0 v:1", sent.get("version"));
			assertEquals("Berlin Hbf", sent.get("startAddress"));
		} finally {
			stats.stop();
		}
	}

	@Test
	public void goStoresEmptyStopAsNoPlaceAndPaddedStartAsKnownPlace() {
		FahrplanNG activity = startAccepted();
		go(activity, "Berlin", "");
		// An empty stop still yields an empty parameter in the URL but adds no row to places.
		assertTrue(timetableUrl(activity).contains("REQ0JourneyStopsZ0G=&"));
		assertEquals(Arrays.asList("Berlin"), rows(activity, "SELECT name FROM places"));
		go(activity, " Berlin ", "");
		// The padded start matches the stored Berlin, so no second place is added and routes still
		// holds a single row.
		assertEquals(Arrays.asList("Berlin"), rows(activity, "SELECT name FROM places"));
		assertEquals(Arrays.asList("1"), rows(activity, "SELECT counter FROM routes"));
	}

	@Test
	public void suggestionsListMatchingPlacesCurrentCellsFirstAndAllOnFocus() throws Exception {
		FahrplanNG activity = startReadyToType();
		storeRoutes(activity);
		// storeRoutes left Bonn in the stop field; clearing it lets focus alone list every stored
		// place.
		enter(activity, R.id.stop, "");

		AutoCompleteTextView stop = field(activity, R.id.stop);
		stop.requestFocus();
		suggestions(stop, "Berlin", "Hamburg", "Köln", "Bonn");
		assertTrue(stop.isPopupShowing());
		// A click on the field closes an open dropdown, and the next click opens it again.
		stop.performClick();
		assertFalse(stop.isPopupShowing());
		stop.performClick();
		suggestions(stop, "Berlin", "Hamburg", "Köln", "Bonn");
		assertTrue(stop.isPopupShowing());

		enter(activity, R.id.stop, "ambu");
		// ambu lies inside Hamburg, so places match anywhere in the name, not only at its start.
		suggestions(stop, "Hamburg");
		// Berlin was searched more often, but Köln was seen in the current cell.
		enter(activity, R.id.stop, "l");
		// Only Köln and Berlin contain l, and the phone is still in cell 300 from storeRoutes.
		assertEquals(Arrays.asList("Köln", "Berlin"), suggestions(stop, "Köln", "Berlin"));
	}

	@Test
	public void pickingStartFillsItsOwnStop() throws Exception {
		FahrplanNG activity = startReadyToType();
		storeRoutes(activity);
		AutoCompleteTextView start = field(activity, R.id.start);
		start.requestFocus();

		// Hamburg starts no route, so the stop field keeps what it held.
		for (String[] route : new String[][] { { "Köln", "Bonn" }, { "Berlin", "Hamburg" }, { "Hamburg", "Gera" } }) {
			// Resetting the stop each round stops a value left by the previous pick from making
			// the check pass.
			enter(activity, R.id.stop, "Gera");
			enter(activity, R.id.start, route[0]);
			suggestions(start, route[0]);
			assertTrue(start.isPopupShowing());
			start.setListSelection(0);
			start.performCompletion();
			assertEquals(route[0], text(activity, R.id.start));
			assertEquals(route[1], text(activity, R.id.stop));
		}
	}

	@Test
	public void freshStartPrefillsRouteSeenInCurrentCell() {
		FahrplanNG activity = startAccepted();
		storeRoutes(activity);
		controller.destroy();

		activity = start();
		// storeRoutes left the phone in cell 300, where only Köln to Bonn was seen.
		assertEquals("Köln", text(activity, R.id.start));
		assertEquals("Bonn", text(activity, R.id.stop));
		controller.destroy();

		// Without network service the phone knows no cell, and the most searched route is taken.
		ShadowPhoneRadio.setNeighboringCellInfo(new ArrayList<NeighboringCellInfo>());
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(null);
		activity = start();
		assertEquals("Berlin", text(activity, R.id.start));
		assertEquals("Hamburg", text(activity, R.id.stop));
	}

	@Test
	public void swapAndClearButtons() {
		FahrplanNG activity = startAccepted();
		enter(activity, R.id.start, "Berlin");
		enter(activity, R.id.stop, "Hamburg");
		activity.findViewById(R.id.switchStartStop).performClick();
		assertEquals("Hamburg", text(activity, R.id.start));
		assertEquals("Berlin", text(activity, R.id.stop));
		activity.findViewById(R.id.delStart).performClick();
		assertEquals("", text(activity, R.id.start));
		assertEquals("Berlin", text(activity, R.id.stop));
		activity.findViewById(R.id.delStop).performClick();
		assertEquals("", text(activity, R.id.stop));
	}

	@Test
	public void feedbackSendsMailWithCurrentSearch() {
		FahrplanNG activity = startAccepted();
		enter(activity, R.id.start, "Berlin");
		enter(activity, R.id.stop, "Hamburg");
		activity.findViewById(R.id.feedbackButton).performClick();
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:feedback@mail.example", mail.getDataString());
		assertEquals("feedback Fahrplan NG", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The body joins both fields with an arrow and ends with a space before the newline.
		assertEquals("Suche: Berlin --> Hamburg \n", mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void datePickedInDialogIsUsedByGo() {
		FahrplanNG activity = startAccepted();
		activity.findViewById(R.id.dateButton).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The month argument is zero-based, so 0 here appears as 1 in the URL; the day is not
		// padded.
		dialog.updateDate(2027, 0, 5);
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		go(activity, "Berlin", "Hamburg");
		assertTrue(timetableUrl(activity).contains("REQ0JourneyDate=5.1.2027&"));
	}

	@Test
	public void recreationKeepsFieldsAndTime() {
		FahrplanNG activity = startAccepted();
		enter(activity, R.id.start, "Berlin");
		enter(activity, R.id.stop, "Hamburg");
		TimePicker time = activity.findViewById(R.id.time);
		time.setCurrentHour(17);
		time.setCurrentMinute(42);

		// recreate saves state, destroys the activity and builds a new instance, so views must be
		// looked up on the returned activity.
		activity = controller.recreate().get();
		assertEquals("Berlin", text(activity, R.id.start));
		assertEquals("Hamburg", text(activity, R.id.stop));
		time = activity.findViewById(R.id.time);
		assertEquals(17, (int) time.getCurrentHour());
		assertEquals(42, (int) time.getCurrentMinute());
	}

	@Test
	public void destroyClosesCursorsAndDatabase() throws Exception {
		FahrplanNG activity = startAccepted();
		go(activity, "Berlin", "Hamburg");
		AutoCompleteTextView stop = field(activity, R.id.stop);
		enter(activity, R.id.stop, "");
		suggestions(stop, "Berlin", "Hamburg");
		Cursor cursor = ((AutoCompleteAdapter) stop.getAdapter()).getCursor();

		controller.destroy();
		assertTrue(cursor.isClosed());
		try {
			// A query on a closed SQLite database throws IllegalStateException; the AssertionError
			// below lies outside the catch, so it still fails the test.
			activity.databaseDao.findPlaces("", Arrays.asList(100));
			throw new AssertionError("database still open");
		} catch (IllegalStateException expected) {
		}
	}
}
