package net.jalrilia.FahrplanNG.helper;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.util.LinkedList;
import java.util.List;

public class CellIDRetriever {
    public static List<Integer> identifyCurrentCells(Context context)  {

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Only GSM is handled: without service the location is null, and other types are skipped.
        CellLocation location = telephonyManager.getCellLocation();

        List<NeighboringCellInfo> neighboringCellInfo = telephonyManager.getNeighboringCellInfo();
        List<Integer> cells = new LinkedList<Integer>();
        for (NeighboringCellInfo info : neighboringCellInfo) {
            cells.add(info.getCid());
        }
        // The serving GSM cell's id is appended last, after all neighbours.
        if (location instanceof GsmCellLocation) cells.add(((GsmCellLocation) location).getCid());
        return cells;
    }
}
