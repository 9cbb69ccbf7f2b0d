package com.obvevia.idcardm;

import com.sun.net.httpserver.HttpServer;
import host.Host;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Portable radio, radio block, radio admin and voice ranges (jobs J49-J52). Streams are a short MP3 tone served on
 * 127.0.0.1; the client's radio decodes it with JLayer and plays it on Java Sound's default line (ALSA's null device).
 */
class RadioJobsTest {
	private static final List<String> HITS = new CopyOnWriteArrayList<>();
	private static HttpServer http;
	private static String url;

	@BeforeAll
	static void serveTone() throws IOException {
		byte[] mp3;
		try (InputStream in = RadioJobsTest.class.getResourceAsStream("/radio/tone.mp3")) {
			mp3 = in.readAllBytes();
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			HITS.add(ex.getRequestURI().getPath());
			ex.sendResponseHeaders(200, mp3.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(mp3);
			} catch (IOException ignored) { // the client closed the stream early (stop)
			}
		});
		http.start();
		url = "http://127.0.0.1:" + http.getAddress().getPort();
	}

	@AfterAll
	static void stopServing() {
		http.stop(0);
	}

	private static boolean within(int seconds, BooleanSupplier ok) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!ok.getAsBoolean()) {
			if (System.currentTimeMillis() > end) return false;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return true;
	}

	// The client's stream threads for a stream key part (RadioStreamClient names them after the key).
	private static boolean streaming(String keyPart) {
		return Thread.getAllStackTraces().keySet().stream()
				.anyMatch(t -> t.isAlive() && t.getName().startsWith("idcardm-radio-stream-") && t.getName().contains(keyPart));
	}

	// Frames written so far to the open output lines of Java Sound: decoded audio really played.
	private static long framesPlayed() {
		long n = 0;
		for (Mixer.Info info : AudioSystem.getMixerInfo()) {
			for (Line line : AudioSystem.getMixer(info).getSourceLines()) {
				if (line.isOpen() && line instanceof DataLine d) n += d.getLongFramePosition();
			}
		}
		return n;
	}

	private static String store(String file) throws IOException {
		return Files.readString(Path.of(System.getProperty("host.configDir"), "idcardm", file));
	}

	@Test
	void portableRadioSavesItsPlaylistAndPlaysTheStream() {
		Host host = HostSupport.start("");
		host.run("join Ali", "Ali give idcardm:radio", "Ali hotbar 1", "Ali sneak on", "Ali use");
		host.run("type 1 ", "click Add");
		assertTrue(host.exec("screen").contains("\"URL kosong.\""));
		host.run("type 1 " + url + "/p/a.mp3", "click Add", "click Volume", "click Volume", "click Volume", "click Volume", "click Volume");
		String out = host.exec("click Save");
		assertTrue(out.contains("[Ali] -> idcardm:radio_url_set"), out);
		assertTrue(out.contains("[Ali] chat: [RADIO] Playlist URL disimpan. Mode: PUBLIC | Vol: 50% | Music: ON"), out);
		host.run("close", "Ali use");
		String screen = host.exec("screen"); // the editor reopens with what the stack holds
		assertTrue(screen.contains("\"1. a.mp3\"") && screen.contains("[Volume: 50%]"), screen);
		out = host.run("close", "Ali sneak off", "Ali use");
		assertTrue(out.contains("[Ali] <- idcardm:radio_stream_control") && out.contains("[Ali] chat: [RADIO] ON | City Pop | PUBLIC | PLAY ALL"), out);
		assertTrue(within(10, () -> HITS.contains("/p/a.mp3") && streaming("portable:") && framesPlayed() > 0), "stream not played");
		String hud = host.exec("hud");
		assertTrue(hud.contains("\"Now Playing\"") && hud.contains("\"a.mp3 | 50%\""), hud);
		out = host.exec("Ali use");
		assertTrue(out.contains("[Ali] chat: [RADIO] OFF"), out);
		assertTrue(within(10, () -> !streaming("portable:")), "stream not stopped");
	}
}
