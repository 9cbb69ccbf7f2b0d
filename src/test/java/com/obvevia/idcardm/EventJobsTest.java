/*
 * Exercises timed server events through the host: bounty hunts on a Pokemon species or on a
 * player, BOMBA fire and medic incidents that start on their own while time is ticked, the medic
 * tablet's records and operations, and the admin tablet's config and event control screens.
 * struggle answers the quicktime prompt by reading the key from the HUD dump, tickUntil advances
 * time in 100-tick steps until a line appears, and checkIn puts a player on duty for an agency.
 * Positions and facings are set before each useentity so that the acting player looks straight at
 * the target. Tests whose long ticking may start a bounty stop it before they end.
 */
package com.obvevia.idcardm;

import host.Host;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Bounty hunts, BOMBA fire events, medic incidents and services, admin config screens. */
class EventJobsTest {
	/**
	 * Both mod sets load for every test in this class; the cobblemon bounty tests rely on the
	 * first.
	 */
	private static final String MODS = "cobblemon,bsroleplay";
	/**
	 * Captures the single key letter that follows the prompt text inside a quoted HUD line; only
	 * W, A, S or D match.
	 */
	private static final Pattern PROMPT = Pattern.compile("\"Tekan: ([WASD]) ");

	/** Presses the key the struggle overlay prompts for (read from the client's HUD). */
	private static String struggle(Host host) {
		// The prompt is read from the HUD dump, so the overlay must be drawn; without it the
		// assertion fails and prints the dump.
		String hud = host.exec("hud");
		Matcher m = PROMPT.matcher(hud);
		assertTrue(m.find(), hud);
		return host.exec("key " + m.group(1));
	}

	/** Ticks in steps until a line appears; returns everything printed. */
	private static String tickUntil(Host host, String line, int max) {
		StringBuilder sb = new StringBuilder();
		// Advances 100 ticks per step and stops as soon as the line appears; with max 19000 that
		// is at most 190 steps, and every step's output is kept so callers can check other
		// messages from the same run.
		for (int t = 0; t < max && !sb.toString().contains(line); t += 100) sb.append(host.exec("tick 100"));
		assertTrue(sb.toString().contains(line), sb.toString());
		return sb.toString();
	}

	@Test
	void bountyHuntsCobblemonCaptureAndRopeCapture() {
		Host host = HostSupport.start(MODS);
		// The third player becomes the client so bounty packets and the HUD are seen from that
		// player; the hunter carries two ropes for binding.
		host.run("join Ali", "join Bob", "join Cik", "op Ali 4", "as Cik", "Bob give idcardm:bounty_rope 2");
		// Registration comes before any bounty, so the list then counts 1 hunter.
		assertTrue(host.exec("Bob /idcardm bounty hunter register").contains("[Bob] chat: [BOUNTY] Anda telah daftar sebagai Pokemon Hunter."));
		assertTrue(host.exec("Ali /idcardm bounty hunter list").contains("[Ali] chat: [BOUNTY] Hunter berdaftar: 1"));
		// A cobblemon bounty sends the notice packet to the client player and the target species
		// to the hunter.
		String out = host.exec("Ali /idcardm bounty admin start cobblemon pikachu");
		assertTrue(out.contains("[Cik] <- idcardm:bounty_notice") && out.contains("[Bob] chat: [BOUNTY][COBBLEMON] Target Pokemon: pikachu"), out);
		// Catching another species does not complete the bounty.
		assertFalse(host.exec("capture Bob eevee").contains("berjaya tangkap"));
		out = host.exec("capture Bob pikachu");
		assertTrue(out.contains("[Cik] chat: [BOUNTY][COBBLEMON] Bob berjaya tangkap pikachu dan claim reward."), out);
		assertTrue(out.contains("[Bob] chat: [BOUNTY] Selesai! Reward: "), out);

		// The player bounty targets the client player, so that player's HUD shows the bounty chip.
		out = host.exec("Ali /idcardm bounty admin start player Cik");
		assertTrue(out.contains("[Bob] chat: [BOUNTY][PLAYER] WANTED: Cik") && out.contains("[Cik] <- idcardm:bounty_notice"), out);
		// The first hud draws the overlay so the click lands on a chip that exists; the panel's
		// 08:00 is 480 seconds, the same span the admin event screen shows in another test.
		host.run("hud", "mouse 320 323"); // a click on the drawn bounty chip opens its panel
		String hud = host.exec("hud");
		assertTrue(hud.contains("\"Anda jadi target bounty\"") && hud.contains("\"Masa baki: 08:00 | TARGET\""), hud);
		// The target stands two blocks along +x from the hunter, and yaw -90 turns the hunter to
		// face +x, so useentity hits the target.
		host.run("Cik move 2.5 64 0.5", "Bob move 0.5 64 0.5 -90 0");
		// Using the rope on the target binds them and starts the quicktime on the target's client.
		out = host.exec("Bob useentity");
		assertTrue(out.contains("[Cik] <- idcardm:struggle_quicktime") && out.contains("[Bob] chat: [BOUNTY][PLAYER] Target berjaya diikat."), out);
		// One correct key moves the struggle to step 1 of 4.
		out = struggle(host);
		assertTrue(out.contains("[Cik] -> idcardm:struggle_quicktime_input") && out.contains("[Cik] chat: [BOUNTY][PLAYER] Quicktime berjaya. Lagi 3"), out);
		assertTrue(host.exec("hud").contains("\"Progress: 1/4\""));
		// With no further input, 240 ticks, 12 seconds at 20 ticks per second, finish the capture,
		// which the log then records as 12.000s.
		out = host.exec("tick 240");
		assertTrue(out.contains("[Bob] chat: [BOUNTY][PLAYER] Berjaya tangkap Cik! Reward: ") && out.contains("[Cik] chat: [BOUNTY][PLAYER] Anda telah ditangkap oleh Bob."), out);
		// The hunter becomes client to open the idloginm menu and read its slot 11 page.
		host.run("as Bob", "Bob /idloginm menu", "slot 11");
		assertTrue(host.exec("menu").contains("#1 Bob > Cik | 12.000s"));
	}

	@Test
	void bountyRefusalsStruggleEscapeAndPopupToggle() {
		Host host = HostSupport.start(MODS);
		host.run("join Eka", "join Fuad", "join Gina", "op Eka 4", "as Gina");
		// With no hunters registered, list returns command result 0.
		assertTrue(host.exec("Fuad /idcardm bounty hunter list").contains("result 0"));
		assertTrue(host.exec("Fuad /idcardm bounty hunter unregister").contains("[BOUNTY] Anda belum berdaftar sebagai Pokemon Hunter."));
		host.exec("Eka /idcardm bounty admin start cobblemon eevee");
		// A second cobblemon start, here with no species, is refused while the eevee bounty runs.
		assertTrue(host.exec("Eka /idcardm bounty admin start cobblemon").contains("[BOUNTY] Gagal mula cobblemon bounty"));
		// A catch made in the Nether does not count for the bounty.
		host.exec("Eka /execute in minecraft:the_nether run tp Fuad 0 64 0");
		assertFalse(host.exec("capture Fuad eevee").contains("berjaya tangkap"));
		// Stopping the bounty and bringing the hunter back leaves no task in status.
		host.run("Eka /idcardm bounty admin stop", "Eka /execute in minecraft:overworld run tp Fuad 0 64 0");
		assertTrue(host.exec("Fuad /idcardm bounty status").contains("[BOUNTY][COBBLEMON] Tiada tugasan aktif untuk anda."));

		host.run("Eka /idcardm bounty admin start player Gina", "Gina move 2.5 64 0.5", "Fuad move 0.5 64 0.5 -90 0");
		// A player bounty is already active, so starting another one is refused.
		assertTrue(host.exec("Eka /idcardm bounty admin start player Fuad").contains("[BOUNTY] Gagal mula player bounty (sudah aktif/target tidak sah)."));
		// Without a rope, using the target only prints a hint.
		assertTrue(host.exec("Fuad useentity").contains("[Fuad] chat: [BOUNTY][PLAYER] Guna bounty rope atau drag rope"));
		host.run("Fuad give idcardm:bounty_rope 2", "Fuad useentity");
		// The first use binds; a second while bound only tells the hunter to wait.
		assertTrue(host.exec("Fuad useentity").contains("[BOUNTY][PLAYER] Target sedang diikat. Tunggu keputusan capture."));
		String out = "";
		// Four correct keys with 20 ticks between them; only the last round's output is kept, and
		// that round carries the escape, the escape bonus and the hunter's notice.
		for (int i = 0; i < 4; i++) out = struggle(host) + host.exec("tick 20");
		assertTrue(out.contains("[Gina] chat: [BOUNTY][PLAYER] Bonus lepas tangkapan: +") && out.contains("[Gina] chat: [BOUNTY][PLAYER] Anda berjaya putuskan tali."), out);
		assertTrue(out.contains("[Fuad] chat: [BOUNTY][PLAYER] Gina terlepas dari tangkapan."), out);
		// Escaping does not end the bounty: the hunter still has the same target.
		assertTrue(host.exec("Fuad /idcardm bounty status").contains("[BOUNTY][PLAYER] Target: Gina"));

		// Switching popups off sends the notice and quicktime packets again to clear them, and the
		// HUD then draws nothing.
		out = host.exec("Gina /idcardm bounty ui off");
		assertTrue(out.contains("[Gina] <- idcardm:bounty_notice") && out.contains("[Gina] <- idcardm:struggle_quicktime"), out);
		assertTrue(host.exec("hud").contains("hud: (nothing drawn)"));
		assertTrue(host.exec("Gina /idcardm bounty ui status").contains("[BOUNTY] Popup UI: OFF."));
		host.exec("Eka /idcardm bounty admin stop"); // the mods' event state outlives this server in the JVM
	}

	/** Checks in on the agency's tablet (Dashboard Duty, Check In) as the client player. */
	private static void checkIn(Host host, String admin, String name, String agency) {
		// The player is added to the agency, becomes the client, gets that agency's tablet and
		// checks in from the duty dashboard; the two closes leave both open screens.
		host.run(admin + " /idcardm agency " + agency + " add " + name, "as " + name, admin + " /idcardm give " + name + " " + agency + "_tablet",
				name + " use idcardm:" + agency + "_tablet", "click Dashboard Duty", "click Check In", "close", "close");
	}

	@Test
	void bombaFireEventStartsOnTickIsGuardedAndPutOut() {
		Host host = HostSupport.start(MODS);
		// The bystander stands near the origin, where the fire is later reported, and the
		// responder waits three blocks south of them.
		host.run("join Ika", "join Jon", "join Kay", "op Ika 4", "Kay move -2.5 64 0.5", "Jon move 0.5 64 3.5");
		checkIn(host, "Ika", "Jon", "bomba");
		// Lays stone at y 63 over the 37 by 37 square from -18 to 18, 1369 blocks, the same square
		// the fire search below scans.
		for (int x = -18; x <= 18; x++) for (int z = -18; z <= 18; z++) host.exec("Ika place minecraft:stone " + x + " 63 " + z);
		// The fire event is awaited for up to 19000 ticks.
		String out = tickUntil(host, "[Kay] chat: [BOMBA] Anda terkena kebakaran RP.", 19000);
		assertTrue(out.contains("[Jon] chat: [BOMBA][EVENT] Kebakaran bandar dikesan dekat crowd (X:0 Y:64 Z:0"), out);
		assertTrue(out.contains("[Jon] <- idcardm:inbox_notification"), out);
		List<String> spots = new ArrayList<>();
		for (int x = -18; x <= 18; x++) for (int z = -18; z <= 18; z++) { // a column picked twice stacks a fire on a fire
			// Climbs each column from y 64 while breaking is cancelled; a cancelled break marks a
			// guarded event fire, and the first break that is not cancelled ends that column.
			for (int y = 64; (out = host.exec("Kay break " + x + " " + y + " " + z)).contains("cancelled"); y++) {
				assertTrue(out.contains("[Kay] chat: [BOMBA] Hanya anggota BOMBA on-duty boleh padam kebakaran event ini."), out);
				spots.add(x + " " + y + " " + z);
			}
		}
		// At least one guarded fire must be found for the checks below to test anything.
		assertFalse(spots.isEmpty());
		// Using a fire as a bystander is refused too, and the output names the campfire block that
		// forms the fire.
		out = host.exec("Kay useblock " + spots.get(0));
		assertTrue(out.contains("[Kay] chat: [BOMBA] Hanya anggota BOMBA on-duty boleh padam api event ini.") && out.contains("minecraft:campfire"), out);
		// An operator who is not BOMBA stands three blocks south of the victim facing north (yaw
		// 180) and is refused the rescue.
		host.exec("Ika move -2.5 64 3.5 180 0");
		assertTrue(host.exec("Ika useentity").contains("[Ika] chat: [BOMBA] Hanya BOMBA on-duty boleh selamatkan mangsa kebakaran."));
		// The on-duty responder takes the same spot and facing, and the rescue succeeds.
		host.exec("Jon move -2.5 64 3.5 180 0");
		out = host.exec("Jon useentity");
		assertTrue(out.contains("[Kay] chat: [BOMBA][EVENT] Anda berjaya diselamatkan oleh Jon."), out);
		// Only the last output is kept: it reports the count of fires found, e.g. 3/3 when three
		// spots were collected, closes the event, and shows the last spot is now air.
		for (String spot : spots) out = host.exec("Jon useblock " + spot);
		assertTrue(out.contains("[Jon] chat: [BOMBA][EVENT] Api berjaya dipadam (" + spots.size() + "/" + spots.size() + ")."), out);
		assertTrue(out.contains("[Kay] chat: [BOMBA][EVENT] Kebakaran RP telah diselesaikan."), out);
		assertTrue(out.contains("used block minecraft:air"), out);
		host.exec("Ika /idcardm bounty admin stop"); // a bounty the long ticking may have started
	}

	@Test
	void medicIncidentTreatedAndMedicServicesRecordsAndOperations() {
		Host host = HostSupport.start(MODS);
		// The first joiner fills the onboarding form with height 185, which the operations screen
		// later turns into a scale; the victim stands at 2.5 64 0.5, two blocks east of where the
		// medics later stand facing east.
		host.run("join Nur", "type 1 Nur Aina", "type 2 01/02/1990", "click MY", "type 4 185", "click Save Profile",
				"join Lia", "join Mat", "op Lia 4", "Nur move 2.5 64 0.5", "Mat move -0.5 64 0.5");
		checkIn(host, "Lia", "Mat", "medic");
		// The medic incident is awaited for up to 15000 ticks and reaches the on-duty medic with
		// an inbox packet.
		String out = tickUntil(host, "[Nur] chat: [MEDIC][EVENT] Anda demam/cedera ringan.", 15000);
		assertTrue(out.contains("[Mat] chat: [MEDIC][EVENT][MEDIC SOLO] Mangsa: Nur") && out.contains("[Mat] <- idcardm:inbox_notification"), out);
		host.exec("Lia move 0.5 64 0.5 -90 0");
		// The operator, not on medic duty, cannot finish the treatment.
		assertTrue(host.exec("Lia useentity").contains("[Lia] chat: [MEDIC] Hanya Medic on-duty boleh selesaikan rawatan event."));
		host.exec("Mat move 0.5 64 0.5 -90 0");
		// Treatment by the on-duty medic notifies the patient and sends the medic a [MEDIC][ELAUN]
		// line.
		out = host.exec("Mat useentity");
		assertTrue(out.contains("[Nur] chat: [MEDIC][EVENT] Anda telah dirawat oleh Mat.") && out.contains("[Mat] chat: [MEDIC][ELAUN]"), out);
		// One tick passes before the tablet is used.
		host.exec("tick 1");

		// Two records are sent for the same patient: one with the first description, then field 2
		// is retyped and sent again.
		host.run("Mat use idcardm:medic_tablet", "click 1. Rekod", "type 1 Nur", "type 2 Demam", "click Hantar", "type 2 Patah kaki");
		assertTrue(host.exec("click Hantar").contains("[Mat] chat: Agency service form saved: medic -> Nur"));
		// The search text in field 5 matches only the second record, so the list shows matches=1
		// with that record still PENDING.
		host.run("type 5 kaki", "click Semak Rekod");
		String screen = host.exec("screen");
		assertTrue(screen.contains("\"Agency records [medic] Nur page 1/1 (matches=1)\"") && screen.contains("Patah kaki | PENDING"), screen);
		host.run("click Back", "click 2. Operasi", "type 1 Nur");
		// From the stored height of 185 cm, Apply Height sets scale x1.09 for the patient and
		// sends the receipt to the medic.
		out = host.exec("click Apply Height");
		assertTrue(out.contains("[Mat] chat: [JKRK] Resit | Apply Height | Tinggi IC 185cm digunakan. Scale x1.09 untuk Nur."), out);
		// Field 7 takes a raw scale, which the vanilla attribute command then reads back as 0.8.
		host.run("type 7 0.8", "click Set Scale");
		assertTrue(host.exec("Lia /attribute Nur minecraft:generic.scale base get").contains("for entity Nur is 0.8"));
		out = host.exec("click Heal + Food");
		assertTrue(out.contains("[Nur] chat: [JKRK] Resit | Heal Full | Diproses oleh Mat."), out);
		// An unknown name in field 1 makes the reset fail with a not-found message.
		host.run("type 1 Zed");
		assertTrue(host.exec("click Reset Scale").contains("[Mat] chat: [JKRK] Player not found/online: Zed"));

		// A patient holding the tablet but with no medic role is denied operations.
		host.run("as Nur", "Lia /idcardm give Nur medic_tablet", "Nur use idcardm:medic_tablet", "click 2. Operasi", "type 1 Lia");
		assertTrue(host.exec("click Heal + Food").contains("[Nur] chat: [JKRK] Access denied untuk operation JKRK."));
		host.exec("Lia /idcardm bounty admin stop"); // a bounty the long ticking may have started
	}

	@Test
	void adminConfigTogglesAreStoredAndAppliedAndEventsStopped() throws IOException {
		Host host = HostSupport.start(MODS);
		// The operator becomes the client with the admin tablet open on System Config.
		host.run("join Oki", "join Pia", "op Oki 4", "Oki /idcardm give Oki admin_tablet", "Oki use idcardm:admin_tablet", "click System Config");
		// Enabling flying applies at once to the other online player and pushes the new config to
		// the client.
		String out = host.exec("click Allow Fly");
		assertTrue(out.contains("[Pia] abilities: allowFlying=true") && out.contains("[Oki] <- idcardm:admin_runtime_config"), out);
		// With half health and healing disabled, the respawned player stays at 10 of 20 after 200
		// ticks.
		host.run("click Idle AFK", "click RP Name Nametag", "click Half Health", "click Disable Healing", "Pia respawn", "tick 200");
		assertTrue(host.exec("Pia health").contains("Pia health 10.0/20.0"));
		// Switching healing back on lets health rise to 12 within another 200 ticks.
		host.run("click Disable Healing", "tick 200");
		assertTrue(host.exec("Pia health").contains("Pia health 12.0/20.0"));
		String screen = host.exec("screen");
		assertTrue(screen.contains("[Allow Fly: ON]") && screen.contains("[RP Name Nametag: ON]") && screen.contains("\"Runtime config updated.\""), screen);
		String cfg = HostSupport.store("idcardm", "runtime_config.json");
		// The stored file holds the toggles: flying and idle AFK on, food healing off again.
		assertTrue(cfg.contains("\"allowFly\": true") && cfg.contains("\"idleAfkTimeout\": true") && cfg.contains("\"disableHealingFromFood\": false"), cfg);
		// Half Health is clicked a second time; the first tax save stores 6000 as the low
		// threshold, while the second, after typing into field 6, is refused and changes nothing.
		host.run("click Half Health", "click Tax Config Menu", "click Weekly Tax Season", "type 1 6000", "click Save Tax", "type 6", "click Save Tax");
		assertTrue(host.exec("screen").contains("\"Tax config format invalid.\""));
		cfg = HostSupport.store("idcardm", "runtime_config.json");
		// taxDueDays stays 3, untouched by either save.
		assertTrue(cfg.contains("\"enableWeeklyTaxSeason\": false") && cfg.contains("\"weeklyTaxThresholdLow\": 6000") && cfg.contains("\"taxDueDays\": 3"), cfg);

		// Two closes go back to the tablet menu, and a player bounty is started by command before
		// Event Control opens.
		host.run("close", "close", "Oki /idcardm bounty admin start player Pia", "click Event Control");
		// A fresh player bounty has 480 seconds left.
		assertTrue(host.exec("screen").contains("\"Player: ACTIVE Pia | left 480s\""));
		host.exec("click Player Bounty Events");
		// Turning player bounty events off ends the running bounty on the next tick and sends the
		// clearing packets to the target.
		out = host.exec("tick 1");
		assertTrue(out.contains("[Pia] <- idcardm:bounty_notice") && out.contains("[Pia] <- idcardm:struggle_quicktime"), out);
		// Once events are back on, a new bounty can start and shows after Refresh.
		host.run("click Player Bounty Events", "Oki /idcardm bounty admin start player Pia", "click Refresh");
		assertTrue(host.exec("screen").contains("\"Player: ACTIVE Pia"));
		// Stop all ends it and clears the target's notice.
		out = host.exec("click Stop All Tracked Events");
		assertTrue(out.contains("[Pia] <- idcardm:bounty_notice"), out);
		host.exec("click Force Clear Glow");
		screen = host.exec("screen");
		// Glow clearing covers both online players.
		assertTrue(screen.contains("\"Player: IDLE\"") && screen.contains("\"Glow dibersihkan untuk 2 player online.\""), screen);

		// A non-operator with the same tablet is denied, and the stored flying flag stays true.
		host.run("as Pia", "Oki /idcardm give Pia admin_tablet", "Pia use idcardm:admin_tablet", "click System Config", "click Allow Fly");
		assertTrue(host.exec("screen").contains("\"Access denied: admin only.\""));
		assertTrue(HostSupport.store("idcardm", "runtime_config.json").contains("\"allowFly\": true"));
	}
}
