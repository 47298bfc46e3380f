// Replacement for the app's broker and its radio's ICY stream server, outside servers that can't be
// had here. One server on the JDK's HTTP server, on this machine's loopback:
//   GET /getStreamAddress/<key>  "0;<key>;<stream URL>" for a station served under that key,
//                                "1;<key>" for any other key.
//   GET /stream/<key>            the station's audio files one after another, looping like a radio,
//                                paced at BYTES_PER_SECOND; asked with "Icy-MetaData: 1", a metadata
//                                block follows every METAINT audio bytes, titled by the playing file's
//                                name without extension.
// Run alone: java -cp target/classes stubradio.RadioServer <port> <key> <station folder> [<key> <folder>]...
package stubradio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RadioServer {

	public static final int METAINT = 8192;
	public static final int BYTES_PER_SECOND = 16000;

	private final Map<String, File> stations;
	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();

	public RadioServer(int port, Map<String, File> stations) throws IOException {
		this.stations = stations;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(executor);
		server.createContext("/getStreamAddress/", this::broker);
		server.createContext("/stream/", this::stream);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void broker(HttpExchange exchange) throws IOException {
		String key = exchange.getRequestURI().getPath().substring("/getStreamAddress/".length());
		String reply = stations.containsKey(key)
				? "0;" + key + ";http://" + exchange.getRequestHeaders().getFirst("Host") + "/stream/" + key
				: "1;" + key;
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private void stream(HttpExchange exchange) throws IOException {
		String key = exchange.getRequestURI().getPath().substring("/stream/".length());
		File station = stations.get(key);
		File[] files = station == null ? null : station.listFiles(f -> f.isFile() && f.length() > 0);
		if (files == null || files.length == 0) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		Arrays.sort(files);
		boolean icy = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
		exchange.getResponseHeaders().set("Content-Type", "audio/aac");
		exchange.getResponseHeaders().set("icy-name", station.getName());
		exchange.getResponseHeaders().set("icy-br", String.valueOf(BYTES_PER_SECOND * 8 / 1000));
		if (icy)
			exchange.getResponseHeaders().set("icy-metaint", String.valueOf(METAINT));
		exchange.sendResponseHeaders(200, 0);
		byte[] chunk = new byte[METAINT];
		int filled = 0;
		try (OutputStream out = exchange.getResponseBody()) {
			for (int i = 0; ; i = (i + 1) % files.length) {
				byte[] metadata = metadata(files[i].getName().replaceFirst("\\.[^.]*$", ""));
				try (InputStream in = new FileInputStream(files[i])) {
					int n;
					while ((n = in.read(chunk, filled, METAINT - filled)) > 0) {
						filled += n;
						if (filled < METAINT)
							continue;
						out.write(chunk);
						if (icy)
							out.write(metadata);
						out.flush();
						filled = 0;
						// Pacing is per chunk: 8192 * 1000 / 16000 = 512 ms after each, so audio
						// arrives in bursts, and the metadata bytes are not counted.
						Thread.sleep(METAINT * 1000L / BYTES_PER_SECOND);
					}
				}
			}
		} catch (IOException | InterruptedException e) {
			// The listener left or the server stopped.
		}
	}

	/** ICY metadata: one length byte counting 16-byte blocks, then the text padded with zeros. */
	static byte[] metadata(String title) {
		byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
		int blocks = (text.length + 15) / 16;
		byte[] block = new byte[1 + blocks * 16];
		block[0] = (byte) blocks;
		System.arraycopy(text, 0, block, 1, text.length);
		return block;
	}

	public static void main(String[] args) throws IOException {
		Map<String, File> stations = new LinkedHashMap<>();
		for (int i = 1; i + 1 < args.length; i += 2)
			stations.put(args[i], new File(args[i + 1]));
		new RadioServer(Integer.parseInt(args[0]), stations).start();
		System.out.println("Radio stub on port " + args[0] + ", stations " + stations.keySet());
	}
}
