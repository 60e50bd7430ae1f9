/*
 * Builds a GET query URL for a fixed journey-search endpoint from start station, target station,
 * date and time. Parameters collect in one reused, insertion-ordered map, and addUrlParams joins
 * them in put order. Each buildDbUrl call clears and refills that map, so calls on one instance
 * must not overlap.
 */
package net.jalrilia.FahrplanNG.helper;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class DBUrlBuilder {
	
	public static final String TIME_RULE_ARRIVAL = "TIME_RULE_ARRIVAL";
	public static final String TIME_RULE_DEPARTURE = "TIME_RULE_DEPARTURE";
	
	private static final String url = "http://mobile.bahn.de/bin/mobil/query.exe/dox";
	
	private Map<String, String> urlParams = new LinkedHashMap<String, String>();
	private Calendar calendar;
	
	public DBUrlBuilder() {
		calendar = Calendar.getInstance(Locale.GERMANY);
	}
	
	public String buildDbUrl(String startStation, String targetStation, String time) {
		calendar.setTimeInMillis(System.currentTimeMillis());
		return buildDbUrl(startStation, targetStation, time, calendar);
	}
	
	public String buildDbUrl(String startStation, String targetStation, String time, Calendar calendar) {

		
		StringBuilder date = new StringBuilder();
		// Calendar.MONTH counts from zero, hence the +1, and no field is zero-padded, so the fifth
		// day of the third month yields 5.3 and then the year.
		date.append(calendar.get(Calendar.DAY_OF_MONTH)); 
		date.append(".");
		date.append(calendar.get(Calendar.MONTH)+1);
		date.append(".");
		date.append(calendar.get(Calendar.YEAR));
		
		// Clearing first keeps a previous call's values out of this URL.
		urlParams.clear();
		urlParams.put("ld", "212.220");						// immer?
		urlParams.put("rt", "1");							// immer?
		urlParams.put("REQ0JourneyStopsS0A", "1");			// immer?
		urlParams.put("REQ0JourneyStopsS0ID", "");			// immer?
		urlParams.put("REQ0JourneyStopsZ0A", "1");			// immer?
		urlParams.put("REQ0JourneyStopsZ0ID", "");			// immer?
		urlParams.put("REQ0Tariff_TravellerAge.1", "35");	// immer?
		urlParams.put("REQ0Tariff_Class", "2");				// immer?
		urlParams.put("REQ0Tariff_TravellerReductionClass.1", "0");	// immer?
		urlParams.put("start", "suchen"); 									// immer?
		
		urlParams.put("REQ0JourneyStopsS0G", URLEncoder.encode(startStation));
		urlParams.put("REQ0JourneyStopsZ0G", URLEncoder.encode(targetStation));
		
		urlParams.put("REQ0JourneyDate", URLEncoder.encode(date.toString()));
		urlParams.put("REQ0JourneyTime", URLEncoder.encode(time));
		
		// Putting an existing key again replaces only its value, and the LinkedHashMap keeps the
		// key at its first position.
		urlParams.put("REQ0Tariff_TravellerAge.1", URLEncoder.encode("35"));

		return addUrlParams(url, urlParams);
	}

	private String addUrlParams(String baseUrl, Map<String, String> urlParams) {
	
		StringBuilder urlWithParams = new StringBuilder();
		urlWithParams.append(baseUrl);
		urlWithParams.append("?");
		
		// An & goes between entries but not after the last, and an empty map yields the base URL
		// ending in ?. Keys and values are appended as given, so callers encode them.
		int index = 0;
		for (String key : urlParams.keySet()) {
			urlWithParams.append(key);
			urlWithParams.append("=");
			urlWithParams.append(urlParams.get(key));
			if (index != urlParams.keySet().size() - 1) {
				urlWithParams.append("&");
			}
			index++;
		}
		return urlWithParams.toString();
	}
}
