/*
 * End-to-end tests that drive the mod through the scripted Host by text commands, then check its
 * printed output, its saved JSON stores and the HTTP requests it sends. A static setup runs once
 * before any test starts a host. It starts a local listener that records every request in POSTS,
 * writes a webhook config that points the main, status and rkstar URLs at that listener, and sets
 * the config and game folder properties. Tests look for a request with post(), which polls POSTS.
 * POSTS is never cleared, so a match can come from any host started earlier in the same run.
 * board() and slotOf() together step a player onto a terminal and pick menu slots by their label.
 */
package com.obvevia.idcardm;

import com.sun.net.httpserver.HttpServer;
import host.Host;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Teleport terminals, RKStar news and Discord webhook posts. */
class TransportNewsJobsTest {
	/** Every webhook request as "PATH BODY". */
	private static final List<String> POSTS = new CopyOnWriteArrayList<>();
	/**
	 * Temporary config root: the tests read the mod's stores from its idcardm folder, and the
	 * child JVM in the last test is given the same path.
	 */
	private static Path config;
	/**
	 * Screenshots folder of the temporary game folder; tests drop PNG files here with set
	 * modification times, and the tablet reports the newest one.
	 */
	private static Path screenshots;
	private static String base;

	/** Discord points at a listener on 127.0.0.1 (news and status on their own paths); the client's folder holds screenshots. */
	@BeforeAll
	static void webhookListenerAndGameFolder() throws Exception {
		// Port 0 lets the OS pick a free port, which is read back into base once the server has
		// started.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			// Each entry is path, one space, then the UTF-8 body; post() matches on "path " with
			// the space, so "/rkstar" never matches a longer path that starts the same way.
			POSTS.add(ex.getRequestURI().getPath() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// 204 with length -1 sends no response body, and close() ends the exchange.
			ex.sendResponseHeaders(204, -1);
			ex.close();
		});
		http.start();
		base = "http://127.0.0.1:" + http.getAddress().getPort();
		config = Files.createTempDirectory("idcardm-transport");
		Files.createDirectories(config.resolve("idcardm"));
		// Written before any host starts; the agency map gives rkstar its own path, so news posts
		// can be told apart from main and status posts.
		Files.writeString(config.resolve("idcardm/discord_webhook.json"), "{\"enabled\": true, \"webhookUrl\": \"" + base + "/main\","
				+ " \"serverStatusWebhookUrl\": \"" + base + "/status\", \"agencyWebhookUrls\": {\"rkstar\": \"" + base + "/rkstar\"}}");
		// The child JVM in the last test gets these same values as -D options, so both hosts share
		// one config folder and one game folder.
		System.setProperty("host.configDir", config.toString());
		Path game = Files.createTempDirectory("idcardm-game");
		System.setProperty("host.gameDir", game.toString());
		screenshots = Files.createDirectories(game.resolve("screenshots"));
	}

	/** Waits up to 5 s for a post to that path containing every text. */
	private static String post(String path, String... texts) throws InterruptedException {
		// 50 rounds with a 100 ms sleep in the update clause gives about 5 s; the first matching
		// entry wins, and null lets assertNotNull fail with the POSTS dump.
		for (int i = 0; i < 50; i++, Thread.sleep(100)) {
			for (String p : POSTS) {
				// CopyOnWriteArrayList iterates over a snapshot, so the listener thread can add
				// entries while this loop runs.
				if (p.startsWith(path + " ") && java.util.Arrays.stream(texts).allMatch(p::contains)) return p;
			}
		}
		return null;
	}

	/** The menu slot showing that label, from the host's `menu` listing. */
	private static String slotOf(String menu, String label) {
		// The bracketed part may be any single word, and the label is quoted, so brackets in a
		// label such as "Bandar Utara [Custom]" match literally; the label only has to start the
		// entry's text, and the first matching slot is returned.
		Matcher m = Pattern.compile("slot (\\d+): 1 x \\[\\w+\\] " + Pattern.quote(label)).matcher(menu);
		assertTrue(m.find(), menu);
		return m.group(1);
	}

	/** Steps off and back onto the terminal at X 64 0 once the cooldown is over; returns the menu listing. */
	private static String board(Host host, String name, int x) {
		// Example for x = 800: after 21 ticks the player goes to 805 64 5, then to 800 65 0,
		// standing on top of the terminal block at 800 64 0, so terminals must sit at Z 0 and Y
		// 64.
		host.run("tick 21", name + " move " + (x + 5) + " 64 5", "tick 5", name + " move " + x + " 65 0", "tick 5");
		return host.exec(name + " menu");
	}

	@Test
	void terminalAdminScreenSavesAccessAndTicketsTakePlayersAcross() throws Exception {
		Host host = HostSupport.start("bsroleplay");
		host.run("join Ali", "op Ali 4", "Ali give idcardm:teleport_terminal 2", "Ali place idcardm:teleport_terminal 0 64 0",
				"Ali place idcardm:teleport_terminal 800 64 0", "Ali move 5 64 5", "Ali sneak on");
		// An op who sneaks and uses the block gets the admin screen; type 1 fills the name field,
		// and the click picks the access mode.
		assertTrue(host.exec("Ali useblock 0 64 0").contains("screen opened: \"Terminal Admin\""));
		host.run("type 1 Stesen Pusat", "click Public");
		assertTrue(host.exec("click Simpan").contains("[Ali] chat: [TERMINAL] Terminal 'Stesen Pusat' disimpan sebagai PUBLIC."));
		host.run("Ali useblock 800 64 0", "type 1 Bandar Utara", "click Custom");
		String out = host.run("click Simpan", "screen");
		// The refusal keeps the screen open: no "-> idcardm:" send shows up, so nothing was saved.
		assertTrue(out.contains("Mode custom perlukan sekurang-kurangnya satu username.") && !out.contains("-> idcardm:"), out);
		// "Budi, budi" is saved as [Budi]: the names are split on the comma and the copy that
		// differs only in case is dropped.
		host.run("type 2 Budi, budi");
		assertTrue(host.exec("click Simpan").contains("[TERMINAL] Terminal 'Bandar Utara' disimpan sebagai CUSTOM [Budi]."));
		String store = Files.readString(config.resolve("idcardm/teleport_terminals.json"));
		// Checks the exact pretty-printed layout (six-space indent, accessMode right after
		// displayName), so a change in JSON formatting breaks this line.
		assertTrue(store.contains("\"displayName\": \"Bandar Utara\",\n      \"accessMode\": \"custom\""), store);

		host.run("Ali sneak off", "join Budi", "Budi move 20 64 20", "Budi give idcardm:terminal_ticket", "Budi give idcardm:premium_terminal_ticket",
				"Budi give minecraft:diamond_block 5");
		String menu = board(host, "Budi", 0);
		assertTrue(menu.contains("[Public] Stesen Pusat (minecraft:compass)"), menu);
		// Ali teleports Budi onto his own position only so the output prints where Budi now
		// stands.
		out = host.run("Budi slot " + slotOf(menu, "Bandar Utara [Custom]"), "Ali /tp Budi ~ ~ ~");
		assertTrue(out.contains("[Budi] actionbar: [TERMINAL] Teleport ke Terminal Bandar Utara. Caj: 2 diamond block."), out);
		// 800.5, 65, 0.5 is the centre of the block above the target terminal.
		assertTrue(out.contains("Teleported Budi to 800.500000, 65.000000, 0.500000"), out);
		menu = board(host, "Budi", 800);
		// Five diamond blocks minus the fare of 2 leaves 3; the premium ticket is gone and the
		// plain ticket is still there.
		assertTrue(menu.contains("1 x Terminal Ticket") && !menu.contains("Premium Terminal Ticket") && menu.matches("(?s).*: 3 x [^\n]*\\(minecraft:diamond_block\\).*"), menu);
		out = host.exec("Budi slot " + slotOf(menu, "Stesen Pusat"));
		assertTrue(out.contains("Teleport ke Terminal Stesen Pusat. Caj: 2 diamond block."), out);
		// Breaking the block must also remove its entry from the terminals store.
		host.run("Ali break 800 64 0");
		assertFalse(Files.readString(config.resolve("idcardm/teleport_terminals.json")).contains("Bandar Utara"));
	}

	@Test
	void terminalAccessPassUsesFaresAndRefusals() {
		Host host = HostSupport.start("bsroleplay");
		host.run("join Eka", "op Eka 4", "Eka give idcardm:teleport_terminal 3", "Eka place idcardm:teleport_terminal 2000 64 0",
				"Eka place idcardm:teleport_terminal 2400 64 0", "Eka place idcardm:teleport_terminal 2200 64 0", "Eka move 5 64 5",
				"Eka sneak on", "Eka useblock 2000 64 0", "type 1 Pasar", "click Public", "click Simpan",
				"Eka useblock 2400 64 0", "type 1 Jeti", "click Public", "click Simpan",
				"Eka useblock 2200 64 0", "type 1 Gudang Rahsia", "click Simpan", "join Fikri", "Fikri move 2010 64 5", "Fikri sneak on");
		// A non-op who sneaks gets an ordinary use result, PASS, instead of the admin screen that
		// the op got.
		assertTrue(host.exec("Fikri useblock 2000 64 0").contains("used block idcardm:teleport_terminal at 2000 64 0: PASS"));
		host.run("Fikri sneak off", "Fikri give idcardm:madani_terminal_pass_10");
		String menu = board(host, "Fikri", 2000);
		assertTrue(menu.contains("[Public] Jeti") && !menu.contains("Gudang Rahsia"), menu);
		// A pass alone is refused while the player has no diamond block for the fare.
		assertTrue(host.exec("Fikri slot " + slotOf(menu, "Jeti")).contains("[TERMINAL] Perlukan 1 diamond block untuk guna terminal ini."));
		// ten trips on a ten-use pass, one diamond block each; the last one breaks the pass
		host.run("Fikri give minecraft:diamond_block 11");
		// Tracks the terminal Fikri stands at; each trip goes to the other one of 2000 and 2400.
		int at = 2000;
		for (int trip = 1; trip <= 10; trip++) {
			menu = board(host, "Fikri", at);
			String out = host.exec("Fikri slot " + slotOf(menu, at == 2000 ? "Jeti" : "Pasar"));
			// The equality makes "hangus" required on the tenth trip and forbidden on trips one to
			// nine.
			assertTrue(out.contains("Caj: 1 diamond block.") && out.contains("hangus") == (trip == 10), out);
			at = at == 2000 ? 2400 : 2000;
		}
		menu = board(host, "Fikri", at);
		// 11 blocks minus ten fares of 1 leaves 1, and the used-up pass no longer shows.
		assertTrue(menu.matches("(?s).*: 1 x [^\n]*\\(minecraft:diamond_block\\).*") && !menu.contains("Madani"), menu);
		assertTrue(host.exec("Fikri slot " + slotOf(menu, "Jeti")).contains("Perlukan Terminal Ticket atau Madani Terminal Pass"));
		// a premium pass shows the private terminal; a plain ticket does not pay for it
		host.run("Fikri give idcardm:rkian_terminal_pass_10", "Fikri give idcardm:terminal_ticket");
		menu = board(host, "Fikri", at);
		// Gudang Rahsia was saved without picking a mode and is listed as Private; it is offered
		// once the premium pass is held.
		String out = host.exec("Fikri slot " + slotOf(menu, "Gudang Rahsia [Private]"));
		assertTrue(out.contains("Teleport ke Terminal Gudang Rahsia. Caj: 1 diamond block."), out);
		menu = board(host, "Fikri", 2200);
		// The trip was paid with the RKian pass: the plain ticket is still held.
		assertTrue(menu.contains("1 x Terminal Ticket") && menu.contains("RKian Terminal Pass"), menu);
	}

	@Test
	void rkstarNewsPostsImageUrlAndNewestScreenshotToDiscord() throws Exception {
		Files.write(screenshots.resolve("2024-05-01_lama.png"), new byte[]{1, 2, 3});
		Files.write(screenshots.resolve("2024-05-02_baru.png"), "PNG-BARU".getBytes(StandardCharsets.UTF_8));
		// Explicit times (1,000,000 and 2,000,000 ms) set the order without relying on write
		// timing; the _baru file is newer.
		Files.setLastModifiedTime(screenshots.resolve("2024-05-01_lama.png"), FileTime.fromMillis(1_000_000L));
		Files.setLastModifiedTime(screenshots.resolve("2024-05-02_baru.png"), FileTime.fromMillis(2_000_000L));
		Host host = HostSupport.start("bsroleplay");
		host.run("join Dewi", "op Dewi 4", "Dewi /idcardm agency rkstar add Dewi", "Dewi /idcardm give Dewi rkstar_tablet");
		String screen = host.run("Dewi use idcardm:rkstar_tablet", "screen");
		assertTrue(screen.contains("Screenshot terbaru dikesan: 2024-05-02_baru.png"), screen);
		// Field 1 is the headline, field 2 the text and field 3 the image URL, which points at the
		// listener.
		host.run("type 1 Banjir kilat", "type 2 Banjir kilat di pusat bandar", "type 3 " + base + "/gambar.png");
		String out = host.exec("click Submit");
		assertTrue(out.contains("[Dewi] chat: [RKSTAR] Berita dihantar ke Discord thread RKStar. Upah gambar: +5 gold coin."), out);
		// In Java source "\\n" is a backslash and n, that is, a newline escaped inside the JSON
		// body.
		assertNotNull(post("/rkstar", "\"username\":\"IDCardM-RKStar\"", "Headline: Banjir kilat\\nBerita: Banjir kilat di pusat bandar",
				"\"image\":{\"url\":\"" + base + "/gambar.png\"}", "\"footer\":{\"text\":\"RKStar | by Dewi\"}"), POSTS.toString());
		host.run("type 1 Jalan ditutup", "type 3 auto://latest");
		out = host.exec("click Submit");
		assertTrue(out.contains("[Dewi] -> idcardm:rkstar_news_image_upload") && out.contains("Berita + gambar dihantar"), out);
		// The body is multipart, and the files[0] part carries the newest file's bytes, PNG-BARU.
		assertNotNull(post("/rkstar", "Headline: Jalan ditutup", "attachment://2024-05-02_baru.png",
				"name=\"files[0]\"; filename=\"2024-05-02_baru.png\"\r\nContent-Type: image/png\r\n\r\nPNG-BARU\r\n"), POSTS.toString());
	}

	@Test
	void rkstarNewsRefusesShortTextBadUrlBigScreenshotAndNoRole() throws Exception {
		Host host = HostSupport.start("bsroleplay");
		host.run("join Gani", "op Gani 4", "Gani /idcardm agency rkstar add Gani", "Gani /idcardm give Gani rkstar_tablet",
				"Gani use idcardm:rkstar_tablet", "type 1 Api", "type 2 Abc");
		String out = host.run("click Submit", "screen");
		// "Abc" has 3 characters, below the minimum of 5; nothing is sent and the screen stays
		// open.
		assertTrue(out.contains("Berita mesti sekurang-kurangnya 5 aksara.") && !out.contains("-> idcardm:"), out);
		host.run("type 2 Kebakaran rumah", "type 3 ftp://gambar");
		assertTrue(host.exec("click Submit").contains("[Gani] chat: [RKSTAR] URL gambar tidak sah. Guna http:// atau https://"));
		Path big = screenshots.resolve("9999_besar.png");
		// 1024 * 1024 + 1 = 1,048,577 bytes, one byte over 1 MB.
		Files.write(big, new byte[1024 * 1024 + 1]);
		// A time one minute ahead makes this the newest file, ahead of the ones from the other
		// news test.
		Files.setLastModifiedTime(big, FileTime.fromMillis(System.currentTimeMillis() + 60_000));
		try {
			host.run("type 3 auto://latest");
			out = host.run("click Submit", "screen");
			assertTrue(out.contains("Fail screenshot terlalu besar (max 1MB).") && !out.contains("-> idcardm:"), out);
		} finally {
			Files.delete(big);
		}
		host.run("join Hadi", "Gani /idcardm give Hadi rkstar_tablet", "as Hadi", "Hadi use idcardm:rkstar_tablet",
				"type 1 Berita palsu", "type 2 Ini berita palsu");
		assertTrue(host.exec("click Submit").contains("[Hadi] chat: [RKSTAR] Akses ditolak. Role RKStar/Media diperlukan."));
		// An absence cannot be polled for, so the test waits a fixed 300 ms before checking that
		// no refused news text was posted.
		Thread.sleep(300);
		assertFalse(POSTS.stream().anyMatch(p -> p.contains("Kebakaran") || p.contains("palsu")), POSTS.toString());
	}

	@Test
	void discordGetsServerStatusCrashMarriageAndShutdownHookPosts() throws Exception {
		Host host = HostSupport.start("bsroleplay");
		// A fresh host posts ONLINE to the status path.
		assertNotNull(post("/status", "\"username\":\"IDCardM-Server\"", "[SERVER] ONLINE\\nServer: A Minecraft Server\\nStatus: started"));
		host.run("join Rahim", "join Salleh", "join Tini", "op Rahim 4", "as Rahim", "Rahim give idcardm:marriage_tablet",
				"Rahim use idcardm:marriage_tablet", "click 2. Daftar Kahwin", "type 1 Salleh", "type 2 Tini");
		// The request ID is read from the registration output and used by both partners to accept.
		Matcher id = Pattern.compile("Request ID: (\\w+)").matcher(host.exec("click Daftar Kad Kahwin"));
		assertTrue(id.find());
		host.run("Salleh /idcardm marriage accept " + id.group(1), "Tini /idcardm marriage accept " + id.group(1));
		assertNotNull(post("/main", "[JPN/JARK] Kahwin Didaftar\\nPegawai: Rahim\\nPasangan: Salleh + Tini"), POSTS.toString());
		// An exception that no one catches in a named thread must produce a CRASH post that gives
		// the thread name and the exception.
		Thread crash = new Thread(() -> {
			throw new IllegalStateException("ujian crash");
		}, "idcardm-test-crash");
		crash.start();
		crash.join();
		assertNotNull(post("/status", "[SERVER] CRASH", "Thread: idcardm-test-crash\\nError: IllegalStateException: ujian crash"), POSTS.toString());
		// A normal quit must give both a RESTART / SHUTDOWN post and an OFFLINE post.
		host.exec("quit");
		assertNotNull(post("/status", "[SERVER] RESTART / SHUTDOWN"));
		assertNotNull(post("/status", "[SERVER] OFFLINE\\nServer: A Minecraft Server\\nStatus: stopped"));

		// The host in a child JVM ended from outside (SIGTERM): the mod's shutdown hook reports it before the process ends.
		StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
		// Adds the URLs of Host's class loader to the classpath when it has its own, so the child
		// JVM can load host.Host.
		if (Host.class.getClassLoader() instanceof URLClassLoader loader) {
			for (URL url : loader.getURLs()) cp.append(File.pathSeparator).append(Path.of(url.toURI()));
		}
		Process child = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Dhost.configDir=" + config,
				"-Dhost.gameDir=" + System.getProperty("host.gameDir"), "-cp", cp.toString(), "host.Host").redirectErrorStream(true).start();
		child.getOutputStream().write("join Zaki\n".getBytes(StandardCharsets.UTF_8));
		child.getOutputStream().flush();
		BufferedReader in = new BufferedReader(new InputStreamReader(child.getInputStream(), StandardCharsets.UTF_8));
		// Reads until the child prints that Zaki joined, or until its output ends, so destroy()
		// only comes after the host is up.
		for (String line; (line = in.readLine()) != null && !line.startsWith("Zaki joined"); ) {
		}
		// destroy() normally ends the process with SIGTERM on Unix-like systems, so the JVM's
		// shutdown hooks still run.
		child.destroy();
		child.waitFor();
		assertNotNull(post("/status", "[SERVER] SHUTDOWN DETECTED", "process ended without graceful stop hook"), POSTS.toString());
	}
}
