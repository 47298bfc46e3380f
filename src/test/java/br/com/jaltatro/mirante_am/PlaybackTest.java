package br.com.jaltatro.mirante_am;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PlaybackTest extends AppTest {

	@Test
	public void playButtonTogglesStopAndPlay() throws Exception {
		launchPlaying();

		app.playStop.performClick();
		assertFalse(app.playing);
		waitFor(() -> resId(app.playStop.getBackground()) == R.drawable.btn_play);

		app.playStop.performClick();
		waitFor(() -> app.playing && resId(app.playStop.getBackground()) == R.drawable.btn_stop);
	}

	@Test
	public void unknownKeyGivesErrorAndPlayAsksTheBrokerAgain() throws Exception {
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
	public void streamThatCannotBeOpenedGivesErrorToast() throws Exception {
		launchPlaying();
		app.playStop.performClick();

		app.setStreamUrl(app.getString(R.string.app_broker_url) + "/stream/sem_estacao");
		app.playStop.performClick();
		waitFor(() -> app.getString(R.string.erro_ao_reproduzir_o_audio).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(app.playing);
	}

	@Test
	public void titleFormsFillSingerAndSong() {
		launch();
		String[][] cases = {
				{"Cantor-Musica", "Cantor", "Musica"},
				{"Cantor-Musica==", "Cantor", "Musica"},
				{"Vinheta", "Vinheta", ""},
		};
		for (String[] c : cases) {
			app.playerMetadata("StreamTitle", c[0]);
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
		assertFalse(app.playing);

		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		waitFor(() -> app.playing);
	}
}
