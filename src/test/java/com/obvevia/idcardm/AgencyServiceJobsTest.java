/*
 * Drives a scripted host through text commands to check agency features end to end: admin and
 * agency broadcasts with their inbox and cooldown, numbered counter queues, saved and queried
 * service records, and client visits timed by ticks. Each test builds its own host with
 * HostSupport.start. It then sets up players, operator levels, agency membership and tablets
 * through host.run, fires the step under test with host.exec, and asserts on the returned
 * transcript, the "screen" dump or a JSON store read through HostSupport.store. The order of
 * commands inside a test matters, because later clicks and typed fields act on whatever screen the
 * previous commands left open.
 */
package com.obvevia.idcardm;

import host.Host;
import org.junit.jupiter.api.Test;

import java.io.IOException;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Agency broadcast, inbox, counter queue, service records and client visits. */
class AgencyServiceJobsTest {
	/**
	 * An admin ALERT broadcast reaches the other player, while a second send made straight after
	 * it is refused by the cooldown.
	 */
	@Test
	void broadcastShowsOverlayAndInboxThenCooldownRefuses() {
		Host host = HostSupport.start("");
		// Aziz is made op level 4 and given the admin tablet; the clicks choose Broadcast and then
		// Alert, and "type 1" fills the first text field with the message before the send.
		host.run("join Aziz", "join Badri", "op Aziz 4", "Aziz /idcardm give Aziz admin_tablet", "Aziz use idcardm:admin_tablet",
				"click Broadcast", "click Alert", "type 1 Jalan ditutup");
		String out = host.exec("click Hantar Broadcast");
		// Badri gets the broadcast packet and the chat line, while only the sender Aziz gets the
		// inbox notification packet, so the asserts pin both who is reached and who is not.
		assertTrue(out.contains("[Badri] <- idcardm:broadcast_message"), out);
		assertTrue(out.contains("[Badri] chat: [ADMIN] ALERT | Jalan ditutup"), out);
		assertTrue(out.contains("[Aziz] <- idcardm:inbox_notification"), out);
		assertFalse(out.contains("[Badri] <- idcardm:inbox_notification"), out);
		// The hud dump must hold both the title and the body, showing the broadcast is drawn as an
		// overlay and not only sent to chat.
		String hud = host.exec("hud");
		assertTrue(hud.contains("\"[ADMIN] ALERT\"") && hud.contains("\"Jalan ditutup\""), hud);
		// Resending at once is answered with the cooldown line, and no broadcast packet goes out
		// at all.
		out = host.run("click Broadcast", "type 1 Lagi", "click Hantar Broadcast");
		assertTrue(out.contains("[Aziz] chat: [BROADCAST] Cooldown aktif."), out);
		assertFalse(out.contains("broadcast_message"), out);
	}

	/**
	 * An agency-target broadcast is refused until the sender has checked in on duty as Polis;
	 * after that it reaches only the agency, and its inbox entry opens the agency's module.
	 */
	@Test
	void inboxListsAgencyBroadcastAndOpensItsModule() {
		Host host = HostSupport.start("");
		// Gopal is the only polis member; he opens the duty dashboard but sends before Check In,
		// which yields the on-shift refusal.
		host.run("join Farid", "join Gopal", "join Hani", "op Farid 4", "Farid /idcardm agency polis add Gopal", "as Gopal",
				"Farid /idcardm give Gopal polis_tablet", "Gopal use idcardm:polis_tablet", "click Dashboard Duty",
				"click Broadcast", "type 1 Sekatan jalan", "click Target: Agency");
		String out = host.exec("click Hantar Broadcast");
		assertTrue(out.contains("[Gopal] chat: [BROADCAST] Perlu on shift sebagai Polis untuk broadcast."), out);
		// After Check In the same steps succeed; Hani and Farid are outside polis, so neither may
		// appear in the output.
		out = host.run("click Check In", "click Broadcast", "type 1 Sekatan jalan", "click Target: Agency", "click Hantar Broadcast");
		assertTrue(out.contains("[Gopal] <- idcardm:inbox_notification"), out);
		assertTrue(out.contains("[BROADCAST] Dihantar ke agency sendiri."), out);
		assertFalse(out.contains("[Hani]") || out.contains("[Farid]"), out);
		// The inbox shows the entry with its agency tag and a hint line; the mouse click at
		// 300,105 lands on that entry and must open the POLIS Database screen.
		host.exec("click Inbox Notifikasi");
		String screen = host.exec("screen");
		assertTrue(screen.contains("[POLIS] INFO\"") && screen.contains("\"Sekatan jalan\"")
				&& screen.contains("Klik untuk buka rekod polis"), screen);
		out = host.exec("mouse 300 105");
		assertTrue(out.contains("screen opened: \"POLIS Database\""), out);
	}

	/**
	 * Tickets are handed out at a placed counter block and not by command, rise by one per taker,
	 * and are called in order, with the called holder notified.
	 */
	@Test
	void counterQueueHandsOutAndCallsTickets() throws IOException {
		Host host = HostSupport.start("");
		host.run("join Ikmal", "join Jamal", "op Ikmal 4");
		// Taking a JPJ ticket by command only points the player to the counter and issues no
		// number.
		String out = host.exec("Jamal /idcardm queue take jpj");
		assertTrue(out.contains("[Jamal] actionbar: [QUEUE] Sila ambil nombor JPJ di kaunter JPJ."), out);
		host.exec("Ikmal place idcardm:jpj_counter 3 64 0");
		// Using the counter block issues J-1; "Now: -" means no ticket has been called yet.
		out = host.exec("Jamal useblock 3 64 0");
		assertTrue(out.contains("[Jamal] actionbar: [QUEUE] JPJ nombor anda: J-1 | Now: -"), out);
		host.exec("join Kamal");
		assertTrue(host.exec("Kamal /idcardm queue take jpj").contains("J-2"));
		assertTrue(host.exec("Jamal /idcardm queue mynumber jpj").contains("[QUEUE] JPJ nombor anda: J-1"));
		out = host.exec("Ikmal /idcardm queue status jpj");
		// Waiting counts both J-1 and J-2, and Next is the lowest ticket not yet called.
		assertTrue(out.contains("[QUEUE] JPJ | Now: - | Next: J-1 | Waiting: 2"), out);
		// Calling next moves J-1 to now serving, drops Waiting from 2 to 1, and tells Jamal to
		// come to the counter.
		out = host.exec("Ikmal /idcardm queue next jpj");
		assertTrue(out.contains("[Ikmal] actionbar: [QUEUE] JPJ now serving J-1 | Waiting: 1"), out);
		assertTrue(out.contains("[Jamal] actionbar: [QUEUE] Sila ke kaunter JPJ sekarang: J-1"), out);
		// The store keeps the called number as the integer 1, not as the label J-1.
		assertTrue(HostSupport.store("idcardm", "agency_queue.json").contains("\"nowServing\": 1"));
		host.exec("Ikmal /idcardm queue reset jpj");
		out = host.exec("Ikmal /idcardm queue status jpj");
		assertTrue(out.contains("[QUEUE] JPJ | Now: - | Next: - | Waiting: 0"), out);
		// A medic counter issues its own M-prefixed tickets, counting from 1 apart from the JPJ
		// queue.
		host.exec("Ikmal place idcardm:medic_counter 0 64 3");
		out = host.exec("Kamal useblock 0 64 3");
		assertTrue(out.contains("[Kamal] actionbar: [MEDIC] Nombor giliran anda: M-1"), out);
	}

	/**
	 * Covers an unknown agency, repeat takes by one player, a member who is not leader trying to
	 * call or reset, and a call when nobody waits.
	 */
	@Test
	void queueRefusesBadAgencyNonLeaderAndEmptyCall() {
		Host host = HostSupport.start("");
		host.run("join Mona", "join Lina", "op Mona 4", "Mona /idcardm agency bomba add Lina");
		assertTrue(host.exec("Lina /idcardm queue take xyz").contains("[QUEUE] Agensi tak sah."));
		assertTrue(host.exec("Lina /idcardm queue take bomba").contains("BOMBA nombor anda: B-1"));
		// A second take by the same player returns the same B-1 instead of a new ticket.
		assertTrue(host.exec("Lina /idcardm queue take bomba").contains("BOMBA nombor anda: B-1"));
		String out = host.exec("Lina /idcardm queue next bomba");
		assertTrue(out.contains("[QUEUE] Tiada akses untuk panggil giliran agensi ini."), out);
		// Reset by a plain member prints no queue message; only the command result 0 is checked.
		assertTrue(host.exec("Lina /idcardm queue reset bomba").contains("result 0"));
		// Once Lina is leader, next serves B-1 and leaves 0 waiting, and the following next
		// reports an empty queue.
		host.exec("Mona /idcardm hr set_leader bomba Lina");
		assertTrue(host.exec("Lina /idcardm queue next bomba").contains("BOMBA now serving B-1 | Waiting: 0"));
		assertTrue(host.exec("Lina /idcardm queue next bomba").contains("[QUEUE] Tiada giliran untuk BOMBA"));
	}

	@Test
	void serviceScreensSaveAndQueryAgencyRecords() throws IOException {
		Host host = HostSupport.start("");
		host.run("join Latif", "join Nora", "join Omar", "op Latif 4", "as Nora");
		// Each row holds the tablet prefix, the menu button to click first (empty when the form
		// opens directly), the agency-specific field input, and the save button label.
		String[][] screens = {
			{"mahkamah", "Laporan Kes", "type 2 Curi kereta", "Simpan Rekod"},
			{"medic", "1. Rekod JKRK", "type 4 daftar anak: Adik", "Hantar"},
			{"bomba", "1. Kebakaran", "type 3 ON_SITE", "Hantar"},
			{"masjid", "2. Rekod Aktiviti Masjid", "type 2 Kelas mengaji", "Simpan Aktiviti"},
			{"penjara", "1. Tahanan", "type 2 Samun", "Daftar Tahanan"},
			{"delivery", "", "type 1 Latif", "Hantar"}};
		for (String[] s : screens) {
			// The delivery tablet files under agency logistik, so membership and the expected
			// messages use that name.
			String agency = s[0].equals("delivery") ? "logistik" : s[0];
			host.run("Latif /idcardm agency " + agency + " add Nora", "Latif /idcardm give Nora " + s[0] + "_tablet",
					"Nora use idcardm:" + s[0] + "_tablet");
			if (!s[1].isEmpty()) host.exec("click " + s[1]);
			// On the logistik form the target goes in field 2 instead of field 1.
			String target = agency.equals("logistik") ? "type 2 Omar" : "type 1 Omar";
			String out = host.run(target, s[2], "click " + s[3]);
			assertTrue(out.contains("[Nora] chat: Agency service form saved: " + agency + " -> Omar"), out);
			host.exec("click Semak Rekod");
			String screen = host.exec("screen");
			assertTrue(screen.contains("Agency records [" + agency + "] Omar page 1/1 (matches=1)"), screen);
			// For logistik the first record line must sit at least 22 units below the duty
			// dashboard button, so the list starts clear of it.
			if (agency.equals("logistik")) assertTrue(HostSupport.y(screen, "#1 [") >= HostSupport.y(screen, "[[Dashboard Duty Logistik]]") + 22, screen);
			// The medic form with "daftar anak" also puts a Buku Pink item in the target's
			// inventory and tells them.
			if (agency.equals("medic")) assertTrue(out.contains("[Omar] chat: [MEDIC] Buku Pink daftar anak diberikan ke inventory."), out);
		}
		// The mahkamah case report is stored with its title prefixed by [LAPORAN].
		assertTrue(HostSupport.store("idcardm", "agency_services.json").contains("\"title\": \"[LAPORAN] Curi kereta\""));
	}

	@Test
	void serviceCommandsPageAndRefuse() {
		Host host = HostSupport.start("");
		host.run("join Putri", "join Qadir", "join Rahim", "op Putri 4", "Putri /idcardm agency penjara add Qadir", "as Qadir",
				"Putri /idcardm give Qadir penjara_tablet", "Qadir use idcardm:penjara_tablet", "click 1. Tahanan");
		// Command arguments are agency, target, a quoted title, a status and the remaining words
		// as notes; six records fill two pages, so page 2 exists and restarts its numbering at #1.
		for (int i = 1; i <= 6; i++) {
			String out = host.exec("Qadir /idcardm service submit penjara Rahim \"Kes " + i + "\" DETAINED sel " + i);
			assertTrue(out.contains("Agency service form saved: penjara -> Rahim"), out);
		}
		host.exec("Qadir /idcardm service query penjara Rahim 2");
		String screen = host.exec("screen");
		assertTrue(screen.contains("Agency records [penjara] Rahim page 2/2 (matches=6)") && screen.contains("#1 ["), screen);
		// Words after the page number narrow the search, so "sel 6" leaves one of the six records.
		host.exec("Qadir /idcardm service query penjara Rahim 1 sel 6");
		screen = host.exec("screen");
		assertTrue(screen.contains("page 1/1 (matches=1)") && screen.contains("Kes 6 | DETAINED | sel 6 | by Qadir"), screen);
		// An unknown agency name is reported on the screen rather than in chat.
		host.exec("Qadir /idcardm service query nope Rahim");
		assertTrue(host.exec("screen").contains("\"Invalid agency.\""));
		// Rahim has no bomba role, so his submit is refused.
		String out = host.exec("Rahim /idcardm service submit bomba Qadir T S nota");
		assertTrue(out.contains("[Rahim] chat: Access denied: role required for agency bomba."), out);
		// Asking for hospital records only sends the user to the MEDIC tablet.
		out = host.exec("Qadir /idcardm service query hospital Rahim");
		assertTrue(out.contains("[Qadir] chat: [SERVICE] JKRK guna MEDIC tablet."), out);
		// The polis tablet's id records for Rahim show his newly given id with flag cleared.
		host.run("Putri /idcardm agency polis add Qadir", "Putri /idcardm give Rahim id", "Putri /idcardm give Qadir polis_tablet",
				"Qadir use idcardm:polis_tablet", "click 3. Rekod", "Qadir /idcardm records id Rahim");
		screen = host.exec("screen");
		assertTrue(screen.contains("Records [id] Rahim page 1/1 (matches=1)") && screen.contains("flag=cleared"), screen);
	}

	@Test
	void jpnRecordSubmittedThroughLhdnIsSavedAndFound() throws IOException {
		Host host = HostSupport.start("");
		host.run("join Vera", "join Wan", "op Vera 4", "as Vera", "Vera /idcardm give Vera penjara_tablet",
				"Vera use idcardm:penjara_tablet", "click 1. Tahanan");
		// A submission to lhdn is saved and queried under agency jpn, so lhdn maps to jpn both
		// when writing and when reading.
		String out = host.exec("Vera /idcardm service submit lhdn Wan Audit OPEN semak cukai");
		assertTrue(out.contains("[Vera] chat: Agency service form saved: jpn -> Wan"), out);
		assertTrue(HostSupport.store("idcardm", "agency_services.json").contains("\"notes\": \"semak cukai\""));
		host.exec("Vera /idcardm service query lhdn Wan");
		String screen = host.exec("screen");
		assertTrue(screen.contains("Agency records [jpn] Wan page 1/1 (matches=1)") && screen.contains("Audit | OPEN | semak cukai | by Vera"), screen);
	}

	/**
	 * A client visit logged from the medic patient screen completes only when the client comes
	 * near and ticks run, which counts toward the daily duty; a visit left pending too long no
	 * longer completes.
	 */
	@Test
	void clientVisitCompletesNearbyAndExpiresOnTick() throws IOException {
		Host host = HostSupport.start("");
		host.run("join Sani", "join Tina", "join Umar", "op Sani 4", "Sani /idcardm agency medic add Tina", "as Tina",
				"Sani /idcardm give Tina medic_tablet", "Tina use idcardm:medic_tablet", "click Dashboard Duty", "click Check In",
				"close", "click 2. Operasi Pesakit", "Umar move 40 64 0", "type 1 Umar", "click Heal + Food");
		// Umar is at x=40 when Heal + Food starts the visit, and 40 ticks at that distance do not
		// finish it.
		assertFalse(host.exec("tick 40").contains("Lawatan client selesai"));
		host.exec("Umar move 5 64 0");
		// Once Umar is moved to x=5, 20 ticks are enough to finish the visit.
		String out = host.exec("tick 20");
		assertTrue(out.contains("[Tina] chat: [DUTY] Lawatan client selesai: Umar"), out);
		// The completed visit adds one to visit_client_action in daily_duties.json.
		assertTrue(HostSupport.store("idcardm", "daily_duties.json").contains("\"visit_client_action\": 1"));
		// A new visit waits 12020 ticks with Umar far away before he comes close, and the next 40
		// ticks no longer complete it, so the pending visit has lapsed.
		host.run("Umar move 40 64 0", "click Heal + Food", "tick 12020", "Umar move 5 64 0");
		out = host.exec("tick 40");
		assertFalse(out.contains("Lawatan client selesai"), out);
	}
}
