/*
 * Exercises the portable radio, radio block, radio admin commands and voice modes through scripted
 * hosts, checking both the replies and that audio really plays. A @BeforeAll HTTP server on a free
 * local port answers every path with the same MP3 bytes and records each requested path in HITS,
 * with url holding its base. within polls a condition until a deadline, and is paired with
 * streaming, which looks for live client stream threads by name, and framesPlayed, which sums
 * frame positions of open Java Sound output lines. The server is stopped once after all tests.
 */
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
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Portable radio, radio block, radio admin and voice ranges. Streams are a short MP3 tone served on
 * 127.0.0.1; the client's radio decodes it with JLayer and plays it on Java Sound's default line (ALSA's null device).
 */
class RadioJobsTest {
	/**
	 * Server threads append while the test thread calls contains, hence a concurrent list; paths
	 * pile up across tests, so each test uses its own prefix (/p, /s, /r, /b, /m) to keep its
	 * checks apart.
	 */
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
		// The root context catches every path, so any file name under url gets the tone.
		http.createContext("/", ex -> {
			HITS.add(ex.getRequestURI().getPath());
			// The declared length matches the bytes written, so the client can read the stream to
			// its end.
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
		// stop(0) shuts the server down without waiting for open exchanges.
		http.stop(0);
	}

	private static boolean within(int seconds, BooleanSupplier ok) {
		// Multiplying by 1000L keeps the deadline in long arithmetic.
		long end = System.currentTimeMillis() + seconds * 1000L;
		// The condition is checked before each 50 ms sleep, so one already true costs no wait;
		// within(10, ...) tries about 200 times, and an interrupt ends it with false.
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
		// The key part may appear anywhere after the prefix, e.g. "40,64,40" matches the stream of
		// the block at those coordinates.
		return Thread.getAllStackTraces().keySet().stream()
				.anyMatch(t -> t.isAlive() && t.getName().startsWith("idcardm-radio-stream-") && t.getName().contains(keyPart));
	}

	// Frames written so far to the open output lines of Java Sound: decoded audio really played.
	private static long framesPlayed() {
		long n = 0;
		for (Mixer.Info info : AudioSystem.getMixerInfo()) {
			for (Line line : AudioSystem.getMixer(info).getSourceLines()) {
				// Only open DataLines count, so a closed line drops out of the sum; a result above
				// 0 means some open line has advanced.
				if (line.isOpen() && line instanceof DataLine d) n += d.getLongFramePosition();
			}
		}
		return n;
	}

	@Test
	void portableRadioSavesItsPlaylistAndPlaysTheStream() {
		Host host = HostSupport.start("");
		host.run("join Ali", "Ali give idcardm:radio", "Ali hotbar 1", "Ali sneak on", "Ali use");
		// An empty URL is refused and the message is shown on the screen.
		host.run("type 1 ", "click Add");
		assertTrue(host.exec("screen").contains("\"URL kosong.\""));
		host.run("type 1 " + url + "/p/a.mp3", "click Add", "click Volume", "click Volume", "click Volume", "click Volume", "click Volume"); // 70% up to 100%, then 10%
		String out = host.exec("click Save");
		// Save sends radio_url_set from the client to the server.
		assertTrue(out.contains("[Ali] -> idcardm:radio_url_set"), out);
		assertTrue(out.contains("[Ali] chat: [RADIO] Playlist URL disimpan. Mode: PUBLIC | Vol: 10% | Music: ON"), out);
		host.run("close", "Ali use");
		String screen = host.exec("screen"); // the editor reopens with what the stack holds
		assertTrue(screen.contains("\"1. a.mp3\"") && screen.contains("[Volume: 10%]"), screen);
		// The stream key is "portable:" plus a value looked up from the server for Ali, matched
		// against stream thread names.
		String key = "portable:" + host.server.method_3760().method_14566("Ali").method_5667();
		// Using the radio without sneaking starts it, and the server sends radio_stream_control.
		out = host.run("close", "Ali sneak off", "Ali use");
		assertTrue(out.contains("[Ali] <- idcardm:radio_stream_control") && out.contains("[Ali] chat: [RADIO] ON | City Pop | PUBLIC | PLAY ALL"), out);
		// All three must hold: the server saw the request, a stream thread runs and decoded frames
		// were played.
		assertTrue(within(10, () -> HITS.contains("/p/a.mp3") && streaming(key) && framesPlayed() > 0), "stream not played");
		String hud = host.exec("hud");
		assertTrue(hud.contains("\"Now Playing\"") && hud.contains("\"a.mp3 | 10%\""), hud);
		// A second use switches the radio off, and the stream thread must then end.
		out = host.exec("Ali use");
		assertTrue(out.contains("[Ali] chat: [RADIO] OFF"), out);
		assertTrue(within(10, () -> !streaming(key)), "stream not stopped");
	}

	@Test
	void portableRadioListScrollsToTracksPastTheFifth() {
		Host host = HostSupport.start("");
		host.run("join Kamal", "Kamal give idcardm:radio", "Kamal hotbar 1", "Kamal sneak on", "Kamal use");
		for (int i = 1; i <= 7; i++) host.run("type 1 " + url + "/s/t" + i + ".mp3", "click Add");
		int lastRow = HostSupport.y(host.exec("screen"), "\"5. t5.mp3\"");
		// After two scroll steps down, the row where t5 was shown holds t7, so Remove deletes t7
		// and t6 stays.
		host.run("scroll 200 130 -1", "scroll 200 130 -1", "mouse 170 " + (lastRow + 4), "click Remove");
		String screen = host.exec("screen");
		assertTrue(screen.contains("\"6. t6.mp3\"") && !screen.contains("t7.mp3"), screen);
	}

	@Test
	void portableRadioRefusesBadUrlAndReachesOnlyItsAudience() {
		Host host = HostSupport.start("");
		// Imran is 8 blocks from Hana and Jalil 50, on either side of the public radius.
		host.run("join Hana", "join Imran", "join Jalil", "Imran move 8 64 0", "Jalil move 50 64 0", "Hana give idcardm:radio",
				"Hana hotbar 1", "Hana sneak on", "Hana use", "type 1 ftp://x/y.mp3", "click Add");
		String out = host.exec("click Save");
		assertTrue(out.contains("[Hana] chat: [RADIO] URL tidak sah."), out);
		host.run("close", "Hana use");
		// The refused ftp URL is not kept in the stack.
		assertFalse(host.exec("screen").contains("y.mp3"));
		host.run("type 1 " + url + "/r/r.mp3", "click Add", "click Volume", "click Save", "close", "Hana sneak off");
		out = host.exec("Hana use"); // public: holders within the 24 m radius hear it
		assertTrue(out.contains("[Imran] <- idcardm:radio_stream_control") && !out.contains("[Jalil]"), out);
		out = host.exec("Hana use"); // off: the stop goes to everyone in the world
		assertTrue(out.contains("[Hana] chat: [RADIO] OFF") && out.contains("[Jalil] <- idcardm:radio_stream_control"), out);
		// Mode switches from PUBLIC to SOLO, so only the holder hears it.
		host.run("Hana sneak on", "Hana use", "click Mode", "click Save", "close", "Hana sneak off");
		out = host.exec("Hana use");
		assertTrue(out.contains("[Hana] chat: [RADIO] ON | City Pop | SOLO") && !out.contains("[Imran]"), out);
		host.run("Hana sneak on", "Hana use", "click M:ON", "close", "Hana sneak off");
		// M:ON turns music off, and using the radio is then refused.
		assertTrue(host.exec("Hana use").contains("[Hana] chat: [RADIO] Music disabled in radio UI."));
	}

	@Test
	void radioBlockStreamsToListenersInRangeAndStopsWhenBroken() throws IOException {
		Host host = HostSupport.start("");
		// The block is 2 blocks from Siti and 60 from Badrul; two volume clicks bring it to 90%.
		host.run("join Siti", "join Badrul", "Siti place idcardm:radio_block 40 64 40", "Siti move 42 64 40", "Badrul move 100 64 40",
				"Siti sneak on", "Siti useblock 40 64 40", "type 1 " + url + "/b/a.mp3", "click Add", "type 1 " + url + "/b/next.mp3",
				"click Add", "click Play All", "click Volume", "click Volume");
		String out = host.exec("click Save");
		assertTrue(out.contains("[Siti] chat: [RADIO BLOCK] Config disimpan. Music: ON | Vol: 90%"), out);
		// The saved config is keyed by dimension and coordinates and keeps both tracks.
		assertTrue(HostSupport.store("idcardm", "radio_blocks.json").contains("\"minecraft:overworld|40,64,40\"") && HostSupport.store("idcardm", "radio_blocks.json").contains("/b/next.mp3"));
		out = host.run("Siti move 60 64 40", "click Save");
		// Saving from 20 blocks away is refused.
		assertTrue(out.contains("[Siti] chat: [RADIO BLOCK] Terlalu jauh untuk update config."), out);
		host.run("Siti move 42 64 40", "close", "Siti sneak off", "Siti useblock 40 64 40");
		assertTrue(within(10, () -> HITS.contains("/b/a.mp3") && streaming("40,64,40") && framesPlayed() > 0), "block stream not played");
		out = host.run("Badrul move 45 64 40", "tick 20");
		// After moving within 5 blocks and 20 ticks, Badrul is added as a listener.
		assertTrue(out.contains("[Badrul] <- idcardm:radio_stream_control"), out);
		host.run("Siti sneak on", "Siti useblock 40 64 40", "mouse 170 191"); // second row of the playlist
		out = host.run("click Queue", "close", "Siti sneak off");
		// Queue sends radio_block_config to the server.
		assertTrue(out.contains("[Siti] -> idcardm:radio_block_config"), out);
		assertTrue(within(10, () -> HITS.contains("/b/next.mp3")), "queued track not fetched");
		host.run("Siti move 90 64 40", "tick 20");
		String hud = host.exec("hud");
		// At 50 blocks Siti's HUD shows muted while the stream thread keeps running.
		assertTrue(hud.contains("\"Now Playing: (Muted)\"") && streaming("40,64,40"), hud);
		host.run("Siti move 42 64 40", "tick 20");
		hud = host.exec("hud");
		assertTrue(hud.contains("\"(No Track) | 90%\""), hud);
		host.run("Siti useblock 40 64 40"); // pressed again: stopped and played anew for every listener
		hud = host.exec("hud");
		assertTrue(hud.contains("\"next.mp3 | 90%\""), hud); // Queue also made the second track the selected one
		out = host.run("Badrul give idcardm:radio", "Badrul useblock 40 64 40", "Badrul useblock 40 64 40");
		// A listener holding a radio toggles voice group membership with each use of the block.
		assertTrue(out.contains("[Badrul] actionbar: [RADIO BLOCK] Joined voice group.") && out.contains("[Badrul] actionbar: [RADIO BLOCK] Left voice group."), out);
		out = host.exec("Siti break 40 64 40");
		// Breaking the block stops the stream for every listener and removes it from the store.
		assertTrue(out.contains("[Siti] <- idcardm:radio_stream_control") && out.contains("[Badrul] <- idcardm:radio_stream_control"), out);
		assertTrue(within(10, () -> !streaming("40,64,40")), "block stream not stopped");
		assertFalse(HostSupport.store("idcardm", "radio_blocks.json").contains("40,64,40"));
	}

	@Test
	void radioAdminCommandsAndMonitor() throws IOException {
		Host host = HostSupport.start("");
		host.run("join Omar", "join Zaki", "op Omar 4");
		// A player without op gets no [RADIO] reply to panic.
		assertFalse(host.exec("Zaki /idcardm radio panic").contains("[RADIO]"));
		// seturl needs a radio item in the target's inventory, then rejects a bad URL and accepts
		// a valid one.
		assertTrue(host.exec("Omar /idcardm radio seturl Zaki " + url + "/m/z.mp3").contains("[Omar] chat: [RADIO] Target tiada item radio dalam inventory."));
		host.exec("Zaki give idcardm:radio");
		assertTrue(host.exec("Omar /idcardm radio seturl Zaki ftp://x/z.mp3").contains("[Omar] chat: [RADIO] URL tidak sah."));
		assertTrue(host.exec("Omar /idcardm radio seturl Zaki " + url + "/m/z.mp3").contains("[Omar] chat: [RADIO] Playlist URL ditetapkan untuk Zaki"));
		host.run("as Zaki", "Zaki sneak on", "Zaki use");
		assertTrue(host.exec("screen").contains("\"1. z.mp3\""));
		assertTrue(host.exec("Omar /idcardm radio clearurl Zaki").contains("[Omar] chat: [RADIO] Playlist URL dibuang untuk Zaki"));
		host.run("close", "as Omar", "Omar place idcardm:radio_block 70 64 70", "Omar move 71 64 70", "Omar sneak on", "Omar useblock 70 64 70",
				"type 1 " + url + "/m/m.mp3", "click Add", "click Save", "close", "Omar sneak off", "Omar useblock 70 64 70",
				"Omar /idcardm give Omar admin_tablet", "Omar use idcardm:admin_tablet", "click Radio Monitor");
		String screen = host.exec("screen");
		// The monitor counts one active block stream, shown in loop mode.
		assertTrue(screen.contains("\"Active block streams: 1\"") && screen.contains("\"block:minecraft:overworld|70,64,70 | loop | vol 7"), screen);
		String out = host.exec("Omar /idcardm radio panic on");
		assertTrue(out.contains("[Omar] chat: [RADIO] Panic mode ON."), out);
		host.run("Omar useblock 70 64 70", "click Refresh");
		// While panic mode is on, pressing the block plays nothing.
		assertTrue(host.exec("screen").contains("\"Now Playing: (Muted)\""), "a play went out in panic mode");
		host.run("Omar /idcardm radio panic off", "Omar useblock 70 64 70");
		assertTrue(within(10, () -> HITS.contains("/m/m.mp3") && streaming("70,64,70")), "block stream not played");
		out = host.exec("click Force Stop All Radio");
		// Force stop replies with a fresh radio_monitor_snapshot, which then shows no stream.
		assertTrue(out.contains("[Omar] chat: [RADIO] Semua radio aktif dipaksa berhenti.") && out.contains("[Omar] <- idcardm:radio_monitor_snapshot"), out);
		assertTrue(host.exec("screen").contains("\"(No active stream)\""));
		assertTrue(within(10, () -> !streaming("70,64,70")), "stream not stopped");
		assertTrue(host.exec("Omar /idcardm radio refresh").contains("[RADIO] Refresh selesai."));
		host.run("close", "close", "Omar sneak on", "Omar useblock 70 64 70"); // settings read back from the store
		assertTrue(host.exec("screen").contains("\"1. m.mp3\""));
		assertTrue(host.exec("Omar /idcardm radio flush hard").contains("[RADIO] Flush HARD selesai."));
		// A hard flush removes the block's saved config.
		assertFalse(HostSupport.store("idcardm", "radio_blocks.json").contains("70,64,70"));
	}

	@Test
	void voiceModeSetsTheVoiceDistance() throws IOException {
		Host host = HostSupport.start("");
		host.run("join Nora", "join Umar", "op Nora 4");
		// With no mode set the voice distance is 16.
		assertTrue(host.exec("talk Nora").contains("talk Nora: voice distance 16.0"));
		assertTrue(host.exec("Nora /voice whisper").contains("[Nora] chat: [VOICE] Mode ditukar ke Personal Whisper | radius 6 block"));
		assertTrue(host.exec("talk Nora").contains("voice distance 6.0"));
		// Blast needs op, so Umar's distance stays 16.
		assertTrue(host.exec("Umar /voice blast").contains("[Umar] chat: [VOICE] Mode BLAST hanya untuk admin/op."));
		assertTrue(host.exec("talk Umar").contains("voice distance 16.0"));
		// Shout through /idcardm works without op and gives 40; blast gives an op 96.
		host.run("Umar /idcardm voice shout", "Nora /voice blast");
		assertTrue(host.exec("talk Umar").contains("voice distance 40.0"));
		assertTrue(host.exec("talk Nora").contains("voice distance 96.0"));
		assertTrue(host.exec("Nora /voice").contains("[Nora] chat: [VOICE] Mode sekarang: Blast | radius 96 block"));
		// Both chosen modes are saved in the voice modes store.
		assertTrue(HostSupport.store("idcardm", "voice_modes.json").contains("\"blast\"") && HostSupport.store("idcardm", "voice_modes.json").contains("\"shouting\""));
	}
}
