/*
 * Base for the app's Robolectric tests. startRadio writes a two-title station into a temporary
 * folder and serves it on the broker URL's port, and launch hosts Home under the tab activity.
 * waitFor then pumps the main looper until the background threads have brought the app to a state.
 * launchPlaying starts the radio before launch, since the app asks the broker for its stream once
 * launched. The @After method stops the app's stream and the radio after every test, and tracked
 * and notifications read what the app sent to analytics and the notification manager.
 */
package br.com.jaltatro.mirante_am;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;

import com.google.android.gms.analytics.Tracker;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import stubradio.RadioServer;

/**
 * Starts the stub radio and launches the app as Android joins it. Robolectric's TabHost starts no
 * tab activity, so the host's part is done here: each tab's activity gets the tab activity as its
 * parent, and Home is made during the tab activity's creation, as the first tab is.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	JaltaTroApplication app = (JaltaTroApplication) RuntimeEnvironment.getApplication();
	RadioServer radio;
	ActivityController<JaltaTroActivity> tabs;
	ActivityController<HomeActivity> homeTab;
	HomeActivity home;

	/** Serves under key a station of two titles, each two metadata intervals long. */
	void startRadio(String key) throws IOException {
		// The folder name reaches the app as RadioServer's icy-name header.
		File station = folder.newFolder("Mirante");
		// Each file name, minus .aac, becomes the StreamTitle in "Cantor-Musica" form; at 2 * 8192
		// bytes and 16000 bytes a second, each title plays about one second.
		for (String title : new String[] {"Cantor1-Musica1", "Cantor2-Musica2"}) {
			byte[] audio = new byte[2 * RadioServer.METAINT];
			// Seeded by the title, so the bytes are the same on every run; their content is never
			// decoded.
			new Random(title.hashCode()).nextBytes(audio);
			try (FileOutputStream out = new FileOutputStream(new File(station, title + ".aac"))) {
				out.write(audio);
			}
		}
		// Only the port of the app's broker URL is used, and RadioServer binds it on loopback.
		int port = Uri.parse(app.getString(R.string.app_broker_url)).getPort();
		radio = new RadioServer(port, Collections.singletonMap(key, station));
		radio.start();
	}

	void launch() {
		// Only create here: Home is hosted after the tab activity's onCreate but before its start
		// and resume.
		tabs = Robolectric.buildActivity(JaltaTroActivity.class).create();
		homeTab = host(HomeActivity.class);
		home = homeTab.get();
		tabs.start().postCreate(null).resume().visible().windowFocusChanged(true);
		// The tab activity's focus event does not reach Home, so Home gets its own.
		homeTab.windowFocusChanged(true);
	}

	/** Launches the app on the stub radio serving the app's key, and waits until it plays. */
	void launchPlaying() throws Exception {
		startRadio(app.getString(R.string.key));
		launch();
		waitFor(() -> app.playing);
	}

	<T extends Activity> ActivityController<T> host(Class<T> tab) {
		// The parent is set before setup (create, start, postCreate, resume, visible) so getParent
		// already answers during the tab's onCreate.
		ActivityController<T> child = Robolectric.buildActivity(tab);
		shadowOf(child.get()).setParent(tabs.get());
		return child.setup();
	}

	@After
	public void stopRadio() {
		app.stopStream();
		// radio stays null in tests that never call startRadio.
		if (radio != null)
			radio.stop();
	}

	/** Runs the main looper, letting the player's and the broker's threads work, until condition holds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Each round sleeps 20 ms of real time and moves the paused looper 20 ms, so about 500
		// rounds fit before "timed out".
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	static int resId(Drawable drawable) {
		return shadowOf(drawable).getCreatedFromResId();
	}

	List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	List<String> tracked() {
		List<String> screens = new ArrayList<String>();
		// Screen names in the order the hits were sent; JobsTest counts "/Audiencia" and reads the
		// last one.
		for (Map<String, String> hit : app.getTracker(JaltaTroApplication.TrackerName.APP_TRACKER).hits)
			screens.add(hit.get(Tracker.SCREEN_NAME));
		return screens;
	}
}
