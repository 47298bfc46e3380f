// Replacement for the AAC player library's MultiPlayer, which no registry serves. It opens an ICY
// stream on its own thread, reports the icy-* headers and each new StreamTitle, and reads and
// counts the audio bytes. Decoding and sound output are the device's part and are stood in: the
// audio is not decoded.
package com.spoledge.aacdecoder;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MultiPlayer {

	private static final int STOP_WAIT_MS = 3000;
	private static final String TITLE_START = "StreamTitle='";

	private final PlayerCallback callback;
	private volatile boolean stopped;
	private volatile HttpURLConnection connection;
	private Thread thread;

	public MultiPlayer(PlayerCallback callback) {
		this.callback = callback;
	}

	public synchronized void playAsync(final String url) {
		stopped = false;
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				play(url);
			}
		}, "MultiPlayer");
		thread.start();
	}

	/**
	 * Ends the stream and waits for its thread, which reports playerStopped. A player that never
	 * played reports nothing.
	 */
	public void stop() {
		Thread playing;
		synchronized (this) {
			playing = thread;
			thread = null;
		}
		if (playing == null)
			return;
		stopped = true;
		HttpURLConnection c = connection;
		if (c != null)
			c.disconnect();
		try {
			playing.join(STOP_WAIT_MS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * This player never calls playerAudioTrackCreated, while the real library reports the
	 * AudioTrack it creates.
	 */
	private void play(String url) {
		long audioBytes = 0;
		int kbps = 0;
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			connection = c;
			c.setRequestProperty("Icy-MetaData", "1");
			InputStream in = c.getInputStream();
			int metaint = 0;
			for (Map.Entry<String, List<String>> header : c.getHeaderFields().entrySet()) {
				String name = header.getKey() == null ? "" : header.getKey().toLowerCase(Locale.US);
				if (!name.startsWith("icy-"))
					continue;
				String value = header.getValue().get(0);
				if (name.equals("icy-metaint"))
					metaint = Integer.parseInt(value.trim());
				else if (name.equals("icy-br"))
					kbps = Integer.parseInt(value.trim());
				callback.playerMetadata(name, value);
			}
			callback.playerStarted();
			byte[] audio = new byte[metaint > 0 ? metaint : 4096];
			String title = null;
			while (!stopped) {
				int n = fill(in, audio);
				if (n <= 0)
					break;
				audioBytes += n;
				// Reported on this player's thread, as a decoder reports its buffer.
				callback.playerPCMFeedBuffer(true, toMs(n, kbps), toMs(audio.length, kbps));
				if (metaint <= 0 || n < audio.length)
					continue;
				int blocks = in.read();
				if (blocks < 0)
					break;
				byte[] meta = new byte[blocks * 16];
				if (fill(in, meta) < meta.length)
					break;
				String t = streamTitle(new String(meta, "UTF-8"));
				if (t != null && !t.equals(title)) {
					title = t;
					callback.playerMetadata("StreamTitle", t);
				}
			}
			in.close();
		} catch (Exception e) {
			if (!stopped)
				callback.playerException(e);
		} finally {
			callback.playerStopped(toMs(audioBytes, kbps));
		}
	}

	/** Reads until buffer is full or the stream ends; returns how many bytes it holds. */
	private static int fill(InputStream in, byte[] buffer) throws IOException {
		int filled = 0;
		while (filled < buffer.length) {
			int n = in.read(buffer, filled, buffer.length - filled);
			if (n < 0)
				break;
			filled += n;
		}
		return filled;
	}

	private static String streamTitle(String metadata) {
		int start = metadata.indexOf(TITLE_START);
		if (start < 0)
			return null;
		start += TITLE_START.length();
		int end = metadata.indexOf("';", start);
		return end < 0 ? null : metadata.substring(start, end);
	}

	private static int toMs(long bytes, int kbps) {
		return kbps > 0 ? (int) (bytes * 8 / kbps) : 0;
	}
}
