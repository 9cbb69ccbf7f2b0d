/*
 * Drives one presidential election per test through the text-command host: players join, the
 * client clicks and types on screens, and the tests read back chat, screen dumps, rendered world
 * text and the persisted presidential_election.json. votingWithDummies starts a host and carries a
 * fresh election through nomination and manifesto so that voting is open. pick and vote both use
 * the ballot-box screen, so a ballot box must already stand at 3 64 0 before either is called. The
 * phases are walked in the order the code needs: start, nomination, manifesto, vote, close,
 * announce, and cancel returning the store to idle.
 */
package com.obvevia.idcardm;

import host.Host;
import org.junit.jupiter.api.Test;

import java.io.IOException;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The presidential election: the admin commands and hub, the nomination box and its fee, voting at the
 * ballot box, the reports, the billboard and its renderer. The one election is shared by the class: each test starts
 * its own. The host runs with BSRoleplay, whose netherite coins pay the candidate slot.
 */
class ElectionJobsTest {
	/** OFFICER (op) starts an election with the four dummy candidates from the hub and opens the vote. */
	private static Host votingWithDummies(String officer, String... others) {
		Host host = HostSupport.start("bsroleplay");
		// Operator level 4 lets the officer run the admin subcommands; run sends several commands
		// in order and returns their combined output.
		host.run("join " + officer, "op " + officer + " 4");
		for (String o : others) {
			// The other players join one command at a time so that they are online to vote later.
			host.exec("join " + o);
		}
		// "as" hands the client to the officer, so the ui screen and the click on the four-dummy
		// button act for them; nomination is closed before manifesto because that is the phase
		// order, and after both the vote is open.
		host.run("as " + officer, officer + " /idcardm election admin start", officer + " /idcardm election ui", "click Tambah 4 Dummy",
				officer + " /idcardm election admin close_nomination", officer + " /idcardm election admin close_manifesto");
		return host;
	}

	/** VOTER opens the ballot box at 3 64 0 and picks the card at X Y; returns the screen. */
	private static String pick(Host host, String voter, int x, int y) {
		// The cursor is moved over a candidate card and one tick lets the screen react before it
		// is dumped; the box is only used here, never placed.
		host.run("as " + voter, voter + " useblock 3 64 0", "mouse " + x + " " + y, "tick 1");
		return host.exec("screen");
	}

	/** VOTER picks the card at X Y and confirms; returns the screen after it. */
	private static String vote(Host host, String voter, int x, int y) {
		// Confirming relies on pick having left the ballot screen open with the card selected; for
		// a voter who already voted the confirm button is inactive, so the click then records
		// nothing.
		pick(host, voter, x, y);
		host.run("click Confirm Undi", "tick 1");
		return host.exec("screen");
	}

	@Test
	void managerNominatesAtTheBoxAndRunsThePhases() throws IOException {
		Host host = HostSupport.start("bsroleplay");
		// Two separate stacks of 64 and 6 coins land in hotbar slots 1 and 2; the 64-coin slot fee
		// must empty slot 1 exactly and leave the 6 in slot 2, which the hotbar checks below
		// prove.
		host.run("join Amin", "join Badri", "op Amin 4", "Badri give bsroleplay:netherite_coin 64", "Badri give bsroleplay:netherite_coin 6");
		// The start broadcast reaches the non-operator player's chat as well.
		String out = host.exec("Amin /idcardm election admin start");
		assertTrue(out.contains("[Badri] chat: [ELECTION] Pilihanraya Presiden bermula."), out);
		// The nomination box is placed and the screen closed before the box is used; using it
		// opens the same admin hub as the ui command.
		host.run("Amin place idcardm:nomination_box 2 64 0", "close");
		out = host.exec("Amin useblock 2 64 0");
		assertTrue(out.contains("screen opened: \"Election Admin\" (ElectionHubScreen)"), out);
		// Hub text fields 2 to 4 take the nominee's player name, display name and party, which the
		// status lines later show as name followed by party in brackets; the add button charges
		// the nominee, not the officer.
		out = host.run("type 2 Badri", "type 3 Badri Presiden", "type 4 Parti Biru", "click Tambah");
		assertTrue(out.contains("[Badri] chat: [ELECTION] Slot calon berjaya dibeli: -64 netherite coin."), out);
		assertTrue(host.exec("Badri hotbar 1").contains("Badri holds nothing"));
		assertTrue(host.exec("Badri hotbar 2").contains("Badri holds 6 x"));
		// The four dummies join the paid nominee before nomination closes; the tick lets the phase
		// change settle before the next button.
		host.run("click Tambah 4 Dummy", "click Tutup Pencalonan", "tick 1");
		// Opening the vote from the manifesto phase is reported as a forced end of that phase, and
		// status then lists the paid nominee and the dummies up to Dummy Test 4.
		out = host.run("click Buka Undi", "Amin /idcardm election status");
		assertTrue(out.contains("[Badri] chat: [ELECTION] [FORCE] Fasa manifesto tamat. Fasa undian bermula"), out);
		assertTrue(out.contains("[Amin] chat:  - Badri Presiden [Parti Biru]"), out);
		assertTrue(out.contains("[Amin] chat:  - Dummy Test 4 [KIBAR 04]"), out);
		// Voting is closed and the result announced with no ballot cast, so the announcement comes
		// from an empty tally; the ticks between clicks let each phase change reach the screen.
		out = host.run("tick 1", "click Tutup Undi", "tick 1", "click Maklum Keputusan");
		assertTrue(out.contains("[Badri] chat: [ELECTION] Undian ditutup. Menunggu pengumuman rasmi pegawai undi."), out);
		assertTrue(out.contains("[Badri] chat: [ELECTION] Keputusan rasmi diumumkan. Keputusan seri."), out);
		// The flag proves the announcement is written to the store file, not only broadcast; the
		// file text doubles as the failure message.
		assertTrue(HostSupport.store("idcardm", "presidential_election.json").contains("\"resultsAnnounced\": true"), HostSupport.store("idcardm", "presidential_election.json"));
		// Cancel resets the stored phase to idle, so the next test in this class, which shares the
		// store, can start its own election.
		out = host.exec("Amin /idcardm election admin cancel");
		assertTrue(out.contains("[Badri] chat: [ELECTION] Pilihanraya dibatalkan oleh admin."), out);
		assertTrue(HostSupport.store("idcardm", "presidential_election.json").contains("\"phase\": \"idle\""), HostSupport.store("idcardm", "presidential_election.json"));
	}

	@Test
	void citizensVoteOnceAtTheBallotBoxAndReadTheResult() {
		// The officer plus two voters; the election is already in the vote phase.
		Host host = votingWithDummies("Cahya", "Dollah", "Erna");
		// In the hub the cursor at 200,95 selects the first dummy, and text field 6 takes a
		// texture id that the ballot later draws as that candidate's photo.
		host.run("mouse 200 95", "tick 1", "type 6 idcardm:textures/gui/logo_jpn.png", "click Simpan Detail Calon"); // a photo for Dummy Test 1
		// The ballot box goes exactly where pick expects it.
		host.run("Cahya place idcardm:ballot_box 3 64 0", "close");
		// The card at x 200 belongs to Dummy Test 1, as the confirmation line shows.
		String screen = vote(host, "Dollah", 200, 90);
		assertTrue(screen.contains("\"Undi direkodkan untuk calon: Dummy Test 1\""), screen);
		// Dummy Test 1 shows the texture set in the hub at 180,72, while the card at 400 with no
		// photo falls back to the default player skin sampled from uv 8,8; both are drawn 32x40.
		assertTrue(screen.contains("texture idcardm:textures/gui/logo_jpn.png @180,72 32x40 uv 0,0")
				&& screen.contains("steve.png @400,72 32x40 uv 8,8"), screen);
		// myvote reads back the recorded choice with its party label.
		assertTrue(host.exec("Dollah /idcardm election myvote").contains("Undi anda telah direkodkan untuk: Dummy Test 1 [KIBAR 01]"));
		// Only pick, not vote: the same voter's second attempt shows the already-voted notice and
		// leaves Confirm inactive at its fixed position, so this voter still counts once.
		screen = pick(host, "Dollah", 400, 90);
		assertTrue(screen.contains("\"Anda sudah mengundi. Undian kedua tidak dikira.\""), screen);
		assertTrue(screen.contains("widget 1: [Confirm Undi] @164,320 inactive"), screen);
		// A second voter chooses the same card, bringing its count to 2.
		vote(host, "Erna", 200, 90);
		// Before the announcement, result withholds the numbers from a citizen and status reports
		// that the count waits for the officer.
		String out = host.run("Cahya /idcardm election admin close_vote", "Erna /idcardm election result", "Erna /idcardm election status");
		assertTrue(out.contains("[Erna] chat: [ELECTION] Keputusan rasmi belum diumumkan kepada awam."), out);
		assertTrue(out.contains("[Erna] chat: [ELECTION] Undian sudah ditutup. Menunggu pengumuman rasmi pegawai undi."), out);
		out = host.run("Cahya /idcardm election admin announce_result", "Erna /idcardm election result");
		// After the announcement the winner line, the per-candidate line with undi=2 and the
		// valid-vote total of 2 match the two ballots cast.
		assertTrue(out.contains("[Erna] chat: [ELECTION] Pemenang: Dummy Test 1"), out);
		assertTrue(out.contains("[Erna] chat:  - Dummy Test 1 [KIBAR 01] | undi=2"), out);
		assertTrue(out.contains("[Erna] chat: [ELECTION] Jumlah undi sah: 2"), out);
		// The officer cast no ballot, so myvote reports none for them.
		assertTrue(host.exec("Cahya /idcardm election myvote").contains("[Cahya] chat: [ELECTION] Anda belum mengundi."));
	}

	@Test
	void hubKeepsAnEditInAnotherBoxUntilItIsSaved() {
		// Only the officer joins; no ballot box is needed because the test stays in the hub.
		Host host = votingWithDummies("Lutfi");
		// The first dummy is selected, fields 3 and 4 are retyped, and a tick passes before
		// saving; status must still list the retyped name and party, so the tick may not reset the
		// typed fields.
		host.run("mouse 200 95", "tick 1", "type 3 Calon Baru", "type 4 Parti Hijau", "tick 1", "click Simpan Detail Calon");
		String out = host.exec("Lutfi /idcardm election status");
		assertTrue(out.contains("[Lutfi] chat:  - Calon Baru [Parti Hijau]"), out);
	}

	@Test
	void billboardTicksAndItsRendererDrawsTheStandings() {
		// The officer and one voter; the vote is already open.
		Host host = votingWithDummies("Farid", "Gina");
		// A stone block at 7 66 5 makes the billboard refuse the origin 5 64 5 but accept 5 70 5,
		// so the billboard claims space beyond its origin block and checks that it is free before
		// placing.
		host.run("Farid place minecraft:stone 7 66 5", "close");
		assertTrue(host.exec("Farid place idcardm:election_billboard 5 64 5").contains("cannot be placed at 5 64 5"));
		assertTrue(host.exec("Farid place idcardm:election_billboard 5 70 5").contains("with block entity"));
		// Using the block at 7 72 5, away from the origin, still reaches the billboard and shows
		// the current phase on the action bar.
		String out = host.exec("Farid useblock 7 72 5");
		assertTrue(out.contains("[Farid] actionbar: [BILLBOARD] PENGUNDIAN SEDANG BERJALAN"), out);
		host.run("Farid place idcardm:ballot_box 3 64 0");
		// The voter picks the card at x 400, which the standings then show as Dummy Test 2 with
		// one vote.
		vote(host, "Gina", 400, 90);
		// Twenty ticks let the billboard refresh its standings before its block entity at the
		// origin is rendered.
		out = host.run("tick 20", "render 5 70 5");
		assertTrue(out.contains("worldtext \"PENGUNDIAN SEDANG BERJALAN\""), out);
		assertTrue(out.contains("worldtext \"2. Dummy Test 2 [KIBAR\""), out);
		// The vote-count line is matched with its exact local position, so any layout change in
		// the renderer fails this check.
		assertTrue(out.contains("worldtext \"1 undi\" @0.917,2.958,0.428"), out);
		// Breaking one part at 6 71 5 removes the whole billboard, including the block entity at
		// its origin.
		host.run("Farid break 6 71 5");
		assertTrue(host.exec("render 5 70 5").contains("no block entity at 5 70 5"));
	}

	@Test
	void electionRefusesNonManagersWrongPhasesAndUnpaidNominations() throws IOException {
		// An operator, a citizen, a nominee with only 10 coins and a future PRU member; the
		// citizen gets two 64-coin stacks so that a repeated nomination can be paid and then
		// refunded.
		Host host = HostSupport.start("bsroleplay");
		host.run("join Hadi", "join Intan", "join Johan", "join Kamal", "op Hadi 4", "Johan give bsroleplay:netherite_coin 10",
				"Intan give bsroleplay:netherite_coin 64", "Intan give bsroleplay:netherite_coin 64");
		// A citizen sees no admin commands, is sent to the ballot box, and the hub refuses them on the server.
		String out = host.run("Intan /idcardm election admin start", "Intan /idcardm election ui");
		assertTrue(out.contains("[Intan] chat: [ELECTION] Pengundi mesti guna peti undi untuk proses undian."), out);
		assertFalse(out.contains("bermula"), out);
		// The tablet's start button is refused on the server and the refusal appears on the client
		// screen.
		host.run("as Intan", "Intan give idcardm:election_tablet", "Intan use idcardm:election_tablet", "click Mula Election", "tick 1");
		assertTrue(host.exec("screen").contains("\"Hanya pegawai undi boleh urus pilihan raya.\""));
		// A PRU member manages; custom hours are checked.
		host.run("Hadi /idcardm agency pru add Kamal", "as Kamal");
		// Zero hours fails argument parsing before any election code runs, because the integer
		// argument has a minimum of 1.
		assertTrue(host.exec("Kamal /idcardm election admin start_custom 0 5").contains("Integer must not be less than 1"));
		out = host.run("Kamal /idcardm election admin start_custom 2 3", "Kamal /idcardm election status");
		// With 2 nomination hours, status right after starting already shows one minute less than
		// two hours, so the remaining time is rounded down.
		assertTrue(out.contains("[Kamal] chat: [ELECTION] Baki masa pencalonan: 1j 59m"), out);
		// During nomination, closing manifesto or vote and announcing are all refused with phase
		// messages.
		out = host.run("Kamal /idcardm election admin close_manifesto", "Kamal /idcardm election admin close_vote",
				"Kamal /idcardm election admin announce_result");
		assertTrue(out.contains("Fasa manifesto tidak aktif.") && out.contains("Fasa undian tidak aktif."), out);
		assertTrue(out.contains("[Kamal] chat: [ELECTION] Keputusan belum dimuktamadkan."), out);
		// The fee: too few coins is refused, an offline name is refused, a repeat nomination is refunded.
		host.run("Kamal /idcardm election ui", "type 2 Johan");
		// The fee is checked against the nominee's coins: 10 is short of 64, so the refusal goes
		// to the nominee and the 10 coins stay in hotbar 1.
		out = host.exec("click Tambah");
		assertTrue(out.contains("[Johan] chat: [ELECTION] Pencalonan gagal. Anda perlukan 64 netherite coin untuk beli slot calon."), out);
		assertTrue(host.exec("Johan hotbar 1").contains("Johan holds 10 x"));
		// A name with no online player is refused on the hub screen.
		host.run("type 2 Zaki", "click Tambah", "tick 1");
		assertTrue(host.exec("screen").contains("\"Player mesti online untuk dicalonkan.\""));
		// The same name twice: the first nomination takes one 64-coin stack, the second is
		// rejected and its fee refunded, so a 64 stack remains across hotbar slots 1 and 2.
		host.run("type 2 Intan", "click Tambah", "type 2 Intan", "click Tambah", "tick 1");
		assertTrue(host.exec("screen").contains("\"Calon sudah dicalonkan: Intan\""));
		assertTrue(host.run("Intan hotbar 1", "Intan hotbar 2").contains("Intan holds 64 x"));
		// A sole candidate wins unopposed; the result is announced once.
		out = host.run("Kamal /idcardm election admin close_nomination", "Kamal /idcardm election admin announce_result",
				"Kamal /idcardm election admin announce_result", "Johan /idcardm election status");
		assertTrue(out.contains("[Kamal] chat: [ELECTION] Keputusan rasmi sudah diumumkan."), out);
		assertTrue(out.contains("[Johan] chat: [ELECTION] Presiden: Intan"), out);
		assertTrue(out.contains("[Johan] chat: [ELECTION] Menang tanpa bertanding."), out);
		// The first cancel ends the finished election; a second finds none active, and the stored
		// phase is idle.
		host.run("Kamal /idcardm election admin cancel");
		assertTrue(host.exec("Kamal /idcardm election admin cancel").contains("[Kamal] chat: [ELECTION] Tiada pilihanraya aktif."));
		assertTrue(HostSupport.store("idcardm", "presidential_election.json").contains("\"phase\": \"idle\""), HostSupport.store("idcardm", "presidential_election.json"));
	}
}
