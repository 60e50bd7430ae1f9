package net.jalrilia.FahrplanNG.helper;

import android.content.Context;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.util.LinkedList;
import java.util.List;

public class CellIDRetriever {
    public static List<Integer> identifyCurrentCells(Context context)  {

        TelephonyManager mTelephoneManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Only GSM is handled: any other CellLocation type fails this cast.
        GsmCellLocation location = (GsmCellLocation) mTelephoneManager.getCellLocation();

        List<NeighboringCellInfo> neighboringCellInfo = mTelephoneManager.getNeighboringCellInfo();
        List<Integer> cells = new LinkedList<Integer>();
        for (NeighboringCellInfo info : neighboringCellInfo) {
            cells.add(info.getCid());
        }
        // The serving cell's id is appended last, after all neighbours, so even with no neighbours
        // the list holds one entry.
        cells.add(location.getCid());
        return cells;
    }
}
