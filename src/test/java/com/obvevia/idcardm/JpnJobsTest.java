/*
 * Runs the JPN jobs on a host started with an empty argument. Officers use the JPN, marriage and
 * mahkamah tablets or a SISPA counter, fill numbered fields and click buttons. Tests check chat,
 * action-bar, packet and screen lines, plus JSON files under the host config directory. find pulls
 * request and report IDs out of chat so later commands can refer to them. One test reaches
 * IDCardM's pending-request map by reflection to age requests past their five-minute limit.
 */
package com.obvevia.idcardm;

import host.Host;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** JPN: citizen IC, business licence, marriage, divorce and SISPA complaints. */
class JpnJobsTest {
	private static Path config(String file) {
		// Resolves a file in the idcardm folder of the directory named by the host.configDir
		// system property.
		return Path.of(System.getProperty("host.configDir"), "idcardm", file);
	}

	private static String find(String out, String regex) {
		// Asserts that the pattern matches somewhere in the output and returns its first group;
		// with no match the test fails and shows the whole output.
		Matcher m = Pattern.compile(regex).matcher(out);
		assertTrue(m.find(), out);
		return m.group(1);
	}

	/** The officer fills the marriage form; both partners accept the request it creates. */
	private static String marry(Host host, String officer, String husband, String wife) {
		host.run("as " + officer, officer + " give idcardm:marriage_tablet", officer + " use idcardm:marriage_tablet",
				"click 2. Daftar Kahwin", "type 1 " + husband, "type 2 " + wife);
		String id = find(host.exec("click Daftar Kad Kahwin"), "Request ID: (\\w+)");
		// Each partner accepts with the ID read from the officer's chat; the returned output holds
		// the registration messages.
		return host.run(husband + " /idcardm marriage accept " + id, wife + " /idcardm marriage accept " + id);
	}

	@Test
	void jpnAdminRegistersCitizenIcOnlyForJpnRole() throws IOException {
		Host host = HostSupport.start("");
		host.run("join Lina", "join Mona", "join Nadia", "op Nadia 4", "Lina give idcardm:jpn_tablet",
				"Lina use idcardm:jpn_tablet", "click Daftar IC");
		String out = host.run("type 1 Mona", "click Daftar IC");
		// No player_profile packet reaches the client without the JPN role; the denial comes in
		// chat instead.
		assertFalse(out.contains("<- idcardm:player_profile"), out);
		assertTrue(out.contains("[Lina] chat: Access denied: JPN role required."), out);
		host.run("Nadia /idcardm agency jpn add Lina", "type 1 Mona");
		// With the role granted, typing the player name again fills field 2 with the same name as
		// a default.
		assertTrue(host.exec("screen").contains("field 2: \"Mona\""));
		host.run("type 2 Mona Lisa", "type 4 01/02/1990", "click MY");
		out = host.exec("click Daftar IC");
		assertTrue(out.contains("[Lina] chat: [JPN] Resit | Daftar IC | ID berjaya dikeluarkan untuk Mona."), out);
		assertTrue(host.exec("Mona hotbar 1").contains("holds 1 x ID Card"));
		// The birthday is checked in player_profiles.json and the RP name in one of the per-player
		// files under playerdata.
		assertTrue(Files.readString(config("player_profiles.json")).contains("\"birthday\": \"01/02/1990\""));
		try (Stream<Path> records = Files.list(config("playerdata"))) {
			assertTrue(records.anyMatch(p -> {
				// A stream predicate cannot throw a checked exception, so an unreadable file
				// counts as no match.
				try {
					return Files.readString(p).contains("\"rp_name\": \"Mona Lisa\"");
				} catch (IOException e) {
					return false;
				}
			}));
		}
	}

	@Test
	void businessLicenceRegisteredAndListed() {
		Host host = HostSupport.start("");
		host.run("join Omar", "join Puteri", "op Omar 4", "Omar give idcardm:jpn_tablet", "Omar use idcardm:jpn_tablet",
				"click Daftar SSM", "type 1 Puteri");
		String out = host.run("click Daftar Lesen Perniagaan", "screen");
		// Without a business name the form is refused on the client and no packet is sent.
		assertTrue(out.contains("Nama player dan nama perniagaan wajib diisi.") && !out.contains("-> idcardm:"), out);
		host.run("type 2 Kedai Puteri", "type 4 05/01/2026");
		out = host.exec("click Daftar Lesen Perniagaan");
		// A dd/MM/yyyy date is refused; the server wants yyyy-MM-dd.
		assertTrue(out.contains("[Omar] chat: [JPN] Tarikh daftar tidak sah. Guna format yyyy-MM-dd."), out);
		host.run("type 3 Kedai runcit komuniti, jual barang asas harian.", "type 4 2026-01-05");
		out = host.exec("click Daftar Lesen Perniagaan");
		// Expiry falls seven days after registration: 2026-01-05 gives 2026-01-12.
		assertTrue(out.contains("[Puteri] chat: [JPN] Lesen perniagaan didaftarkan. Daftar: 2026-01-05 | Expired: 2026-01-12"), out);
		assertTrue(host.exec("Puteri hotbar 1").contains("Business License Card"));
		host.exec("click Query Rekod Perniagaan");
		String screen = host.exec("screen");
		assertTrue(screen.contains("#1 owner=Puteri, business=Kedai Puteri")
				&& screen.contains("#2 registered=2026-01-05, expiry=2026-01-12") && screen.contains("#3 Kedai runcit komuniti, jual barang asas harian."), screen);
	}

	@Test
	void marriageCardsIssuedOnceBothPartnersAccept() {
		Host host = HostSupport.start("");
		host.run("join Rahim", "join Salleh", "join Tini", "op Rahim 4", "Rahim give idcardm:marriage_tablet",
				"Rahim use idcardm:marriage_tablet", "click 2. Daftar Kahwin", "type 1 Salleh", "type 2 Tini");
		String out = host.exec("click Daftar Kad Kahwin");
		// The expiry notice and the request ID come in the same output, so the ID is read from it.
		assertTrue(out.contains("[Tini] chat: [JPN] Request ini tamat dalam 5 minit."), out);
		String id = find(out, "Request ID: (\\w+)");
		// The officer is not a party to the request, so their acceptance is refused.
		assertTrue(host.exec("Rahim /idcardm marriage accept " + id).contains("Hanya suami/isteri dalam request ini boleh respon."));
		// The ID is given in lower case and still found, so the lookup ignores case.
		out = host.exec("Tini /idcardm marriage accept " + id.toLowerCase());
		// After only the wife accepts, the husband's side still shows PENDING.
		assertTrue(out.contains("[Salleh] chat: [JPN] Status request " + id + ": suami=PENDING, isteri=ACCEPT"), out);
		out = host.exec("Salleh /idcardm marriage accept " + id);
		assertTrue(out.contains("[Rahim] chat: Kad kahwin didaftarkan untuk Salleh & Tini."), out);
		assertTrue(out.contains("[Tini] advancement: idcardm:tied_the_knot"), out);
		assertTrue(host.exec("Salleh hotbar 1").contains("Marriage Card") && host.exec("Tini hotbar 1").contains("Marriage Card"));
		// Once the cards are issued the request is gone, so a repeat acceptance finds nothing.
		assertTrue(host.exec("Salleh /idcardm marriage accept " + id).contains("tidak dijumpai / sudah tamat"));
		out = host.run("click Statistik Pasangan", "screen");
		assertTrue(out.contains("[Rahim] <- idcardm:marriage_stats") && out.contains("- Salleh + Tini"), out);
	}

	@Test
	void marriageNeedsTabletAndRequestsEndOnDeclineExpiryOrWivesLimit() throws ReflectiveOperationException {
		Host host = HostSupport.start("");
		host.run("join Umar", "join Wira", "join Xena", "op Umar 4", "Umar give idcardm:jpn_tablet", "Umar use idcardm:jpn_tablet",
				"click Kad Kahwin", "click 2. Daftar Kahwin", "type 1 Wira", "type 2 Xena");
		String out = host.exec("click Daftar Kad Kahwin");
		// The marriage form reached through the JPN tablet is refused until the officer holds a
		// marriage tablet. Giving one is enough, with no need to reopen the screen.
		assertTrue(out.contains("[Umar] chat: Access denied: daftar kahwin mesti guna Marriage Tablet."), out);
		host.exec("Umar give idcardm:marriage_tablet");
		String id = find(host.exec("click Daftar Kad Kahwin"), "Request ID: (\\w+)");
		// A decline by either party cancels the request and tells the other party.
		out = host.exec("Xena /idcardm marriage decline " + id);
		assertTrue(out.contains("[Wira] chat: [JPN] Request " + id + " dibatalkan: salah seorang pihak decline."), out);
		id = find(host.exec("click Daftar Kad Kahwin"), "Request ID: (\\w+)");
		// Moves each pending request's creation time back 300,001 ms, one millisecond past the
		// 300,000 ms of five minutes.
		Field pending = IDCardM.class.getDeclaredField("PENDING_MARRIAGE_REQUESTS");
		pending.setAccessible(true);
		for (Object req : ((Map<?, ?>) pending.get(null)).values()) { // five minutes pass
			Field created = req.getClass().getDeclaredField("createdAtMs");
			created.setAccessible(true);
			created.setLong(req, created.getLong(req) - 300_001L);
		}
		// The next 20 ticks let the server notice the expired request and tell the partners.
		out = host.exec("tick 20");
		assertTrue(out.contains("[Xena] chat: [JPN] Request kahwin " + id + " tamat tempoh (5 minit)."), out);
		// Four requests with different wives are each registered after only the husband accepts,
		// bringing him to four active wives.
		for (int i = 1; i <= 4; i++) {
			host.exec("type 2 dummy" + i);
			id = find(host.exec("click Daftar Kad Kahwin"), "Request ID: (\\w+)");
			assertTrue(host.exec("Wira /idcardm marriage accept " + id).contains("Kad kahwin didaftarkan untuk Wira & dummy" + i));
		}
		host.exec("type 2 Xena");
		out = host.exec("click Daftar Kad Kahwin");
		// The fifth request is refused before it is created, so no Request ID appears.
		assertTrue(out.contains("[Umar] chat: [JPN] Wira sudah mempunyai 4 isteri aktif (had maksimum).") && !out.contains("Request ID"), out);
	}

	@Test
	void mahkamahCeraiDivorcesMarriedCoupleForMahkamahRoleOnly() throws IOException {
		Host host = HostSupport.start("");
		host.run("join Yusof", "join Zaki", "join Ayu", "join Bakar", "op Yusof 4");
		assertTrue(marry(host, "Yusof", "Zaki", "Ayu").contains("Kad kahwin didaftarkan untuk Zaki & Ayu."));
		host.run("as Bakar", "Bakar give idcardm:mahkamah_tablet", "Bakar use idcardm:mahkamah_tablet", "click Urusan Cerai",
				"type 1 Zaki", "type 2 Ayu");
		// Without the Mahkamah role the divorce is refused.
		String out = host.exec("click Approve Cerai");
		assertTrue(out.contains("[Bakar] chat: Access denied: cerai perlukan role Mahkamah."), out);
		host.exec("Yusof /idcardm agency mahkamah add Bakar");
		out = host.exec("click Approve Cerai");
		// Divorce takes back both marriage cards, the count 2 in the message, and sets
		// marriage_status to divorced in cards.json.
		assertTrue(out.contains("[Bakar] chat: Status perkahwinan dibatalkan (bercerai) untuk Zaki & Ayu. Kad kahwin ditarik balik (2)."), out);
		assertTrue(out.contains("[Ayu] chat: [JPN] Status kad kahwin anda kini: bercerai."), out);
		assertTrue(host.exec("Zaki hotbar 1").contains("holds nothing"));
		assertTrue(Files.readString(config("cards.json")).contains("\"marriage_status\": \"divorced\""));
		// A second approval finds no active marriage for the pair.
		assertTrue(host.exec("click Approve Cerai").contains("Cerai dibatalkan: pasangan ini tiada rekod kahwin aktif."));
	}

	@Test
	void sispaComplaintFiledAtCounterThenListedAndClosed() {
		Host host = HostSupport.start("");
		host.run("join Chong", "join Dewi", "op Dewi 4", "Dewi place idcardm:sispa_counter 2 64 2", "Chong useblock 2 64 2",
				"type 1 Sijil lahir hilang");
		String out = host.exec("click Hantar Report");
		// The pattern captures the numeric report ID from the complainant's confirmation.
		String id = find(out, "\\[Chong\\] chat: \\[SISPA\\] Report dihantar \\(ID #(\\d+)\\)\\. JPN online telah dimaklumkan\\.");
		// The opped player online is alerted to the new report in the action bar.
		assertTrue(out.contains("[Dewi] actionbar: [SISPA] Report baru #" + id), out);
		host.run("as Dewi", "Dewi give idcardm:jpn_tablet", "Dewi use idcardm:jpn_tablet", "click SISPA Reports");
		out = host.exec("screen");
		// The list shows the report as open with the complainant and a position, and its details
		// indented below.
		assertTrue(out.contains("#" + id + " [open] Chong @ 0, 64, 0") && out.contains("  - Sijil lahir hilang"), out);
		// Closing by the ID in field 2 tells the complainant in chat.
		out = host.run("type 2 " + id, "click Close Report");
		assertTrue(out.contains("[Chong] chat: [SISPA] Report #" + id + " telah selesai oleh Dewi."), out);
		out = host.run("click Load All Reports", "screen");
		// Load All Reports includes closed reports, so the same ID now shows as closed.
		assertTrue(out.contains("#" + id + " [closed] Chong"), out);
	}

	@Test
	void sispaFullListPagesWithNextAndPrev() {
		Host host = HostSupport.start("");
		host.run("join Gani", "op Gani 4", "as Gani", "Gani give idcardm:jpn_tablet", "Gani use idcardm:jpn_tablet",
				"click SISPA Reports", "click Load All Reports");
		// Paging forward or back from the full list stays in ALL mode and does not fall back to
		// the open-only list.
		String out = host.run("click Next", "screen");
		assertTrue(out.contains("[SISPA] ALL page") && !out.contains("[SISPA] OPEN page"), out);
		out = host.run("click Prev", "screen");
		assertTrue(out.contains("[SISPA] ALL page") && !out.contains("[SISPA] OPEN page"), out);
	}

	@Test
	void sispaRefusesShortFarOrTooSoonAndTellsOfflineComplainantOnJoin() {
		Host host = HostSupport.start("");
		host.run("join Eka", "join Fauzi", "op Fauzi 4", "Fauzi place idcardm:sispa_counter 2 64 2", "Eka useblock 2 64 2", "type 1 abc");
		String out = host.run("click Hantar Report", "screen");
		// Details under five characters are refused on the client, so no packet is sent.
		assertTrue(out.contains("Butiran report wajib isi (min 5 aksara).") && !out.contains("-> idcardm:"), out);
		host.exec("type 1 Lampu jalan rosak");
		String id = find(host.exec("click Hantar Report"), "Report dihantar \\(ID #(\\d+)\\)");
		// A second report right after the first is stopped by the cooldown.
		assertTrue(host.exec("click Hantar Report").contains("[Eka] chat: [SISPA] Tunggu sekejap sebelum hantar report seterusnya."));
		host.run("Eka move 30 64 30", "type 1 Longkang tersumbat");
		// Thirty blocks from the counter, the report is refused.
		assertTrue(host.exec("click Hantar Report").contains("[Eka] chat: [SISPA] Anda perlu berada dekat Kaunter SISPA."));
		host.run("close", "Eka give idcardm:jpn_tablet", "Eka use idcardm:jpn_tablet");
		out = host.exec("click SISPA Reports");
		// A player without the JPN role gets a denial, and no sispa_reports packet reaches the
		// client.
		assertTrue(out.contains("[Eka] chat: Access denied: JPN role required.") && !out.contains("<- idcardm:sispa_reports"), out);
		// The complainant leaves before the report is closed, so the notice cannot be shown at
		// once.
		host.run("leave Eka", "as Fauzi", "Fauzi give idcardm:jpn_tablet", "Fauzi use idcardm:jpn_tablet", "click SISPA Reports",
				"type 2 " + id, "click Close Report");
		out = host.exec("join Eka");
		// The closing notice is delivered when the complainant joins again.
		assertTrue(out.contains("[Eka] chat: [SISPA] Report #" + id + " telah selesai oleh Fauzi."), out);
		out = host.exec("click Close Report"); // a closed report is not closed (and told) twice
		assertTrue(out.contains("<- idcardm:sispa_reports") && !out.contains("[Eka] chat"), out);
	}
}
