/*
 * Tests for IDJobM jobs, leaders, payroll, kiosks and cosmetics, and for the IDLoginM daily
 * reward, menus and spawn choices. Each test starts a fresh host with HostSupport.start(""),
 * drives it with text commands, then checks chat and actionbar lines, menu listings and the stores
 * read back through HostSupport.store. selectAllRows is the one shared helper and is used on an
 * open payroll menu.
 */
package com.obvevia.idjobm;

import com.obvevia.idcardm.HostSupport;
import host.Host;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** IDJobM jobs, payroll, kiosks and cosmetics, and IDLoginM, from the host start. */
class IdJobJobsTest {
	// Clicks every unselected worker row of the open payroll menu.
	private static void selectAllRows(Host host) {
		// The menu listing is read once before any click, so each row that was unselected is
		// clicked exactly once, even though clicking changes how it is shown.
		Matcher m = Pattern.compile("slot (\\d+): 1 x \\[ \\] ").matcher(host.exec("menu"));
		while (m.find()) {
			host.exec("slot " + m.group(1));
		}
	}

	@Test
	void jobsAndLeaders() throws IOException {
		Host host = HostSupport.start("");
		host.run("join Jaya", "op Jaya 4", "join Kamal");
		// Without a player argument the job is set for the sender; with a name, the named player
		// gets the message.
		assertTrue(host.exec("Jaya /idjobm setjob police").contains("[Jaya] chat: [IDJobM] Job RP anda diset ke: Polis"));
		assertTrue(host.exec("Jaya /idjobm setjob jkr Kamal").contains("[Kamal] chat: [IDJobM] Job RP anda diset ke: JKR"));
		String out = host.run("Kamal /idjobm job", "Jaya /idjobm leader set jkr Kamal", "Jaya /idjobm leader show jkr",
				"Jaya /idjobm listjobs", "Jaya /idjobm leader list", "Jaya /idjobm categories");
		// Kamal has not been made leader yet, so the leader shows as Tiada.
		assertTrue(out.contains("[Kamal] chat: [IDJobM] Job Kamal: JKR (source: standalone) | Ketua JKR: Tiada"), out);
		assertTrue(out.contains("[Kamal] chat: [IDJobM] Anda kini KETUA untuk job JKR."), out);
		assertTrue(out.contains("[Jaya] chat: [IDJobM] Ketua JKR: Kamal"), out);
		assertTrue(out.contains("[Jaya] chat: - jkr (JKR) | Ketua: Kamal"), out);
		assertTrue(out.contains("[Jaya] chat: - JKR: Kamal"), out);
		assertTrue(out.contains("[Jaya] chat: kiosk: /idjobm kiosk add|list|clear"), out);
		assertTrue(HostSupport.store("idjobm", "jobs.json").contains("\"jkr\""));
		// pilot is not a known job, so the leader command for it is refused.
		out = host.run("Jaya /idjobm leader clear jkr", "Jaya /idjobm leader show jkr", "Jaya /idjobm leader set pilot Kamal");
		assertTrue(out.contains("[IDJobM] Ketua JKR dibuang. Sebelum ini: Kamal"), out);
		assertTrue(out.contains("[Jaya] chat: [IDJobM] Ketua JKR: Tiada"), out);
		assertTrue(out.contains("[Jaya] chat: [IDJobM] Job tidak sah: pilot"), out);
	}

	@Test
	void payrollClaimMenuAndPendingSalaryOnJoin() {
		Host host = HostSupport.start("");
		host.run("join Lina", "op Lina 4", "join Musa", "join Nora", "Lina /idjobm setjob sevene",
				"Lina /idjobm setjob sevene Musa", "Lina /idjobm setjob sevene Nora", "Lina /idjobm leader set sevene Lina", "leave Nora");
		String out = host.run("Lina /idjobm payroll claim", "Lina /idjobm payroll hr add Musa", "Lina /idjobm payroll hr list",
				"Lina /idjobm payroll hr fund add sevene 300", "Lina /idjobm test dummy add sevene Dummy Satu",
				"Lina /idjobm test dummy list sevene", "Lina /idjobm payroll status");
		assertTrue(out.contains("[Lina] actionbar: [IDJobM] Claim berjaya +5000 unit payroll untuk 7E. Baki budget: 5000"), out);
		assertTrue(out.contains("[Lina] chat: - Musa"), out);
		assertTrue(out.contains("[IDJobM] HR fund +300 untuk 7E. Baki: 300"), out);
		assertTrue(out.contains("[Lina] chat: - Dummy Satu ("), out);
		assertTrue(out.contains("Payroll 7E | Ketua: Lina | Leader budget: 5000 | HR budget: 300"), out);
		assertTrue(host.exec("Lina /idjobm payroll gui").contains("[Lina] menu opened: Payroll 7E (Leader Fund)"));
		selectAllRows(host);
		// Slot 49 is the pay button; with no row selected it answers "Tiada pekerja dipilih", as
		// the refusal test shows.
		out = host.run("slot 49", "menu");
		assertTrue(out.contains("[Lina] actionbar: [IDJobM] Gaji diterima 5 amethyst coin (7E)"), out);
		assertTrue(out.contains("[Musa] actionbar: [IDJobM] Gaji diterima 5 gold coin (7E)"), out);
		// Four workers are paid: Lina and Musa online, and Nora and the dummy offline; 5000 - 650
		// = 4350 is the budget shown next.
		assertTrue(out.contains("Gaji dibayar: 4 pekerja | online 2 | offline 2 | jumlah unit 650"), out);
		assertTrue(out.contains("Bayar Gaji Auto | 7E | Budget 4350 | pekerja dipilih 0"), out);
		out = host.run("join Nora", "as Nora", "menu");
		// Pay held for Nora while she was offline is given to her when she joins again.
		assertTrue(out.contains("[Nora] actionbar: [IDJobM] Gaji tertunda diterima: 5 gold coin."), out);
		assertTrue(out.contains(": 50 x BS Coin (idcardm:bs_coin)"), out);
		// Musa, added as HR, opens the same payroll on the HR fund.
		assertTrue(host.exec("Musa /idjobm payroll gui sevene").contains("[Musa] menu opened: Payroll 7E (HR Fund)"));
		out = host.run("Lina /idjobm test dummy clear sevene", "Lina /idjobm test dummy list sevene");
		assertTrue(out.contains("[Lina] chat: [IDJobM] Tiada dummy worker untuk 7E"), out);
	}

	@Test
	void jobAndPayrollRefusals() {
		Host host = HostSupport.start("");
		host.run("join Vina", "op Vina 4", "join Wan", "Wan /idjobm setjob jpn");
		String out = host.run("Wan /idjobm setjob jpn Vina", "Wan /idjobm leader set jpn Wan", "Wan /idjobm payroll gui jpn");
		// Counts the refusals: with limit -1 the split keeps every piece, so pieces minus 1 equals
		// the number of matches, and all three commands from the non-op must fail.
		assertEquals(3, out.split("\\[Wan] chat: Incorrect argument for command", -1).length - 1, out);
		out = host.run("Vina /idjobm leader show jpn", "Vina /idjobm payroll claim", "Wan /idjobm payroll claim",
				"Wan /idjobm payroll gui", "Vina /idjobm payroll claim pilot");
		assertTrue(out.contains("[Vina] chat: [IDJobM] Ketua JPN: Tiada"), out);
		// Vina is an op but has no job, so a claim without a job name is refused.
		assertTrue(out.contains("[Vina] actionbar: [IDJobM] Anda tiada job rasmi untuk claim payroll."), out);
		assertTrue(out.contains("[Wan] actionbar: [IDJobM] Hanya KETUA job boleh claim payroll harian."), out);
		assertTrue(out.contains("[Wan] actionbar: [IDJobM] Hanya ketua job boleh buka payroll GUI sendiri."), out);
		assertTrue(out.contains("[Vina] chat: [IDJobM] Job tidak sah: pilot"), out);
		out = host.run("Vina /idjobm payroll claim jpn", "Vina /idjobm payroll claim jpn");
		assertTrue(out.contains("Claim berjaya +5000 unit payroll untuk JPN"), out);
		// A second claim for the same job on the same day is refused.
		assertTrue(out.contains("[Vina] actionbar: [IDJobM] Payroll harian job JPN sudah di-claim hari ini."), out);
		host.run("Vina /idjobm payroll hr fund add jpn 10", "Vina /idjobm payroll gui jpn");
		assertTrue(host.exec("slot 49").contains("[Vina] actionbar: [IDJobM] Tiada pekerja dipilih."));
		selectAllRows(host);
		// The balance shown is 10, the HR fund just added, not the 5000 from the claim.
		assertTrue(host.exec("slot 49").contains("[Vina] actionbar: [IDJobM] Budget tak cukup. Baki: 10"));
	}

	@Test
	void kiosksAtTheOpsPosition() throws IOException {
		Host host = HostSupport.start("");
		host.run("join Omar", "op Omar 4", "join Pak", "Omar move 10 65 -3", "Omar /idjobm kiosk add pokemon HQ Kaunter",
				"Omar move 20 64 5", "Omar /idjobm kiosk add pokemon Pos Dua", "Omar move 7 70 7", "Omar /idjobm kiosk add pokemon hq kaunter");
		String out = host.exec("Omar /idjobm kiosk list pokemon");
		// Three adds give two kiosks: "hq kaunter" differs from "HQ Kaunter" only in case, so it
		// replaces that kiosk with the new name and the position 7 70 7.
		assertTrue(out.contains("[Omar] chat: [IDJobM] Kiosk Pokemon (2):\n[Omar] chat: - hq kaunter @ minecraft:overworld [7, 70, 7]\n"
				+ "[Omar] chat: - Pos Dua @ minecraft:overworld [20, 64, 5]"), out);
		assertTrue(HostSupport.store("idjobm", "kiosks.json").contains("\"name\": \"Pos Dua\""));
		// A non-op is refused the list command.
		assertTrue(host.exec("Pak /idjobm kiosk list pokemon").contains("[Pak] chat: Incorrect argument for command"));
		out = host.run("Omar /idjobm kiosk clear pokemon", "Omar /idjobm kiosk list pokemon");
		assertTrue(out.contains("[Omar] chat: [IDJobM] Tiada kiosk untuk Pokemon"), out);
	}

	@Test
	void cosmeticPresetHeightScaleAndItem() throws IOException {
		Host host = HostSupport.start("");
		host.run("join Putri", "join Qadir", "type 2 01/02/1990", "click MY", "type 4 187", "click Save Profile");
		String out = host.run("Putri /cosmetic set polis", "Putri /cosmetic scaleheight on", "Putri /cosmetic gui");
		assertTrue(out.contains("[Putri] actionbar: [IDJobM] Cosmetic preset: polis"), out);
		// Other players get the sync: Qadir receives Putri's preset here, and Putri receives
		// Qadir's after he equips the boots.
		assertTrue(out.contains("[Qadir] <- idjobm:cosmetic_preset_sync (27 bytes)"), out);
		// Switching height scale on gives x1.10, and toggling it later gives OFF at x1.00.
		assertTrue(out.contains("[Putri] actionbar: [IDJobM] Height scale: ON (x1.10)"), out);
		assertTrue(out.contains("[Putri] <- idjobm:open_cosmetic_gui (0 bytes)"), out);
		out = host.run("Qadir give idjobm:night_patrol_boots", "Qadir use");
		assertTrue(out.contains("[Qadir] actionbar: [IDJobM] Wearable cosmetic equipped: night_patrol"), out);
		assertTrue(out.contains("[Putri] <- idjobm:cosmetic_preset_sync (34 bytes)"), out);
		String saved = HostSupport.store("idjobm", "cosmetics.json");
		assertTrue(saved.contains("\"polis\"") && saved.contains("\"night_patrol\""), saved);
		out = host.run("Putri /cosmetic scaleheight toggle", "Putri /cosmetic scaleheight status");
		assertTrue(out.contains("[Putri] actionbar: [IDJobM] Height scale status: OFF (x1.00)"), out);
	}

	@Test
	void dailyRewardHubRankingAndLoginLocation() {
		Host host = HostSupport.start("");
		host.run("join Rina");
		String out = host.run("Rina /idloginm daily status", "Rina /idloginm daily claim", "Rina /idloginm daily claim");
		assertTrue(out.contains("[Rina] actionbar: [IDLoginM] Daily reward: BELUM CLAIM | streak 0"), out);
		// The first claim starts the streak at 1, and a second claim on the same day is refused
		// without changing it.
		assertTrue(out.contains("BS coin | streak 1"), out);
		assertTrue(out.contains("[Rina] actionbar: [IDLoginM] Daily reward sudah di-claim hari ini. Streak semasa: 1"), out);
		// Slot 11 of the hub opens the ranking, slot 49 goes back, slot 21 opens the daily reward
		// and slot 15 goes back to the hub.
		host.run("Rina /idloginm menu", "slot 11");
		out = host.exec("menu");
		assertTrue(out.contains("Rina menu IdLoginRankingMenu") && out.contains("Rina | streak=1"), out);
		host.run("slot 49", "slot 21");
		out = host.exec("menu");
		assertTrue(out.contains("Rina menu DailyRewardMenu") && out.contains("Sudah Claim Hari Ini"), out);
		host.exec("slot 15");
		assertTrue(host.exec("menu").contains("Rina menu IdLoginHubMenu"));
		host.run("Rina move 40 70 -12", "leave Rina");
		// After joining again the player picks from the spawn menu, and slot 3 is the last logout
		// location.
		out = host.run("join Rina", "slot 3");
		assertTrue(out.contains("[Rina] menu opened: IDLoginM - Choose Spawn Location"), out);
		assertTrue(out.contains("[Rina] actionbar: [IDLoginM] Spawn ke last logout location."), out);
		// Expects 40.0, the X of the position Rina moved to before leaving.
		assertEquals(40.0, host.server.method_3760().method_14566("Rina").method_23317());
		assertTrue(host.run("Rina /idloginm menu", "slot 23").contains("[Rina] menu opened: IDLoginM - Choose Spawn Location"));
	}

	@Test
	void halfHealthAfterRespawnOnlyWhenSwitchedOn() {
		Host host = HostSupport.start("");
		host.run("join Umar", "op Umar 4", "Umar respawn", "tick 11");
		assertTrue(host.exec("Umar health").contains("Umar health 20.0/20.0"));
		host.run("Umar give idcardm:admin_tablet", "Umar use idcardm:admin_tablet", "click System Config");
		// The click output shows the label as it was when clicked, OFF; the respawn below shows
		// the setting is now on.
		assertTrue(host.exec("click Half Health on Spawn").contains("click [Half Health on Spawn: OFF]"));
		host.run("Umar respawn", "tick 10");
		// Ten ticks after respawn health is still full, and one more tick halves it to 10.
		assertTrue(host.exec("Umar health").contains("Umar health 20.0/20.0"));
		host.exec("tick 1");
		assertTrue(host.exec("Umar health").contains("Umar health 10.0/20.0"));
		// Offline when the turn comes: dropped. The spawn terminal choice schedules it again.
		host.run("Umar respawn", "leave Umar", "tick 1", "join Umar", "tick 11");
		assertTrue(host.exec("Umar health").contains("Umar health 20.0/20.0"));
		host.run("slot 5", "tick 11");
		assertTrue(host.exec("Umar health").contains("Umar health 10.0/20.0"));
	}
}
