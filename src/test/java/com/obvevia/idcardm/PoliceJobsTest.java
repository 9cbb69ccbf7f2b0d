/*
 * Drives the police reports, database, wanted-flag and lawyer features end to end through a
 * scripted Host, asserting on the text each command returns (chat, actionbar, packets, screen and
 * HUD dumps). A @BeforeAll starts a local HTTP listener and writes a webhook config pointing at
 * it, so webhook posts from hosts started later land in the shared WEBHOOK queue that webhookWith
 * drains. Each test builds its own host through start, which sets up an op admin and enrols the
 * given names as police with a tablet; tablet then opens a tablet page by its button label.
 */
package com.obvevia.idcardm;

import com.sun.net.httpserver.HttpServer;
import host.Host;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Police reports, database, wanted flags and lawyers. */
class PoliceJobsTest {
	/**
	 * Webhook bodies in arrival order, shared by every test; webhookWith removes bodies as it
	 * searches, so a body skipped while looking for one text cannot be found by a later search.
	 */
	private static final BlockingQueue<String> WEBHOOK = new LinkedBlockingQueue<>();

	/** The Discord webhook points at a listener on 127.0.0.1, set before the mods load. */
	@BeforeAll
	static void webhookListener() throws Exception {
		// Port 0 lets the system pick a free port, which is read back from getAddress when the
		// config URL is written.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Each request under /hook stores its body as UTF-8 text and gets 204 with no body (length
		// -1); closing the exchange lets the sender's request finish.
		http.createContext("/hook", ex -> {
			WEBHOOK.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			ex.sendResponseHeaders(204, -1);
			ex.close();
		});
		http.start();
		// The config lives in a fresh temp directory, under an idcardm subfolder; the JSON enables
		// the webhook, turns server status events off and names the listener URL with the chosen
		// port.
		Path dir = Files.createTempDirectory("idcardm-police");
		Files.createDirectories(dir.resolve("idcardm"));
		Files.writeString(dir.resolve("idcardm/discord_webhook.json"), "{\"enabled\": true, \"sendServerStatusEvents\": false, "
				+ "\"webhookUrl\": \"http://127.0.0.1:" + http.getAddress().getPort() + "/hook\"}");
		System.setProperty("host.configDir", dir.toString());
	}

	private static String webhookWith(String text) throws InterruptedException {
		// Waits up to 5 seconds for each next body and returns the first one containing text,
		// dropping the ones before it; if two bodies are queued and only the second matches, the
		// first is lost. Returns null once 5 seconds pass with nothing new.
		for (String body; (body = WEBHOOK.poll(5, TimeUnit.SECONDS)) != null; ) if (body.contains(text)) return body;
		return null;
	}

	/** Admin Adm (op, far away) gives the police role and a tablet to each name, which the client then holds. */
	private static Host start(String... police) {
		Host host = HostSupport.start("");
		host.run("join Adm", "op Adm 4", "Adm move 40 64 40");
		// Each name joins, is added to the polis agency and gets a polis_tablet, all by commands
		// issued as Adm; with no names only the admin is set up.
		for (String p : police) host.run("join " + p, "Adm /idcardm agency polis add " + p, "Adm /idcardm give " + p + " polis_tablet");
		return host;
	}

	private static void tablet(Host host, String name, String button) {
		// "as" switches the scripted client to that player before the tablet is used and the
		// button clicked.
		host.run("as " + name, name + " use idcardm:polis_tablet", "click " + button);
	}

	@Test
	void reportsFromCounterAndSignReachPoliceWhoCloseThem() throws Exception {
		Host host = start("Pdr");
		host.run("join Rpt", "join Sgn", "Adm place idcardm:polis_counter 10 64 10", "as Rpt", "Rpt useblock 10 64 10",
				"type 1 Rompakan kedai emas");
		// The first send happens away from the counter and is refused; moving next to it then lets
		// the same typed report go through.
		String out = host.exec("click Hantar Report");
		assertTrue(out.contains("[Rpt] chat: [PDRK] Anda perlu berada dekat Kaunter POLIS."), out);
		out = host.run("Rpt move 9 64 9", "click Hantar Report");
		assertTrue(out.contains("[Pdr] actionbar: [PDRK] Report baru #"), out);
		// The report ID is captured so it can be closed later, e.g. "Report dihantar (ID #1)"
		// gives "1".
		Matcher id = Pattern.compile("Report dihantar \\(ID #(\\d+)\\)").matcher(out);
		assertTrue(id.find(), out);
		assertNotNull(webhookWith("Mesej: Rompakan kedai emas"));
		// A second report straight after the first is refused by the per-player cooldown.
		out = host.exec("Rpt /reportpolis Kereta dicuri");
		assertTrue(out.contains("[Rpt] chat: [PDRK] Tunggu sekejap sebelum hantar report seterusnya."), out);
		// A sign whose first line is [PDRK] works as a counter; its empty third line is dropped,
		// giving "Rumah dipecah | Jalan Mawar" in the list.
		out = host.run("Sgn place minecraft:oak_sign 3 64 3", "Sgn sign 3 64 3 [PDRK]|Rumah dipecah||Jalan Mawar", "Sgn useblock 3 64 3");
		assertTrue(out.contains("[Sgn] chat: [PDRK] Report dihantar melalui kaunter blok."), out);
		// The reporter leaves so the closing notice is delivered only when they join again.
		host.run("close", "leave Rpt");
		tablet(host, "Pdr", "Laporan Polis");
		String screen = host.exec("screen");
		assertTrue(screen.contains("[open] Sgn") && screen.contains("- Rumah dipecah | Jalan Mawar") && screen.contains("[open] Rpt"), screen);
		// The captured ID goes in field 2; after closing, All Reports lists closed reports too.
		host.run("type 2 " + id.group(1), "click Close Report", "click All Reports");
		screen = host.exec("screen");
		assertTrue(screen.contains("[closed] Rpt"), screen);
		out = host.exec("join Rpt");
		assertTrue(out.contains("[Rpt] chat: [PDRK] Report #" + id.group(1) + " telah selesai oleh Pdr."), out);
	}

	@Test
	void databaseChecksIdInventoryRecordsAndWantedList() {
		Host host = start("Dbp", "Dbq");
		// The suspect gets an ID card and 3 diamonds so the later inventory preview has a known
		// stack.
		host.run("join Sus", "Adm /idcardm give Sus id", "Sus give minecraft:diamond 3", "Dbp move 20 64 0");
		tablet(host, "Dbp", "Semak Profil");
		String out = host.run("type 1 Sus", "click Check ID");
		// Check ID sends open_id to the officer's client and reports record and flag in chat.
		assertTrue(out.contains("[Dbp] <- idcardm:open_id") && out.contains("[Dbp] chat: POLIS Check: criminal record = unknown, flag = cleared"), out);
		out = host.exec("click Semak Inventori");
		// A second query by the same officer straight away hits the database cooldown.
		assertTrue(out.contains("[Dbp] chat: Database query cooldown."), out);
		String hud = host.run("close", "close", "hud");
		assertTrue(hud.contains("NAMA : SUS"), hud);
		// A second officer is used because the first is still on cooldown.
		host.run("Dbq move 0.5 64 -2 0 0");
		tablet(host, "Dbq", "Semak Profil");
		out = host.run("screen", "click Semak Inventori");
		// The dump shows field 1 already holding "Sus" although this officer typed nothing.
		assertTrue(out.contains("field 1: \"Sus\"") && out.contains("[Dbq] menu opened: POLIS Preview: Sus"), out);
		String menu = host.run("Dbq slot 28", "Dbq menu");
		// Clicking the preview slot leaves the 3 items in place and nothing on the cursor.
		assertTrue(menu.contains("slot 28: 3 x") && !menu.contains("cursor"), menu);
		host.run("close", "click Rekod / Wanted", "type 1 Sus");
		out = host.run("click Load Records", "screen");
		assertTrue(out.contains("Records [id] Sus page 1/1") && out.contains("#1 record=unknown, flag=cleared, level=0/5"), out);
		out = host.run("click Wanted List", "screen");
		assertTrue(out.contains("Wanted List page 1/"), out);
	}

	@Test
	void flagsSetCardsNoticesOverlayAndInbox() {
		Host host = start("Fpo");
		host.run("join Wnt", "join Wch", "Adm /idcardm give Wnt id", "Adm /idcardm give Wch id");
		tablet(host, "Fpo", "Tanda Flag");
		// ★3 sets level 3 of 5, notifies the officer's inbox, sends wanted_notice to a bystander
		// and tells the target in chat.
		String out = host.run("type 1 Wnt", "click ★3");
		assertTrue(out.contains("[Fpo] chat: Waran/flag updated: Wnt -> wanted_polis level=3/5 (POLIS)"), out);
		assertTrue(out.contains("[Fpo] actionbar: [INBOX] [POLIS] Tindakan Keselamatan") && out.contains("[Wch] <- idcardm:wanted_notice"), out);
		assertTrue(out.contains("[Wnt] chat: [POLIS] Anda berstatus wanted."), out);
		String hud = host.exec("hud");
		// Level 3 is drawn as three stars, with the setting officer's name.
		assertTrue(hud.contains("- Wnt / Wnt | level=***") && hud.contains("(3/5)") && hud.contains("BY: Fpo"), hud);
		out = host.run("type 1 Wch", "click Watchlist", "type 1 Wnt", "click Cancel Wanted");
		assertTrue(out.contains("Wch -> watchlist (POLIS)") && out.contains("Wnt -> cancel_wanted (POLIS)"), out);
		// Once the only wanted player is cancelled, the HUD overlay draws nothing.
		assertTrue(host.exec("hud").contains("(nothing drawn)"));
		out = host.run("click ★5", "click Ditangkap", "close", "click Rekod / Wanted", "type 1 Wnt", "click Load Records", "screen");
		// Ditangkap turns the flag into record=criminal with the flag cleared and level back to 0.
		assertTrue(out.contains("Wnt -> caught (POLIS)") && out.contains("#1 record=criminal, flag=cleared, level=0/5"), out);
		out = host.run("type 2 Wch", "click Wanted List", "screen");
		// Field 2 feeds the Wanted List, which here shows the watchlist entry.
		assertTrue(out.contains("#1 Wch | flag=watchlist | level=0/5"), out);
		host.run("close", "click Tanda Flag", "type 1 Wnt", "click ★2", "as Wnt", "leave Wnt", "join Wnt");
		hud = host.exec("hud");
		// After rejoining, a player flagged ★2 sees the wanted HUD straight away.
		assertTrue(hud.contains("PLAYER: Wnt") && hud.contains("STATUS: WANTED"), hud);
	}

	@Test
	void wantedPlayersSurrenderOrAskForALawyerWhoTakesTheCase() throws Exception {
		Host host = start("Lpo");
		host.run("join Lwr", "join Wlr", "join Wsd", "Adm /idcardm agency mahkamah add Lwr", "Adm /idcardm give Lwr mahkamah_tablet",
				"Adm /idcardm give Wlr id", "Adm /idcardm give Wsd id", "Adm place idcardm:polis_counter 5 64 5");
		tablet(host, "Lpo", "Tanda Flag");
		// Two suspects at different levels: one will ask for a lawyer, the other surrender.
		host.run("type 1 Wlr", "click ★2", "type 1 Wsd", "click ★4");
		// Asking for a lawyer at the counter alerts mahkamah members and posts a webhook body.
		String out = host.run("as Wlr", "Wlr move 4 64 4", "Wlr useblock 5 64 5", "click Panggil Peguam");
		assertTrue(out.contains("[Wlr] chat: [MAHKAMAH] Permintaan peguam dihantar.") && out.contains("[Lwr] actionbar: [MAHKAMAH] Peguam diperlukan: Wlr"), out);
		assertNotNull(webhookWith("Player Wanted: Wlr"));
		out = host.run("as Wsd", "Wsd move 6 64 6", "Wsd useblock 5 64 5", "click Serah Diri");
		assertTrue(out.contains("[Wsd] chat: [POLIS] Status serah diri direkod.") && out.contains("[Lpo] actionbar: [POLIS] Wanted serah diri: Wsd"), out);
		host.run("as Lwr", "Lwr use idcardm:mahkamah_tablet", "click Notis Peguam / Wanted");
		String screen = host.exec("screen");
		// Level 2 shows as "**"; both requests are listed with their own status.
		assertTrue(screen.contains("Wlr | rp=Wlr | level=** (2/5)") && screen.contains("status=lawyer_requested")
				&& screen.contains("status=surrendered"), screen);
		out = host.run("type 1 Wlr", "click Sign as Peguam");
		// Signing notifies the suspect and sends wanted_legal_status to their client.
		assertTrue(out.contains("[Wlr] chat: [MAHKAMAH] Lwr telah sign sebagai peguam anda.") && out.contains("<- idcardm:wanted_legal_status"), out);
		screen = host.exec("screen");
		assertTrue(screen.contains("status=lawyer_assigned | peguam=Lwr"), screen);
	}

	@Test
	void policeActionsNeedTheRoleAndAKnownTarget() {
		// No police are enrolled; Npl holds a tablet without the role.
		Host host = start();
		host.run("join Npl", "join Nic", "join Ncd", "Adm /idcardm give Ncd id", "Adm /idcardm give Npl polis_tablet");
		tablet(host, "Npl", "Tanda Flag");
		String out = host.run("type 1 Ncd", "click ★1");
		// Flagging also accepts JPJ, while the reports page needs POLIS only; neither sends any
		// packet on refusal.
		assertTrue(out.contains("[Npl] chat: Access denied: POLIS atau JPJ role required.") && !out.contains("wanted_notice"), out);
		out = host.run("close", "click Laporan Polis");
		assertTrue(out.contains("[Npl] chat: Access denied: POLIS role required.") && !out.contains("<- idcardm:polis_reports"), out);
		host.run("close", "Adm /idcardm agency polis add Npl", "click Tanda Flag");
		out = host.run("type 1 Nobody", "click ★1");
		// An unknown name is refused before any notice goes out.
		assertTrue(out.contains("[Npl] chat: Player not found: Nobody") && !out.contains("wanted_notice"), out);
		out = host.run("type 1 Nic", "click ★1");
		// A player with no ID card can still be flagged, shown as status=No IC, and card holders
		// get the notice.
		assertTrue(out.contains("[Npl] chat: Wanted popup dihantar: Nic | status=No IC | level=1/5") && out.contains("[Ncd] <- idcardm:wanted_notice"), out);
	}

	@Test
	void counterAndLawyerRefuseWrongPlaceStatusOrRole() {
		Host host = start("Lgl");
		host.run("join Cln", "join Svd", "Adm /idcardm give Cln id", "Adm /idcardm give Svd id", "Adm /idcardm give Cln mahkamah_tablet",
				"Adm /idcardm give Lgl mahkamah_tablet", "Adm /idcardm agency mahkamah add Lgl", "Adm place idcardm:polis_counter 5 64 5");
		String out = host.run("Cln /reportpolis abc", "Cln /reportpolis Lampu isyarat rosak");
		// "abc" is too short; the longer text is accepted.
		assertTrue(out.contains("[Cln] chat: [PDRK] Report terlalu pendek.") && out.contains("[Cln] chat: [PDRK] Report dihantar (ID #"), out);
		// Surrender is refused away from the counter; next to it, asking for a lawyer is refused
		// because no wanted flag is active.
		out = host.run("as Cln", "Cln useblock 5 64 5", "click Serah Diri", "Cln move 4 64 4", "click Panggil Peguam");
		assertTrue(out.contains("[Cln] chat: [POLIS] Serah diri perlu dibuat di kaunter POLIS.")
				&& out.contains("[Cln] chat: [POLIS] Anda tiada status wanted aktif."), out);
		out = host.run("close", "Cln use idcardm:mahkamah_tablet", "click Notis Peguam / Wanted");
		// Holding the mahkamah tablet without the agency role is not enough.
		assertTrue(out.contains("[Cln] chat: Access denied: role Peguam/Mahkamah diperlukan."), out);
		host.run("Lgl move 20 64 0");
		tablet(host, "Lgl", "Tanda Flag");
		host.run("type 1 Svd", "click ★1", "as Svd", "Svd move 6 64 6", "Svd useblock 5 64 5", "click Serah Diri");
		host.run("as Lgl", "Lgl use idcardm:mahkamah_tablet", "click Notis Peguam / Wanted");
		String screen = host.run("type 1 Svd", "click Sign as Peguam", "screen");
		// A surrendered suspect has no lawyer request, so signing is refused.
		assertTrue(screen.contains("[MAHKAMAH] Tiada permintaan peguam aktif untuk player itu."), screen);
		screen = host.run("type 1 Cln", "click Sign as Peguam", "screen");
		// A player with no active wanted flag cannot get a lawyer.
		assertTrue(screen.contains("[MAHKAMAH] Player itu tiada status wanted aktif."), screen);
		host.run("as Svd", "Svd useblock 5 64 5", "click Panggil Peguam");
		tablet(host, "Lgl", "Tanda Flag");
		host.run("type 1 Svd", "click Ditangkap", "Lgl use idcardm:mahkamah_tablet", "click Notis Peguam / Wanted");
		screen = host.exec("screen");
		// After the suspect is marked caught, their request no longer appears in the list.
		assertTrue(screen.contains("Wanted legal requests total=") && !screen.contains("Svd |"), screen);
	}
}
