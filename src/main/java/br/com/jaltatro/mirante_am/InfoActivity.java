/*
 * Info tab activity: shows the info layout and hands every key press to the tab activity hosting
 * it.
 */
package br.com.jaltatro.mirante_am;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * Info tab: the app's name, version and phone.
 */
public class InfoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);
	}

	/**
	 * The cast needs a JaltaTroActivity parent; with no parent, or another kind, this throws.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// All keys, including Back, are handled by the tab host.
		return ((JaltaTroActivity)this.getParent()).onKeyDown(keyCode, event);
	}
}
