/*
 * One end-to-end run of the app's start on the stub radio, with two accounts on the device and the
 * station served under the app's key. It checks the three tab labels and icons and that Home is
 * the activity the tab activity keeps. It also checks which account became app.gmail and that the
 * notification is ongoing. Then it waits for the status text, the stop button and both titles as
 * RadioServer streams them.
 */
package br.com.jaltatro.mirante_am;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;

/** The app's start: `mvn -B test -Dtest=LaunchTest` launches it on the stub radio. */
public class LaunchTest extends AppTest {

	@Test
	public void startsWithThreeTabsNotificationAccountAndPlaysTheRadio() throws Exception {
		AccountManager accounts = AccountManager.get(app);
		shadowOf(accounts).addAccount(new Account("ouvinte@exemplo.com", "com.exemplo"));
		// Only the com.google account is expected as app.gmail, so the account added first must be
		// passed over.
		shadowOf(accounts).addAccount(new Account("ouvinte@gmail.com", "com.google"));
		startRadio(app.getString(R.string.key));

		launch();

		TabHost tabHost = tabs.get().findViewById(android.R.id.tabhost);
		String[] labels = {"Home", "Mais", "Info"};
		int[] icons = {R.drawable.menu_radio, R.drawable.menu_mais, R.drawable.menu_info};
		for (int i = 0; i < labels.length; i++) {
			tabHost.setCurrentTab(i);
			assertEquals(labels[i], tabHost.getCurrentTabTag());
			// The indicator view comes from the current tab spec's shadow.
			View indicator = shadowOf(shadowOf(tabHost).getCurrentTabSpec()).getIndicatorAsView();
			assertEquals(labels[i], ((TextView) indicator.findViewById(R.id.tabsText)).getText().toString());
			assertEquals(icons[i], resId(((ImageView) indicator.findViewById(R.id.tabsIcon)).getDrawable()));
		}
		assertSame(home, tabs.get().getHomeActivity());
		assertEquals("ouvinte@gmail.com", app.gmail);
		Notification notification = notifications().get(0);
		assertNotEquals(0, notification.flags & Notification.FLAG_ONGOING_EVENT);

		waitFor(() -> "Ouvindo".equals(app.status.getText().toString()));
		assertEquals(R.drawable.btn_stop, resId(app.playStop.getBackground()));
		// Files play in sorted order, so Cantor1 comes first and Cantor2 about a second later,
		// well within waitFor's 10 s.
		waitFor(() -> "Cantor1".equals(app.cantor.getText().toString()) && "Musica1".equals(app.musica.getText().toString()));
		waitFor(() -> "Cantor2".equals(app.cantor.getText().toString()) && "Musica2".equals(app.musica.getText().toString()));
	}
}
