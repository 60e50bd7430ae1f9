/*
 * Stores and reads whether the license was accepted, as one boolean in the private GlobalPrefs
 * shared preferences file.
 */
package net.jalrilia.FahrplanNG.helper;

import android.content.Context;
import android.content.SharedPreferences;

public class GlobalPreferencesHelper {

    private final String PREF_LICENSE_ACCEPTED = "PREF_LICENSE_ACCEPTED";

    private SharedPreferences sp;

    public GlobalPreferencesHelper(Context context) {
        this.sp = context.getSharedPreferences("GlobalPrefs", Context.MODE_PRIVATE);
    }

    public void setLicenseAccepted(boolean isAccepted) {
        // commit writes synchronously, so the value is stored before this returns.
        sp.edit().putBoolean(PREF_LICENSE_ACCEPTED, isAccepted).commit();
    }

    public boolean isLicenseAccepted() {
        // Reads false until a value has been set.
        return sp.getBoolean(PREF_LICENSE_ACCEPTED, false);
    }
}
