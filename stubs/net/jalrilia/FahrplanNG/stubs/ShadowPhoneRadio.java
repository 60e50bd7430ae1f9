// Stand-in for the phone's radio: the neighbouring GSM cells that TelephonyManager reports.
// Robolectric's ShadowTelephonyManager keeps the serving cell (setCellLocation) but has no
// neighbours, so this shadow, registered in robolectric.properties, adds them.
package net.jalrilia.FahrplanNG.stubs;

import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

@Implements(TelephonyManager.class)
public class ShadowPhoneRadio extends ShadowTelephonyManager {

	/**
	 * Static, so every TelephonyManager and every later test sees the last list set, until it is
	 * set again.
	 */
	private static List<NeighboringCellInfo> neighboringCellInfo = new ArrayList<NeighboringCellInfo>();

	/**
	 * Sets the cells that the radio hears beside the serving cell, for every TelephonyManager.
	 */
	public static void setNeighboringCellInfo(List<NeighboringCellInfo> cells) {
		neighboringCellInfo = new ArrayList<NeighboringCellInfo>(cells);
	}

	@Implementation
	protected List<NeighboringCellInfo> getNeighboringCellInfo() {
		return new ArrayList<NeighboringCellInfo>(neighboringCellInfo);
	}
}
