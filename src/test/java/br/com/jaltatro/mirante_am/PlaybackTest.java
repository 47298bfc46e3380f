/*
 * Tests of playback control and its failures, against the stub radio or a bare HTTP server on the
 * broker's port. They cover the play/stop button, an unknown station key, a broker error, a stream
 * URL with no station behind it, how StreamTitle is split into singer and song, and stopping for a
 * phone call. Errors are read from the latest toast and polled with waitFor, because they come
 * from the broker and player threads.
 */
package br.com.jaltatro.mirante_am;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public class PlaybackTest extends AppTest {

	@Test
	public void playButtonTogglesStopAndPlay() throws Exception {
		// A buffer report before Home has set the button changes nothing.
		app.playerPCMFeedBuffer(true, 0, 0);
		launchPlaying();

		app.playStop.performClick();
		assertFalse(app.playing);
		// playing drops at once, but the button image changes only after the player's threads
		// report, so it is polled.
		waitFor(() -> resId(app.playStop.getBackground()) == R.drawable.btn_play);

		app.playStop.performClick();
		waitFor(() -> app.playing && resId(app.playStop.getBackground()) == R.drawable.btn_stop);
	}

	@Test
	public void unknownKeyGivesErrorAndPlayAsksTheBrokerAgain() throws Exception {
		// A key other than the app's makes the broker answer "1;<key>"; after the Recebendo toast,
		// Play must ask the broker again and fail the same way.
		startRadio("outra_radio");
		launch();
		String error = app.getString(R.string.erro_ao_reproduzir_o_audio);
		waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));

		app.playStop.performClick();
		assertEquals(app.getString(R.string.recebendo_audio), ShadowToast.getTextOfLatestToast());
		waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(app.playing);
	}

	@Test
	public void brokerHttpErrorGivesErrorToast() throws Exception {
		int port = Uri.parse(app.getString(R.string.app_broker_url)).getPort();
		// With no contexts registered, the JDK server answers every request 404.
		HttpServer broker = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		broker.start();
		try {
			launch();
			waitFor(() -> app.getString(R.string.erro_ao_reproduzir_o_audio).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			broker.stop(0);
		}
	}

	@Test
	public void streamThatCannotBeOpenedGivesErrorToast() throws Exception {
		launchPlaying();
		// The first click stops the radio; the URL then names a key with no station, which
		// RadioServer answers 404.
		app.playStop.performClick();

		app.setStreamUrl(app.getString(R.string.app_broker_url) + "/stream/sem_estacao");
		app.playStop.performClick();
		waitFor(() -> app.getString(R.string.erro_ao_reproduzir_o_audio).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(app.playing);
	}

	@Test
	public void titleFormsFillSingerAndSong() {
		launch();
		// Trailing "-" and "=" are cut from the song, and a title without "-" goes wholly to the
		// singer: "Cantor-M-==" gives "Cantor" and "M".
		String[][] cases = {
				{"Cantor-Musica", "Cantor", "Musica"},
				{"Cantor-Musica==", "Cantor", "Musica"},
				{"Vinheta", "Vinheta", ""},
				{"Cantor--", "Cantor", ""},
				{"Cantor-M-==", "Cantor", "M"},
				{"Cantor-", "Cantor", ""},
		};
		for (String[] c : cases) {
			app.playerMetadata("StreamTitle", c[0]);
			// Other metadata between titles must leave both fields as set.
			app.playerMetadata("icy-genre", "Outro-Campo");
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(c[1], app.cantor.getText().toString());
			assertEquals(c[2], app.musica.getText().toString());
		}
	}

	@Test
	public void incomingCallStopsAndIdlePlaysAgain() throws Exception {
		launchPlaying();
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		// Ringing stops playback at once; the restart on idle happens on other threads and is
		// polled.
		assertFalse(app.playing);

		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		waitFor(() -> app.playing);

		// Stopped by the user, the radio stays stopped after the next call.
		app.playStop.performClick();
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		// A null player shows that the second idle state started nothing.
		assertNull(app.player);
	}
}
