// Stand-in for Google's analytics tracker: sends nothing and keeps each hit, with the screen name
// it was sent under, so a run can see what was tracked.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

	public static final String SCREEN_NAME = "&cd";

	public final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
	private String screenName;

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public synchronized void send(Map<String, String> hit) {
		Map<String, String> kept = new HashMap<String, String>(hit);
		kept.put(SCREEN_NAME, screenName);
		hits.add(kept);
	}
}
