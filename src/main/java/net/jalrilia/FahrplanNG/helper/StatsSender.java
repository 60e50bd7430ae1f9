/*
 * Sends one usage-statistics record for a connection search as a single HTTP GET, on a thread of
 * its own once start() is called. The constructor only stores the search fields. run builds the
 * query from them and the app's version, sends the request and ignores the response.
 */
package net.jalrilia.FahrplanNG.helper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.net.URLEncoder;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class StatsSender extends Thread {

    private String startCity;
    private String startAddress;
    private String startType;
    private String destinationCity;
    private String destinationAddress;
    private String destinationType;
    private String targetDate;
    private String dateMode;
    private int results;
    private Context context;
    private PackageManager packageManager;

    public StatsSender(PackageManager packageManager, Context context, String startCity, String startAddress, String startType,
                       String destinationCity, String destinationAddress, String destinationType,
                       String targetDate, String dateMode, int results) {
        this.startCity = startCity;
        this.startAddress = startAddress;
        this.startType = startType;
        this.destinationCity = destinationCity;
        this.destinationAddress = destinationAddress;
        this.destinationType = destinationType;
        this.targetDate = targetDate;
        this.dateMode = dateMode;
        this.results = results;
        this.context = context;
        this.packageManager = packageManager;

    }

    @Override
    public void run() {
        try {
            PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), 0);

            // The version tag is versionName, a space, then v: and versionCode.
            String statistikTag = info.versionName;
            statistikTag += " v:" + info.versionCode;

            String request = "http://www.stats.example/apps/fahrplan/fahrplan_stats.php";
            request += "?version=" + URLEncoder.encode(statistikTag);
            request += "&startCity=" + URLEncoder.encode(startCity);
            // Unlike the other fields, the start address goes through Uri.encode, which writes a
            // space as %20 where URLEncoder writes +.
            request += "&startAddress=" + Uri.encode(startAddress);
            request += "&startType=" + URLEncoder.encode(startType);
            request += "&destinationCity=" + URLEncoder.encode(destinationCity);
            request += "&destinationAddress=" + URLEncoder.encode(destinationAddress);
            request += "&destinationType=" + URLEncoder.encode(destinationType);
            request += "&targetDate=" + URLEncoder.encode(targetDate);
            request += "&dateMode=" + URLEncoder.encode(dateMode);
            // The result count is an int, so it is appended as plain decimal digits without
            // encoding.
            request += "&results=" + results;
            // Only the request itself is guarded here, because the string fields are encoded
            // earlier, outside this try.
            try {
                HttpClient httpClient = new DefaultHttpClient();
                httpClient.execute(new HttpGet(request));
                httpClient.getConnectionManager().shutdown();
            } catch (Exception aException) {
                // Network and HTTP failures are only printed, so the caller never learns that the
                // send failed.
                aException.printStackTrace();
            }
        } catch (PackageManager.NameNotFoundException e1) {
            // Reached when the app's own package name is not found, and then nothing is sent.
            e1.printStackTrace();
        }
    }
}
