/*
 * Keeps an activity behind a licence dialog until the user accepts it. The check reads the
 * accepted flag from GlobalPreferencesHelper, and only the accept button writes that flag, so the
 * dialog comes back on every start until then.
 */
package net.jalrilia.FahrplanNG.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Shows the licence agreement until it is accepted. Accepting stores the flag, declining
 * finishes the activity; the dialog cannot be cancelled.
 */
public class LicenseAgreementHelper {

	public static void showIfNotAccepted(final Activity activity) {
		final GlobalPreferencesHelper preferences = new GlobalPreferencesHelper(activity);
		// Returns before any dialog is built, so once the flag is set a start shows nothing.
		if (preferences.isLicenseAccepted()) return;

		AlertDialog.Builder ad = new AlertDialog.Builder(activity);
		ad.setTitle("Lizenzvereinbarung");
		ad.setMessage("Die Nutzung von Fahrplan NG erfolgt ohne Gewähr.\n\nAkzeptierst du die Lizenzvereinbarung?");
		// Without this, the back key would close the dialog with neither button pressed, leaving
		// the licence unanswered while the activity stays usable.
		ad.setCancelable(false);
		ad.setPositiveButton("Akzeptieren", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface pDialog, int pWhich) {
				preferences.setLicenseAccepted(true);
			}
		});
		ad.setNegativeButton("Ablehnen", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface pDialog, int pWhich) {
				// Declining stores nothing, so the dialog appears again on the next start.
				activity.finish();
			}
		});
		ad.create().show();
	}
}
