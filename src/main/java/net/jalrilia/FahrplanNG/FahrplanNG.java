/*
 * Runs the main screen of a timetable lookup. The user enters a start and a stop place and sets a
 * time and a date. Go records the route with the current cell ids through the DAO, then opens the
 * URL built by DBUrlBuilder with an ACTION_VIEW intent. onCreate may first show a promotional
 * dialog. It then creates the DAO and the autocomplete adapter, binds views, wires listeners and
 * fills the inputs from saved state or from the DAO's ranking for the current cells. onDestroy
 * closes the adapter cursors and then the database.
 */
package net.jalrilia.FahrplanNG;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;

import net.jalrilia.FahrplanNG.dao.DaoAPI;
import net.jalrilia.FahrplanNG.dao.DaoImpl;
import net.jalrilia.FahrplanNG.dao.DatabaseHelper;
import net.jalrilia.FahrplanNG.helper.CellIDRetriever;
import net.jalrilia.FahrplanNG.helper.DBUrlBuilder;
import net.jalrilia.FahrplanNG.helper.LicenseAgreementHelper;
import net.jalrilia.FahrplanNG.helper.StatsSender;
import net.jalrilia.FahrplanNG.views.AutoCompleteAdapter;

public class FahrplanNG extends Activity {
	/**
	 * Keys under which onSaveInstanceState stores the two text inputs and the picker time;
	 * initializeUiElements reads them back when onCreate receives a non-null bundle.
	 */
	private final static String BUNDLE_KEY_START_INPUT = "START_INPUT";
	private final static String BUNDLE_KEY_STOP_INPUT = "STOP_INPUT";
	private final static String BUNDLE_KEY_HOUR = "KEY_HOUR";
	private final static String BUNDLE_KEY_MINUTE = "KEY_MINUTE"; 
	
	/**
	 * Bound in onCreate, so the listeners of each instance reach that instance's views.
	 */
	private AutoCompleteTextView textViewForStart;
	private AutoCompleteTextView textViewForStop;
	private Button buttonForGo;
	private TimePicker timePicker;
	private Button buttonForSwitch;
	private Button buttonForDelStart;
	private Button buttonForDelStop;
	private Button buttonForFeedback;
	private Button buttonForDate;
	
	private DBUrlBuilder dbUrlBuilder = new DBUrlBuilder();
	private AutoCompleteAdapter adapter;
	public DaoAPI databaseDao;
	/**
	 * Static, so it is shared by every instance of the activity. It starts at the moment the class
	 * is loaded, takes the day picked in the date dialog, and takes the picker's hour and minute
	 * on each Go.
	 */
	public static final Calendar date = Calendar.getInstance();
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		
		// Ad for Pandas own App
		final SharedPreferences settings = getSharedPreferences("GlobalPrefs", Context.MODE_PRIVATE);
		boolean showPandaInfo = settings.getBoolean("showPandaInfo", true);
		
		if (showPandaInfo){
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setTitle("Pendel Panda Fahrplan");
			ad.setMessage("Hi,\nich habe eine komplett neue Fahrplan App namens \u2018Pendel Panda Fahrplan\u2018 entwickelt.\n\nMöchtest du sie ausporbieren?");
			ad.setIcon(R.drawable.panda_icon_small);
			ad.setPositiveButton("Ja! :)", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface pDialog, int pWhich) { 
					// The flag is written with commit before the external view is started, so the
					// choice is already stored when this activity leaves the foreground.
					settings.edit().putBoolean("showPandaInfo", false).commit();
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=net.jalrilia.fahrplan3"));
					startActivity(i);
				}
			 });
			ad.setNegativeButton("Nö!", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface pDialog, int pWhich) { 
					settings.edit().putBoolean("showPandaInfo", false).commit();
					Toast t = Toast.makeText(FahrplanNG.this, "Du kannst Pendel Panda jedezeit im Android Market finden!", Toast.LENGTH_LONG);
					t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
					t.show();
					
				}
			});
			ad.create().show();

		}
		
		
		
		// The adapter is given the DAO, so the DAO is created first; its constructor opens a
		// writable database straight away.
		databaseDao = new DaoImpl(this, new DatabaseHelper(this));
		adapter = new AutoCompleteAdapter(this, databaseDao);
		
		// Views are bound first because the listener and initialisation steps read the view
		// fields.
		bindUiElements();
		bindListeners();
		initializeUiElements(icicle);
		
		LicenseAgreementHelper.showIfNotAccepted(this);
	}

	private void bindUiElements() {
		textViewForStart = findViewById(R.id.start);
		textViewForStop = findViewById(R.id.stop);
		buttonForGo = findViewById(R.id.goButton);
		timePicker = findViewById(R.id.time);
		buttonForSwitch = findViewById(R.id.switchStartStop);
		buttonForDelStart = findViewById(R.id.delStart);
		buttonForDelStop = findViewById(R.id.delStop);
		buttonForFeedback = findViewById(R.id.feedbackButton);
		buttonForDate = findViewById(R.id.dateButton);
	}

	/**
	 * A saved bundle takes priority, and each key is applied only if present. Without a bundle,
	 * the DAO's best start for the current cells is used: column 0 is the place id and column 1
	 * its name, as DaoImpl selects them. The stop prefill then chains from that id.
	 */
	private void initializeUiElements(Bundle bundle) {
		timePicker.setIs24HourView(true);
		textViewForStart.setAdapter(adapter);
		textViewForStop.setAdapter(adapter);
		
		if (bundle != null) {
			if (bundle.containsKey(BUNDLE_KEY_START_INPUT)) textViewForStart.setText(bundle.getString(BUNDLE_KEY_START_INPUT));
			if (bundle.containsKey(BUNDLE_KEY_STOP_INPUT)) textViewForStop.setText(bundle.getString(BUNDLE_KEY_STOP_INPUT));
			if (bundle.containsKey(BUNDLE_KEY_HOUR)) timePicker.setCurrentHour(bundle.getInt(BUNDLE_KEY_HOUR));
			if (bundle.containsKey(BUNDLE_KEY_MINUTE)) timePicker.setCurrentMinute(bundle.getInt(BUNDLE_KEY_MINUTE));
		} else {

			Cursor mostAdequateStart = databaseDao.getMostAdequateStart(CellIDRetriever.identifyCurrentCells(this));
			// The start query ends in LIMIT 1, so the count is 0 or 1. It is 0 until some route
			// has at least one cell row, because the query joins on the cells table.
			if (mostAdequateStart.getCount() == 1) {
				mostAdequateStart.moveToFirst();
				textViewForStart.setText(mostAdequateStart.getString(1));
				prefillTextViewForStopEntry(mostAdequateStart.getLong(0));
			}
			// Closed on both branches, so an empty result does not leave the cursor open.
			mostAdequateStart.close();
			
		}
	}
	
	private void bindListeners() {
		buttonForGo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String startInput = textViewForStart.getText().toString();
				String stopInput = textViewForStop.getText().toString();
				// The route is recorded before the view is launched, so its counter and cells
				// already include this search the next time suggestions are ranked.
				databaseDao.addRouteIfNotExists(startInput, stopInput, CellIDRetriever.identifyCurrentCells(FahrplanNG.this));			
				
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(dbUrlBuilder.buildDbUrl(
						textViewForStart.getText().toString(), 
						textViewForStop.getText().toString(),
						timePicker.getCurrentHour() + ":" + timePicker.getCurrentMinute(),
						date
						)));
				startActivity(i);	
				
				// Copies the picker time into the shared date, so the timestamp passed to
				// StatsSender below carries this hour and minute.
				date.set(Calendar.MINUTE, timePicker.getCurrentMinute());
				date.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
				
				StatsSender sender = new StatsSender(getPackageManager(), FahrplanNG.this, "_none_", startInput,
						"generalInput", "_none_", stopInput, "generalInput", FahrplanNG.date.getTime().toString(), "dep",
						-5);
				sender.start();
			}
		});
	
		buttonForSwitch.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Editable temp = textViewForStart.getText();
				textViewForStart.setText(textViewForStop.getText());
				textViewForStop.setText(temp);
			}
		});
		
		buttonForDelStart.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				textViewForStart.setText("");
			}
		});
		
		buttonForDelStop.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				textViewForStop.setText("");
			}
		});
		
		buttonForFeedback.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				sendFeedback();
			}
		});
		
		buttonForDate.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showDialog(DATE_DIALOG_ID);
			}
		});
		
		textViewForStart.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The suggestion row id is used as the start place id, so picking a start replaces
				// the stop with that start's best-ranked stop.
				prefillTextViewForStopEntry(id);
			}
		});
	}

	/**
	 * Overwrites the stop field only when a row is found; with no matching route, any text already
	 * in the stop field stays.
	 */
	private void prefillTextViewForStopEntry(long startId) {
		Cursor mostAdequateStop = databaseDao.getMostAdequateStop(CellIDRetriever.identifyCurrentCells(FahrplanNG.this), startId);
		if (mostAdequateStop.getCount() == 1) {
			mostAdequateStop.moveToFirst();
			textViewForStop.setText(mostAdequateStop.getString(1));
		}
		mostAdequateStop.close();
	}

	
	/**
	 * The adapters' cursors are closed before the database they read from, then the DAO's
	 * connection is closed.
	 */
	@Override
	protected void onDestroy() {
		((AutoCompleteAdapter) textViewForStart.getAdapter()).closeCurrentCursor();
		((AutoCompleteAdapter) textViewForStop.getAdapter()).closeCurrentCursor();
		
		databaseDao.closeDatabase();
		
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString(BUNDLE_KEY_START_INPUT, textViewForStart.getText().toString());
		outState.putString(BUNDLE_KEY_STOP_INPUT, textViewForStop.getText().toString());
		outState.putInt(BUNDLE_KEY_HOUR, timePicker.getCurrentHour());
		outState.putInt(BUNDLE_KEY_MINUTE, timePicker.getCurrentMinute());
		
		super.onSaveInstanceState(outState);
	}

	private void sendFeedback() {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@mail.example"));
		intent.putExtra(Intent.EXTRA_SUBJECT, "feedback Fahrplan NG");
		intent.putExtra(Intent.EXTRA_TEXT, "Suche: " +  textViewForStart.getText().toString() + " --> " + textViewForStop.getText().toString() + " \n");
		startActivity(intent);
	}
	
	/**
	 * The only id that onCreateDialog handles; any other id makes it return null.
	 */
	static final int DATE_DIALOG_ID = 0;
	
	/**
	 * Android's managed dialogs call this once per id and reuse the result, so the picker opens at
	 * the shared date's day as it was on first use. The listener writes year, month and day into
	 * date. DatePicker's month is 0-based like Calendar.MONTH, so the month needs no conversion.
	 * Hour and minute are left for Go to set.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
    	

        switch(id) {
        case DATE_DIALOG_ID:
            dialog = new DatePickerDialog(this,
                        new DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(DatePicker view, int year, 
                                                  int monthOfYear, int dayOfMonth) {
                                date.set(Calendar.YEAR, year);
                                date.set(Calendar.MONTH, monthOfYear);
                                date.set(Calendar.DATE, dayOfMonth);
                            }
                        }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DATE));
            break;
        }
        return dialog;
    }
	
}
