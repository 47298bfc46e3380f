// Stand-in for Google's analytics service, which is not rebuilt here: it sends nothing, and its
// trackers keep in memory the hits they were sent.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics instance;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null)
			instance = new GoogleAnalytics();
		return instance;
	}

	/**
	 * trackingId is ignored here; the real library sends the tracker's hits under that ID.
	 */
	public Tracker newTracker(String trackingId) {
		return new Tracker();
	}
}
