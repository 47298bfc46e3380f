// Stand-in for Google's ad service, which is not rebuilt here: an ad view that shows nothing.
package com.google.android.gms.ads;

public class AdView {

	/**
	 * Empty here, whereas the real AdView.destroy releases the ad.
	 */
	public void destroy() {
	}
}
