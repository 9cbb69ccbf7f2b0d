/*
 * Drives a scripted host through joins, commands, item and block uses and screen clicks, then
 * checks the chat, actionbar, screen and payload lines it returns, plus store files on disk. One
 * @BeforeAll seeds a temp config folder with an open shift and a week of LHDN minutes; the
 * check-out and rank-reward tests depend on that data. Each test starts its own host and uses its
 * own player names. Helpers build offline UUIDs and place punch cards, then set them up through
 * the admin screen.
 */
package com.obvevia.idcardm;

import com.obvevia.idcardm.client.AgencyDashboardScreen;
import com.obvevia.idcardm.client.TabletInboxClientState;
import com.obvevia.idcardm.net.InboxNotificationS2CPayload;
import host.Host;
import net.minecraft.class_310;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Agency tablets, roles, staff management, shifts, punch cards and the daily duty allowance. */
class AgencyJobsTest {
	/** Tablet item id (without "_tablet") and what its use must open. */
	private static final String[][] TABLETS = {
			{"idm", "\"Agency Database\" (AgencyDatabaseMenuScreen)"}, {"jpj", "\"JPJ Tablet Menu\" (JpjHubScreen)"},
			{"jpn", "\"JPN Menu\" (JpnHubScreen)"}, {"lhdn", "\"LHDN Menu\" (LhdnHubScreen)"},
			{"siap", "\"SIAP / SISPA Menu\" (SiapHubScreen)"}, {"marriage", "\"Hub Tablet Kahwin\" (MarriageHubScreen)"},
			{"masjid", "\"Masjid Hub\" (MasjidHubScreen)"}, {"polis", "\"Polis Tablet Menu\" (PolisHubScreen)"},
			{"admin", "\"Admin Tablet\" (AdminTabletHubScreen)"}, {"sevene", "text \"7E Shop\""}, {"mm", "text \"M&M Shop\""},
			{"hr", "\"HR Management\" (HrManagementScreen)"}, {"medic", "\"Medic Tablet Menu\" (MedicHubScreen)"},
			{"real_estate", "\"RE Tablet Hub\" (RealEstateHubScreen)"}, {"bomba", "\"BOMBA Hub\" (BombaHubScreen)"},
			{"mprk", "\"Civic Utility Tablet\" (CivicUtilityTabletScreen)"}, {"election", "\"Election Admin\" (ElectionHubScreen)"},
			{"mahkamah", "\"Mahkamah Hub\" (MahkamahHubScreen)"}, {"banker", "\"Banker Tablet\" (BankerHubScreen)"},
			{"bengkel", "\"Bengkel Hub\" (BengkelHubScreen)"}, {"penjara", "\"Penjara Hub\" (PenjaraHubScreen)"},
			{"delivery", "\"Delivery Hub\" (DeliveryHubScreen)"}, {"rkstar", "\"RKStar News Tablet\" (RkstarNewsScreen)"}};

	/**
	 * Paya's Bomba shift started three hours before this start (a shift left open over a restart); Rosli has worked ten
	 * hours of LHDN shifts this week.
	 */
	@BeforeAll
	static void openShiftInTheStore() throws IOException {
		// A new temp folder keeps the seed apart from other runs, and the idcardm subfolder must
		// exist before Files.writeString can write into it.
		Path dir = Files.createTempDirectory("idcardm-agency");
		Files.createDirectories(dir.resolve("idcardm"));
		// The shift starts three hours before now, so the check-out reports 3j. The minutes are
		// keyed by this week's Monday, from with(DayOfWeek.MONDAY), so the key always names the
		// current week, whatever the weekday.
		Files.writeString(dir.resolve("idcardm/active_shifts.json"), "{\"players\": {\"" + uuid("Paya") + "\": {\"playerName\": \"Paya\", "
				+ "\"activeAgency\": \"bomba\", \"startedAt\": \"" + LocalDateTime.now().minusHours(3) + "\"}}, \"totalStats\": {\"lhdn\": "
				+ "{\"weeklyMinutes\": {\"" + LocalDate.now().with(DayOfWeek.MONDAY) + "\": {\"" + uuid("Rosli") + "\": 600}}}}}");
		// Set after the files exist and before any test starts a host, because @BeforeAll runs
		// first.
		System.setProperty("host.configDir", dir.toString());
	}

	private static String uuid(String name) {
		// Offline players get the version-3 UUID of "OfflinePlayer:" plus the name, and the test
		// relies on these matching the ids in the seed and in the store files.
		return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
	}

	/** A punch card at X 64 Z on a wall south of it (it faces the operator at the spawn). */
	private static String[] place(String op, int x, int z) {
		// The stone at z + 1 comes first, so the wall is there when the card is placed at z.
		return new String[]{op + " place minecraft:stone " + x + " 64 " + (z + 1), op + " place idcardm:punch_card " + x + " 64 " + z};
	}

	/** The operator places a punch card and sets its agency (and mode) on the admin screen. */
	private static void punchCard(Host host, String op, int x, int z, String agency, boolean checkout) {
		String pos = x + " 64 " + z;
		host.run("as " + op);
		host.run(place(op, x, z));
		// A sneaking use opens the admin screen, and clicking the agency label sets the card's
		// role.
		host.run(op + " sneak on", op + " useblock " + pos, "click " + agency);
		// Only check-out cards get this second pass; other cards keep the default Check In mode.
		if (checkout) host.run(op + " useblock " + pos, "click Check Out");
		// Sneak is turned off so the operator is not left sneaking for the caller's next commands.
		host.exec(op + " sneak off");
	}

	@Test
	void everyTabletOpensItsHubAndDbguiNeedsARole() {
		Host host = HostSupport.start("");
		for (int i = 0; i < TABLETS.length; i++) {
			// Example: i = 9 gives Tab1, and because i % 9 == 0 that player joins first. The 23
			// tablets are spread over Tab0, Tab1 and Tab2.
			String p = "Tab" + i / 9; // nine tablets fill one hotbar
			if (i % 9 == 0) host.run("join " + p, "as " + p);
			String id = "idcardm:" + TABLETS[i][0] + "_tablet";
			String out = host.run(p + " give " + id, p + " use " + id, "screen");
			assertTrue(out.contains("<- idcardm:open_database_ui") && out.contains(TABLETS[i][1]), out);
		}
		// Tab0 only holds tablets, with no role and no operator level, so dbgui is refused and no
		// payload is sent.
		String out = host.exec("Tab0 /idcardm dbgui");
		assertTrue(out.contains("[Tab0] chat: Access denied: agency/editor/admin role required.") && !out.contains("open_database_ui"), out);
		// Operator level 2 alone is enough to open the database screen.
		out = host.run("op Tab2 2", "Tab2 /idcardm dbgui");
		assertTrue(out.contains("screen opened: \"Agency Database\""), out);
	}

	@Test
	void agencyRolesAreGivenListedAndRemoved() throws IOException {
		Host host = HostSupport.start("");
		host.run("join Adi", "op Adi 4", "join Ben", "join Cyd");
		// hospital is accepted as an alias, since the reply names the medic role. Listing bengkel
		// produces the [ON] line for Ben.
		String out = host.run("Adi /idcardm agency bengkel add Ben", "Adi /idcardm agency hospital add Cyd", "Adi /idcardm agency jpj add Ben",
				"Adi /idcardm agency bengkel list");
		assertTrue(out.contains("Added agency role [bengkel]: Ben") && out.contains("Added agency role [medic]: Cyd"), out);
		assertTrue(out.contains("Added JPJ role: Ben") && out.contains("[Adi] chat: [ON] Ben | "), out);
		assertTrue(HostSupport.store("idcardm", "agency_permissions.json").contains(uuid("Cyd")));
		out = host.run("Adi /idcardm agency bengkel remove Ben", "Adi /idcardm agency bengkel list", "Adi /idcardm agency jpj list");
		assertTrue(out.contains("Removed agency role [bengkel]: Ben") && out.contains("bengkel total=0"), out);
		// The JPJ list shows UUIDs, and removing bengkel left Ben's JPJ role in place.
		assertTrue(out.contains("JPJ: " + uuid("Ben")), out);
		out = host.run("Adi /idcardm agency foo add Cyd", "Ben /idcardm agency bengkel add Ben");
		// The check for no "Added" line also covers Ben, who has no operator level and cannot
		// grant himself a role.
		assertTrue(out.contains("Agency tak sah. Guna /idcardm agency list") && !out.contains("Added"), out);
	}

	@Test
	void leaderManagesStaffByCommandAndOnTheHrScreen() throws IOException {
		Host host = HostSupport.start("");
		// Lea holds the bomba role and is set as its leader, which the leader-only commands below
		// need.
		host.run("join Ops", "op Ops 4", "join Lea", "join Mat", "Ops /idcardm agency bomba add Lea", "Ops /idcardm hr set_leader bomba Lea");
		// assign and then promote take Mat from R1 to R2. The word after the name in the
		// nomination is the reason.
		String out = host.run("Lea /idcardm hr assign bomba Mat", "Lea /idcardm hr promote bomba Mat", "Lea /idcardm listplayer bomba",
				"Lea /idcardm staffweek nominate bomba Mat rajin", "Lea /idcardm staffweek show bomba");
		assertTrue(out.contains("[HR] Staff assigned: Mat -> bomba") && out.contains("[Lea] chat: [ON] Mat | Anggota Bomba [R2]"), out);
		assertTrue(out.contains("[Mat] actionbar: [INBOX] [STAFF OF THE WEEK] Bomba"), out);
		assertTrue(out.contains("[STAFF-WEEK] Bomba: Mat | dicalonkan oleh Lea | sebab: rajin"), out);
		// type 1 Mat puts the target name into the first text field of the HR screen.
		host.run("as Lea", "Lea give idcardm:bomba_tablet", "Lea use idcardm:bomba_tablet", "click Dashboard Duty", "click Urus Staff",
				"type 1 Mat");
		// Demote takes Mat from R2 back to R1, and the list is refreshed through an hr_staff_list
		// payload.
		out = host.run("click Demote", "screen");
		assertTrue(out.contains("[HR] Demote Mat ke Pelatih Bomba [R1]") && out.contains("<- idcardm:hr_staff_list"), out);
		assertTrue(out.contains("\"[ON] Mat | Pelatih Bomba [R1]\""), out);
		// Field 2 holds the rank and field 3 the amount, giving rank 2 at 777 copper.
		out = host.run("click Payroll / Gaji", "type 2 2", "type 3 777", "click Set Gaji Rank", "screen");
		assertTrue(out.contains("[HR] Payroll set Anggota Bomba [R2] = 777 copper"), out);
		assertTrue(out.contains("\"- Anggota Bomba [R2] | gaji 777 copper\""), out);
		assertTrue(HostSupport.store("idcardm", "agency_payroll.json").contains("777"));
	}

	@Test
	void staffManagementRefusesOutsidersAndBadInput() {
		Host host = HostSupport.start("");
		// Ned is the leader and Ola is only assigned staff, and the refusals below depend on that
		// split.
		host.run("join Opx", "op Opx 4", "join Ned", "join Ola", "Opx /idcardm agency bomba add Ned", "Opx /idcardm hr set_leader bomba Ned",
				"Opx /idcardm hr assign bomba Ola");
		// Ola tries leader-only actions. Ned then sends an unknown action and an unknown agency,
		// which are refused even for a leader.
		String out = host.run("Ola /idcardm hr fire bomba Ned", "Ola /idcardm staffweek nominate bomba Ola", "Ola /idcardm listplayer polis",
				"Ned /idcardm hr bogus bomba Ola", "Ned /idcardm hr list foo");
		assertTrue(out.contains("[Ola] chat: [HR] Hanya ketua agensi/admin."), out);
		assertTrue(out.contains("[STAFF-WEEK] Hanya ketua agensi/admin boleh calonkan.") && out.contains("[HR] Tiada akses untuk lihat"), out);
		assertTrue(out.contains("[Ned] chat: [HR] Action tak sah.") && out.contains("[Ned] chat: [HR] Agency tak sah."), out);
		host.run("as Ola", "Ola give idcardm:hr_tablet");
		out = host.exec("Ola use idcardm:hr_tablet");
		assertTrue(out.contains("[Ola] chat: [HR] Hanya ketua agensi / admin boleh urus staff.") && !out.contains("hr_staff_list"), out);
		host.run("as Ned", "Ned give idcardm:bomba_tablet", "Ned use idcardm:bomba_tablet", "click Dashboard Duty", "click Urus Staff",
				"type 1 Nobody");
		// Fire names a player with no record, and "abc" fails the single check that rank and
		// amount are numbers.
		out = host.run("click Fire", "click Payroll / Gaji", "type 2 abc", "type 3 10", "click Set Gaji Rank");
		assertTrue(out.contains("[HR] Player tidak dijumpai dalam rekod: Nobody") && out.contains("[HR] Rank/jumlah mesti nombor."), out);
	}

	@Test
	void shiftCheckOutPaysWithSlipAndInboxThenChecksInFromTheOpsScreen() {
		Host host = HostSupport.start("");
		host.run("join Opa", "op Opa 4", "join Paya", "Opa /idcardm agency bomba add Paya");
		// The seeded three-hour bomba shift is still open, so this check-out card closes it with
		// no check-in first.
		punchCard(host, "Opa", 2, 2, "Bomba", true);
		String out = host.exec("Paya useblock 2 64 2");
		assertTrue(out.contains("[SHIFT] Elaun check-out Bomba diberi | Pelatih Bomba [R1]"), out);
		// The payout is asserted as 5 gold and 0 copper for a daily wage of 50, and the hotbar
		// check below finds 50 BS Coin.
		assertTrue(out.contains("payout=5 gold + 0 copper (gaji harian 50"), out);
		assertTrue(out.contains("[Paya] actionbar: [INBOX] [PAYROLL] Gaji Anda Claimed") && out.contains("Shift slip diberikan"), out);
		assertTrue(out.contains("[Paya] chat: [PUNCH] Shift Bomba tamat | Tempoh: 3j"), out);
		assertTrue(host.exec("Paya hotbar 1").contains("holds 50 x BS Coin"));
		host.run("as Paya", "Paya give idcardm:bomba_tablet", "Paya use idcardm:bomba_tablet", "click Dashboard Duty");
		// After a check-out, a check-in from the dashboard works again, and the reopened dashboard
		// shows On Duty.
		out = host.run("click Check In Shift", "click Back", "screen");
		assertTrue(out.contains("-> idcardm:shift_board_action") && out.contains("\"On Duty | Rank"), out);
		out = host.run("click Dashboard Duty", "click Check Out Shift");
		// A second check-out on the same day pays nothing, because the daily wage was already
		// paid.
		assertTrue(out.contains("[Paya] chat: [SHIFT] Tiada payout check-out Bomba | Gaji harian hari ini sudah dibayar."), out);
	}

	@Test
	void leaderRankRewardWithoutCoinModDropsWhatTheInventoryCannotHold() {
		Host host = HostSupport.start("");
		// The seeded 600 weekly minutes are what raise Rosli's LHDN rank when he opens the tablet.
		host.run("join Opr", "op Opr 4", "join Rosli", "Opr /idcardm agency lhdn add Rosli", "Opr /idcardm hr set_leader lhdn Rosli",
				"as Rosli", "Opr /idcardm give Rosli lhdn_tablet");
		String out = host.exec("Rosli use idcardm:lhdn_tablet");
		assertTrue(out.contains("[Rosli] chat: [RANK] Tahniah. Rank LHDN anda naik ke") && out.contains("Bonus ketua turut diberi."), out);
		// Tier 1 and the leader bonus give 5050 coins, more than 36 slots hold: the rest lies at his feet in stacks of 64.
		int held = HostSupport.count(host, "Rosli", "idcardm:bs_coin");
		int dropped = HostSupport.drops(host, "Rosli");
		// (5050 - held + 63) / 64 rounds the leftover coins up to whole stacks. For example, if
		// held were 2304, then 2746 remain and (2746 + 63) / 64 = 43.
		assertTrue(held > 0 && dropped > 0 && dropped == (5050 - held + 63) / 64, held + " held, " + dropped + " stacks dropped");
	}

	@Test
	void dashboardWithInboxDrawsItsRecentAlertsAboveTheButtons() {
		Host host = HostSupport.start("");
		host.run("join Ulya");
		// Two unread polis alerts are pushed before the screen opens, so the dashboard has recent
		// alerts to draw.
		TabletInboxClientState.push(new InboxNotificationS2CPayload("polis", "Laporan", "Kes curi di pekan", "10:00", false));
		TabletInboxClientState.push(new InboxNotificationS2CPayload("polis", "Saman", "Saman trafik", "10:05", false));
		class_310.method_1551().method_1507(new AgencyDashboardScreen(null, "polis", "Polis Dashboard", false, true, false));
		String screen = host.exec("screen");
		// The first widget must start at least 10 units below the first alert line, so the alerts
		// and buttons do not overlap.
		assertTrue(HostSupport.y(screen, "widget 1:") >= HostSupport.y(screen, "\"Kes curi di pekan\"") + 10, screen);
	}

	@Test
	void punchCardRefusesWrongUse() {
		Host host = HostSupport.start("");
		// Qas holds both the polis and bomba roles, while Tim holds none.
		host.run("join Opb", "op Opb 4", "join Qas", "join Tim", "Opb /idcardm agency polis add Qas", "Opb /idcardm agency bomba add Qas");
		host.run(place("Opb", 5, 5));
		// Both a plain use and a sneaking use by a non-operator get the not-configured message,
		// and neither opens the admin screen.
		String out = host.run("Qas useblock 5 64 5", "Qas sneak on", "Qas useblock 5 64 5");
		assertTrue(out.contains("[Qas] chat: [PUNCH] Punch card ini belum dikonfigurasi admin.") && !out.contains("open_database_ui"), out);
		host.exec("Qas sneak off");
		punchCard(host, "Opb", 6, 6, "Polis", false);
		punchCard(host, "Opb", 7, 7, "Bomba", false);
		punchCard(host, "Opb", 8, 8, "Bomba", true);
		// The order matters: Tim is refused, Qas checks out with no shift, checks in on the polis
		// card twice, and then tries the bomba card while still on duty.
		out = host.run("Tim useblock 7 64 7", "Qas useblock 8 64 8", "Qas useblock 6 64 6", "Qas useblock 6 64 6", "Qas useblock 7 64 7");
		assertTrue(out.contains("[Tim] chat: [PUNCH] Anda tiada permission untuk role ini."), out);
		assertTrue(out.contains("[Qas] chat: [PUNCH] Tiada active shift untuk di-check-out."), out);
		assertTrue(out.contains("[PUNCH] Shift bermula: Polis.") && out.contains("[PUNCH] Anda sudah on duty sebagai Polis."), out);
		assertTrue(out.contains("[Qas] chat: [PUNCH] Check-out Polis dahulu sebelum tukar role."), out);
	}

	@Test
	void punchCardAdminScreenSetsAgencyAndMode() {
		Host host = HostSupport.start("");
		host.run("join Opc", "op Opc 4", "join Ria", "Opc /idcardm agency bomba add Ria");
		host.run(place("Opc", 3, 3));
		host.exec("Opc sneak on");
		// A new card opens the admin screen with no role and Check In as the mode.
		String out = host.run("Opc useblock 3 64 3", "screen");
		assertTrue(out.contains("screen opened: \"Punch Card Admin\"") && out.contains("[SET] Kosongkan Role"), out);
		assertTrue(out.contains("Mode Semasa: Check In"), out);
		assertTrue(host.exec("click Bomba").contains("[Opc] chat: [PUNCH] Role punch card: Bomba"));
		// Clicking Check Out switches the mode, and the next open shows Check Out with Bomba
		// selected.
		out = host.run("Opc useblock 3 64 3", "click Check Out", "Opc useblock 3 64 3", "screen");
		assertTrue(out.contains("[PUNCH] Mode punch card: Check Out") && out.contains("Mode Semasa: Check Out"), out);
		assertTrue(out.contains("\"[SET] Bomba\""), out);
		// With sneak off and a stick in hand, the operator's use switches the card back to Check
		// In, and Ria's use then starts a shift.
		out = host.run("close", "Opc sneak off", "Opc give minecraft:stick", "Opc hotbar 1", "Opc useblock 3 64 3", "Ria useblock 3 64 3");
		assertTrue(out.contains("[PUNCH] Mode punch card: Check In") && out.contains("[Ria] chat: [PUNCH] Shift bermula: Bomba."), out);
	}

	@Test
	void dailyDutyClaimNeedsAShiftAndADoneTaskAndPaysOnce() {
		Host host = HostSupport.start("");
		// Sam has the mprk role but no shift, so the first claim is refused.
		host.run("join Sam", "join Opd", "op Opd 4", "Opd /idcardm agency mprk add Sam", "as Sam", "Sam give idcardm:mprk_tablet",
				"Sam use idcardm:mprk_tablet", "click Dashboard Duty", "click Daily Duty");
		String out = host.run("click Claim Elaun", "screen");
		assertTrue(out.contains("Check-in shift MPRK / JKR dahulu sebelum claim elaun."), out);
		// Even after checking in, the claim fails until an optional task is done, and no [DUTY]
		// line appears.
		out = host.run("click Back", "click Check In Shift", "click Daily Duty", "click Claim Elaun", "screen");
		assertTrue(out.contains("Selesaikan sekurang-kurangnya 1 task optional dahulu.") && !out.contains("[DUTY]"), out);
		// Two Clear Inventori clicks count as the two cleaning actions that finish the task at
		// 2/2.
		host.run("click Back", "click Back", "click Clear Inventori", "click Clear Inventori", "click Dashboard Duty", "click Daily Duty");
		out = host.run("screen", "click Claim Elaun");
		assertTrue(out.contains("[OPTIONAL-SIAP] Selesaikan 2 tindakan kebersihan | 2/2"), out);
		assertTrue(out.contains("[Sam] chat: [DUTY] Elaun MPRK / JKR harian diberi | optional siap=1 | payout=6 copper"), out);
		assertTrue(host.exec("Sam hotbar 2").contains("holds 6 x BS Coin"));
		// A second claim pays nothing, and after Refresh the screen shows that the allowance was
		// already claimed.
		out = host.run("click Claim Elaun", "click Refresh", "screen");
		assertFalse(out.contains("[DUTY]"), out);
		assertTrue(out.contains("Elaun duty hari ini sudah di-claim."), out);
	}

	@Test
	void dailyDutyAllowanceThatDoesNotFitIsDroppedAtThePlayer() {
		Host host = HostSupport.start("");
		// Tia reaches a claimable allowance the same way, then 2240 sticks, which make 35 stacks
		// of 64, leave no room for the coins.
		host.run("join Tia", "join Ope", "op Ope 4", "Ope /idcardm agency mprk add Tia", "as Tia", "Tia give idcardm:mprk_tablet",
				"Tia use idcardm:mprk_tablet", "click Dashboard Duty", "click Check In Shift", "click Back", "click Clear Inventori",
				"click Clear Inventori", "click Dashboard Duty", "click Daily Duty", "Tia give minecraft:stick 2240");
		// Drops are counted before the claim, so only what the claim adds is measured.
		int dropped = HostSupport.drops(host, "Tia");
		assertTrue(host.exec("click Claim Elaun").contains("[Tia] chat: [DUTY] Elaun MPRK / JKR harian diberi | optional siap=1 | payout=6 copper"));
		// Exactly one more dropped stack is expected, because the 6 coins fit in one stack.
		assertEquals(dropped + 1, HostSupport.drops(host, "Tia"));
	}
}
