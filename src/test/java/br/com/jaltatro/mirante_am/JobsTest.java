/*
 * Tests of the app's side jobs on a launched app, most without the radio: sharing, the volume
 * gauge, analytics tracking, WatchDog timing, the Mais links, quitting through the menu or Back,
 * the banner header and the Info tab. Each drives the app through its views or the tab activity.
 * It reads the outcome from Robolectric shadows: started intents, the paused main looper, alert
 * dialogs, the web view and the tracker hits. ShadowRenderedPage is installed only in the banner
 * test, where its static hasImages flag picks what the page reports.
 */
package br.com.jaltatro.mirante_am;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import br.com.jaltatro.mirante_am.system.WatchDog;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JobsTest extends AppTest {

	/** Answers documentHasImages as the page renderer would, for a page with or without images. */
	@Implements(WebView.class)
	public static class ShadowRenderedPage extends ShadowWebView {
		/**
		 * Static, so it must be set before each onPageFinished call it should affect.
		 */
		static boolean hasImages;

		@Implementation
		protected void documentHasImages(Message response) {
			// The reply goes to the handler the app passed, on the main looper, so callers must
			// idle before reading its effect.
			response.arg1 = hasImages ? 1 : 0;
			response.sendToTarget();
		}
	}

	private Intent nextStarted() {
		// Pops the oldest started intent not yet read, so consecutive calls see consecutive
		// starts.
		return shadowOf(app).getNextStartedActivity();
	}

	private static boolean press(Activity tab, int keyCode) {
		// Returns whether the tab consumed the key.
		return tab.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	private static void idle() {
		// Runs only tasks already due; delayed posts need idleFor.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void shareNamesSongAndSingerOnlyWhenBothAreKnown() {
		launch();
		app.cantor.setText("Cantor");
		app.musica.setText("Musica");
		home.findViewById(R.id.btn_share).performClick();
		// The share button starts a chooser, so the text is read from the intent it wraps.
		Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Estou ouvindo Musica (Cantor) pelo App Mirante AM", share.getStringExtra(Intent.EXTRA_TEXT));

		// With the song empty the generic text is used, even though the singer is still set.
		app.musica.setText("");
		home.findViewById(R.id.btn_share).performClick();
		share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Estou ouvindo o App Mirante AM", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void gaugeShowsMusicVolumeAndVolumeKeysStayInHome() {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Gauge expectations: volume 5 of 10 shows v7, 10 shows leftslide, and 0 (in the tracking
		// test) shows rightslide.
		shadowOf(audio).setStreamMaxVolume(10);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		launch();
		ImageView gauge = home.findViewById(R.id.gaugeBar);
		assertEquals(R.drawable.v7, resId(gauge.getBackground()));

		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
		// Home sees the new volume only once looper time passes, hence the 250 ms before reading
		// the gauge.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		assertEquals(R.drawable.leftslide, resId(gauge.getBackground()));

		// Volume keys are consumed by Home without the closing dialog that Back opens.
		assertTrue(press(home, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertTrue(press(home, KeyEvent.KEYCODE_VOLUME_UP));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void tracksAudienceEveryMinuteAndEachTabChange() {
		launch();
		// Lets launch-time posts run so the baseline count includes any hit sent at start.
		idle();
		int audience = Collections.frequency(tracked(), "/Audiencia");
		// One minute of looper time must add exactly one "/Audiencia" hit.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals(audience + 1, Collections.frequency(tracked(), "/Audiencia"));

		TabHost tabHost = tabs.get().findViewById(android.R.id.tabhost);
		tabHost.setCurrentTabByTag("Info");
		idle();
		assertEquals("/Info", tracked().get(tracked().size() - 1));

		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Volume drops to 0 while Info shows; after only idle(), Home's gauge must already read
		// rightslide.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		tabHost.setCurrentTabByTag("Home");
		idle();
		assertEquals("/Home", tracked().get(tracked().size() - 1));
		assertEquals(R.drawable.rightslide, resId(((ImageView) home.findViewById(R.id.gaugeBar)).getBackground()));

		// A destroyed Home neither tracks nor registers itself again once its posted runs are done.
		homeTab.pause().stop().destroy();
		// This first minute drains runs posted before destroy; the count is taken after it, and
		// homeActivity is cleared so that a run setting it again fails the final assertNull.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		audience = Collections.frequency(tracked(), "/Audiencia");
		app.homeActivity = null;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals(audience, Collections.frequency(tracked(), "/Audiencia"));
		assertNull(app.homeActivity);
	}

	@Test
	public void watchDogStartedTwiceActsOncePerPeriod() {
		int[] actions = {0};
		WatchDog watch = new WatchDog(app, true, 1000) {
			@Override
			protected void onAction() {
				actions[0]++;
			}
		};
		// Three actions in 2500 ms with a 1000 ms period fit one chain acting at 0, 1000 and 2000
		// ms; two chains would count six.
		watch.start();
		watch.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertEquals(3, actions[0]);
	}

	@Test
	public void maisButtonsOpenTheirLinksAndEmptyOnesHide() {
		launch();
		Activity mais = host(MaisActivity.class).get();
		// Without the Facebook and Twitter apps installed, their buttons open web URLs; once the
		// packages are installed in the shadow PackageManager, the same buttons open app URIs.
		assertEquals(app.getString(R.string.url_facebook), clicked(mais, R.id.facebookButton));
		assertEquals("https://twitter.com/miranteam", clicked(mais, R.id.twitterButton));
		// Inside this loop, app is the package name and hides the app field.
		for (String app : new String[] {"com.facebook.katana", "com.twitter.android"}) {
			PackageInfo installed = new PackageInfo();
			installed.packageName = app;
			shadowOf(mais.getPackageManager()).installPackage(installed);
		}
		assertEquals("fb://profile/100000000000001", clicked(mais, R.id.facebookButton));
		assertEquals("twitter://user?screen_name=miranteam", clicked(mais, R.id.twitterButton));
		assertEquals(app.getString(R.string.url_instagram), clicked(mais, R.id.instagramButton));
		assertEquals(app.getString(R.string.url_youtube), clicked(mais, R.id.youtubeButton));
		assertEquals(app.getString(R.string.url_flickr), clicked(mais, R.id.flickrButton));
		assertEquals(app.getString(R.string.fale_conosco), clicked(mais, R.id.faleconoscoButton));

		for (int empty : new int[] {R.id.orkutButton, R.id.myspaceButton}) {
			Button button = mais.findViewById(empty);
			assertEquals(View.INVISIBLE, button.getVisibility());
			assertEquals(0, button.getMaxWidth());
			assertEquals(0, button.getMaxHeight());
			assertFalse(button.hasOnClickListeners());
		}
	}

	private String clicked(Activity mais, int button) {
		mais.findViewById(button).performClick();
		// Fails unless the click started an ACTION_VIEW intent; returns that intent's data URI.
		Intent open = nextStarted();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		return open.getDataString();
	}

	@Test
	public void sairTerminatesAndFinishesWithoutEndingTheTests() throws Exception {
		launchPlaying();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// Playing holds exactly one wifi lock, which Sair must release.
		assertEquals(1, shadowOf(wifi).getActiveLockCount());

		RoboMenu menu = new RoboMenu(tabs.get());
		tabs.get().onCreateOptionsMenu(menu);
		MenuItem sair = menu.getItem(0);
		assertEquals("Sair", sair.getTitle().toString());
		// Turns System.exit into a SecurityException so the test JVM keeps running; the empty
		// checkPermission allows everything else, including the reset in finally.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("System.exit(" + status + ")");
			}

			@Override
			public void checkPermission(Permission perm) {
			}
		});
		try {
			tabs.get().onOptionsItemSelected(sair);
			fail("System.exit was not reached");
		} catch (SecurityException exit) {
			assertEquals("System.exit(0)", exit.getMessage());
		} finally {
			System.setSecurityManager(null);
		}

		// These run after the intercepted exit, so they see what Sair did before calling
		// System.exit; a later call ringing then going idle must not create a player.
		assertFalse(app.playing);
		assertEquals(0, shadowOf(wifi).getActiveLockCount());
		assertTrue(notifications().isEmpty());
		assertTrue(tabs.get().isFinishing());
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertNull(app.player);
	}

	@Test
	public void backFromEveryTabAsksBeforeClosing() throws Exception {
		launchPlaying();
		// The same Back question must come from Home, Mais and Info alike; Info reaches it through
		// its parent.
		Activity[] tabActivities = {home, host(MaisActivity.class).get(), host(InfoActivity.class).get()};
		for (Activity tab : tabActivities) {
			assertTrue(press(tab, KeyEvent.KEYCODE_BACK));
			AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(app.getString(R.string.deseja_fechar_o_aplicativo), shadowOf(ask).getMessage().toString());
			// The negative button must leave the app open and still playing.
			ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			idle();
			assertFalse(ask.isShowing());
			assertFalse(tabs.get().isFinishing());
			assertTrue(app.playing);
		}

		// Accepting from the Info tab must stop playback, clear the notification and finish the
		// tab activity.
		press(tabActivities[2], KeyEvent.KEYCODE_BACK);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(app.playing);
		assertTrue(notifications().isEmpty());
		assertTrue(tabs.get().isFinishing());
	}

	@Test
	@Config(shadows = ShadowRenderedPage.class)
	public void bannerHeaderLoadsShowsOnImagesOpensLinksOutsideAndCloses() {
		launch();
		WebView webview = tabs.get().findViewById(R.id.webview);
		View header = tabs.get().findViewById(R.id.bannerHeader);
		View close = tabs.get().findViewById(R.id.btn_close_header);
		tabs.get().showHeader();
		// With no banner_header_url set, showHeader loads nothing.
		assertNull(shadowOf(webview).getLastLoadedUrl());

		String banner = "http://localhost:18089/banner.html";
		// Nothing is fetched from this URL; the page's finish is reported by hand through the
		// client.
		app.banner_header_url = banner;
		tabs.get().showHeader();
		assertEquals(banner, shadowOf(webview).getLastLoadedUrl());
		assertTrue(webview.getSettings().getJavaScriptEnabled());
		assertTrue(webview.getSettings().getDomStorageEnabled());

		WebViewClient client = shadowOf(webview).getWebViewClient();
		ShadowRenderedPage.hasImages = false;
		// A page without images leaves the header GONE; with images it shows the header and its
		// close button and animates it down to y 0.
		client.onPageFinished(webview, banner);
		idle();
		assertEquals(View.GONE, header.getVisibility());
		ShadowRenderedPage.hasImages = true;
		client.onPageFinished(webview, banner);
		idle();
		assertEquals(View.VISIBLE, header.getVisibility());
		assertEquals(View.VISIBLE, close.getVisibility());
		assertEquals(0f, endY(header.getAnimation()), 0f);

		String link = "https://www.miranteam.com.br/promocao";
		// A link in the banner is taken over by the client (true) and opened by a started intent
		// carrying the same URL.
		assertTrue(client.shouldOverrideUrlLoading(webview, link));
		assertEquals(link, nextStarted().getDataString());

		close.performClick();
		// -100 means the close animation leaves the header 100 px above its place.
		assertEquals(-100f, endY(header.getAnimation()), 0f);
	}

	/** Where an animation leaves its view, up or down. */
	private static float endY(Animation animation) {
		// Sizes of 1 keep relative values as given; the first getTransformation sets the start
		// time, and 10000 ms later any animation shorter than that is at its end, whose vertical
		// translation is returned.
		animation.initialize(1, 1, 1, 1);
		Transformation end = new Transformation();
		animation.getTransformation(0, end);
		animation.getTransformation(10000, end);
		float[] values = new float[9];
		end.getMatrix().getValues(values);
		return values[Matrix.MTRANS_Y];
	}

	@Test
	public void infoTabShowsNameVersionAndPhone() {
		launch();
		Activity info = host(InfoActivity.class).get();
		List<String> texts = new ArrayList<String>();
		// The content view's first child is the info layout's root; every direct child must be a
		// TextView (name, version, phone) or the cast throws.
		ViewGroup root = (ViewGroup) ((ViewGroup) info.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < root.getChildCount(); i++)
			texts.add(((TextView) root.getChildAt(i)).getText().toString());
		assertEquals(List.of("Mirante AM", app.getString(R.string.app_version), app.getString(R.string.info_telefone)), texts);
	}
}
