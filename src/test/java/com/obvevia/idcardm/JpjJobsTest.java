/*
 * Drives a scripted host through the JPJ jobs from start to finish. An opped officer opens the JPJ
 * tablet, clicks buttons and types into numbered fields. Each test asserts on the chat,
 * action-bar, screen and packet lines the host prints, and on JSON stores read back from disk.
 * Every test starts its own host, so the helpers share no state. Within a test the order of calls
 * matters: typed fields stay on an open screen until it is closed, so later clicks reuse them.
 */
package com.obvevia.idcardm;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import host.Host;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** JPJ licences, summons and the counter, vehicle registration, Bengkel pages and vehicle packing. */
class JpjJobsTest {
	/** The fields of OWNER's card of TYPE in the card store. */
	private static JsonObject card(String owner, String type) throws IOException {
		// Scans every entry of cards.json and returns the fields of the first card whose owner
		// name and type both match. It returns null when none matches, so a caller that chains get
		// on the result fails with a NullPointerException rather than an assertion message.
		for (Map.Entry<String, com.google.gson.JsonElement> e : JsonParser.parseString(HostSupport.store("idcardm", "cards.json")).getAsJsonObject().entrySet()) {
			JsonObject c = e.getValue().getAsJsonObject();
			if (c.get("ownerName").getAsString().equals(owner) && c.get("type").getAsString().equals(type)) {
				return c.getAsJsonObject("fields");
			}
		}
		return null;
	}

	/** OFFICER (op) opens the JPJ tablet menu on the client. */
	private static Host jpjTablet(String officer, String... others) {
		Host host = HostSupport.start("automobility");
		// The officer joins first and gets op level 4, which the later /idcardm give, setfield,
		// agency and place commands are issued under.
		host.run("join " + officer, "op " + officer + " 4");
		for (String o : others) {
			host.exec("join " + o);
		}
		// The "as" command points the client view at the officer, so the tablet screen opened here
		// is the one the following click and type commands act on.
		host.run("as " + officer, officer + " give idcardm:jpj_tablet", officer + " use idcardm:jpj_tablet");
		return host;
	}

	/** From the database screen in SUMMONS mode: one summons for TARGET. */
	private static String addSummons(Host host, String target, String reason, String amount) {
		// Puts target, reason and amount into fields 1, 4 and 5 and a far-future due date into
		// field 6, then submits. The screen stays open, so a second call adds another summons from
		// the same form.
		return host.run("type 1 " + target, "type 4 " + reason, "type 5 " + amount, "type 6 15/03/2099", "click TAMBAH SAMAN");
	}

	@Test
	void issueAndRenewLicence() throws IOException {
		Host host = jpjTablet("Aida", "Badu");
		// Issuing and renewing are both expected to set expiry to today plus seven days, formatted
		// as dd/MM/uuuu to match both the chat text and the stored field.
		String expiry = LocalDate.now().plusWeeks(1).format(DateTimeFormatter.ofPattern("dd/MM/uuuu"));
		String out = host.run("click 1. Keluar Lesen", "type 1 Badu", "click KELUAR LESEN");
		assertTrue(out.contains("[Aida] chat: License created for Badu until " + expiry), out);
		out = host.exec("Badu hotbar 1");
		assertTrue(out.contains("Badu holds 1 x License Card (idcardm:license_card)"), out);
		// The expiry is forced into the past before renewing, so the final check proves renewal
		// wrote a fresh date instead of keeping the old one.
		host.run("Aida /idcardm setfield Badu license expiry 01/01/2020", "close", "click 2. Perbaharui Lesen", "type 1 Badu");
		out = host.exec("click PERBAHARUI LESEN");
		assertTrue(out.contains("[Aida] chat: License renewed for Badu until " + expiry), out);
		assertEquals(expiry, card("Badu", "license").get("expiry").getAsString());
	}

	@Test
	void checkLicenceSummonsActionsRecordsAndRankings() {
		Host host = jpjTablet("Cici", "Dedi");
		// The target is given a licence card first, so the summons land on it, as the "[kad
		// lesen]" suffix in the reply shows; compare the temporary record in
		// licenceAndSummonsRefusals.
		host.run("Cici /idcardm give Dedi license", "click 5. Beri Saman");
		addSummons(host, "Dedi", "Langgar lampu merah", "300");
		String out = addSummons(host, "Dedi", "Parking salah", "50");
		assertTrue(out.contains("[Cici] chat: Summons added for Dedi. Unpaid now: 2 [kad lesen]"), out);
		// SEMAK LESEN opens the target's licence on the officer's client, seen as the open_id
		// packet and the HUD text. It also prints the unpaid count and each summons line to chat.
		out = host.run("close", "click 4. Semak Saman", "type 1 Dedi", "click SEMAK LESEN");
		assertTrue(out.contains("[Cici] <- idcardm:open_id"), out);
		String hud = host.exec("hud");
		assertTrue(hud.contains("\"LESEN MEMANDU\"") && hud.contains("\"Nama: Dedi\""), hud);
		assertTrue(out.contains("[Cici] chat: JPJ Check: unpaid summons = 2"), out);
		assertTrue(out.contains("[Cici] chat: Summons: " + LocalDate.now() + " | Tier:RINGAN | Parking salah | RM50 | Due:15/03/2099 | UNPAID"), out);
		// Cancelling acts on every unpaid summons at once: both are affected and the unpaid count
		// drops from 2 to 0.
		out = host.exec("click CANCEL SAMAN");
		assertTrue(out.contains("[Cici] chat: JPJ summons action CANCELLED applied for Dedi. Affected: 2, unpaid now: 0"), out);
		host.run("close", "click 5. Beri Saman");
		addSummons(host, "Dedi", "Memandu laju", "150");
		// The records ranking counts cancelled summons in the total. After two cancelled and one
		// new summons, the target shows total=3 but unpaid=1.
		host.run("close", "click 4. Semak Saman", "Cici /idcardm records saman_unpaid 1 dedi");
		assertTrue(host.exec("screen").contains("\"#1 Dedi | total=3 | unpaid=1\""));
		// Settling touches only the one summons still unpaid, so Affected is 1, not 3.
		out = host.run("type 1 Dedi", "click SAMAN SELESAI");
		assertTrue(out.contains("[Cici] chat: JPJ summons action SETTLED applied for Dedi. Affected: 1, unpaid now: 0"), out);
		host.exec("click Load Records");
		String screen = host.exec("screen");
		// Load Records lists all three summons whatever their status, numbered in creation order,
		// so the newest is #3.
		assertTrue(screen.contains("Records [license] Dedi page 1/1 (matches=3)"), screen);
		assertTrue(screen.contains("\"#3 " + LocalDate.now() + " | Tier:RINGAN | Memandu laju"), screen);
	}

	@Test
	void citizenPaysOwnSummonsAtTheCounterAndTheWarrantClears() throws IOException {
		Host host = jpjTablet("Eka", "Fadi");
		// The id card carries an active JPJ warrant, which the test expects to clear only once no
		// summons is left unpaid.
		host.run("Eka /idcardm give Fadi id", "Eka /idcardm give Fadi license", "Eka /idcardm setfield Fadi id warrant_jpj active",
				"click 5. Beri Saman");
		addSummons(host, "Fadi", "Langgar lampu merah", "300");
		addSummons(host, "Fadi", "Parking salah", "50");
		// The counter sits two blocks from where the citizen stands;
		// counterRefusesAwayFromTheCounter shows the distance check.
		host.run("Eka place idcardm:jpj_counter 3 64 0", "as Fadi", "Fadi move 1 64 1");
		String out = host.exec("Fadi useblock 3 64 0");
		// Using the counter block gives out a queue number prefixed J-. It opens the database in
		// counter mode for the citizen's own summons, with no JPJ role needed.
		assertTrue(out.contains("[Fadi] actionbar: [QUEUE] JPJ nombor anda: J-"), out);
		assertTrue(out.contains("screen opened: \"JPJ Database\""), out);
		assertTrue(host.exec("screen").contains("Mode Kaunter JPJ: SEMAK SAMAN"));
		out = host.exec("click SEMAK LESEN");
		assertTrue(out.contains("[Fadi] chat: JPJ Check: unpaid summons = 2"), out);
		out = host.exec("click BAYAR 1 SAMAN");
		// Counter payment is discounted to four fifths of the fine: the 50 summons costs 40 here,
		// and the 300 summons costs 240 below.
		assertTrue(out.contains("[Fadi] chat: Paid 1 summons for Fadi. Total RM40 (1 discounted). Unpaid now: 1"), out);
		// With one summons still unpaid, the warrant stays active.
		assertEquals("active", card("Fadi", "id").get("warrant_jpj").getAsString());
		out = host.exec("click BAYAR SEMUA");
		assertTrue(out.contains("[Fadi] chat: Paid 1 summons for Fadi. Total RM240 (1 discounted). Unpaid now: 0"), out);
		// When unpaid reaches zero, the warrant turns to cleared and the licence's unpaid_summons
		// is stored as the string "0".
		assertEquals("cleared", card("Fadi", "id").get("warrant_jpj").getAsString());
		assertEquals("0", card("Fadi", "license").get("unpaid_summons").getAsString());
	}

	@Test
	void registerTheVehicleInFrontOfTheOfficer() throws IOException {
		Host host = jpjTablet("Gani", "Hadi");
		// The automobile is spawned at the spot where the officer stands looking down, so it is
		// the entity the registration targets. The plate typed as "jkl 88" is expected back as
		// JKL-88.
		host.run("Gani move 50.5 64 50.5 0 30", "click 3. Daftar Kenderaan", "type 1 Hadi", "type 2 jkl 88", "type 3 Kereta Hadi",
				"Gani spawn automobility:automobile");
		String out = host.exec("click Daftar Kenderaan");
		assertTrue(out.contains("[Gani] chat: [JPJ] Kenderaan didaftarkan: JKL-88 | tag=Kereta Hadi | owner=Hadi"), out);
		assertTrue(out.contains("[Hadi] chat: [JPJ] Kenderaan anda didaftarkan dengan no plate JKL-88 dan tag Kereta Hadi."), out);
		// Registration renames the entity to its tag, so interacting with it shows the tag as its
		// name.
		assertTrue(host.exec("Gani useentity").contains("Gani useentity Kereta Hadi (automobility:automobile)"));
		String registry = HostSupport.store("idcardm", "vehicle_registry.json");
		assertTrue(registry.contains("\"plateNumber\": \"JKL-88\"") && registry.contains("\"ownerName\": \"Hadi\""), registry);
	}

	@Test
	void bengkelPagesDetectTowedHistoryAndMap() {
		Host host = jpjTablet("Ika", "Kamal");
		// Registers a car with only an owner and a plate, then makes the owner Bengkel staff
		// through the agency command. The owner uses the Bengkel tablet from a spot near the car.
		host.run("Ika move 100.5 64 100.5 0 30", "click 3. Daftar Kenderaan", "type 1 Kamal", "type 2 BKL1", "Ika spawn automobility:automobile",
				"click Daftar Kenderaan", "Ika /idcardm agency bengkel add Kamal", "as Kamal", "Kamal move 110 64 110",
				"Kamal give idcardm:bengkel_tablet", "Kamal use idcardm:bengkel_tablet", "click 1. Detect Kenderaan");
		String screen = host.exec("screen");
		assertTrue(screen.contains("Bengkel Detect page 1/1 (matches=1)"), screen);
		// A detect line gives entity type, plate, owner, compass direction and distance from the
		// staff member, here north-west at 12 m.
		assertTrue(screen.contains("#1 Automobile | plate=BKL1 | owner=Kamal | NW | 12m |"), screen);
		host.run("close", "click 2. Senarai Tunda");
		screen = host.exec("screen");
		assertTrue(screen.contains("Bengkel Towed page 1/1") && screen.contains("plate=BKL1 | owner=Kamal | state=ACTIVE"), screen);
		// A filter that matches no record gives the empty-result message instead of an empty page.
		host.run("close", "click 3. Rekod Tunda", "type 1 nothing-matches", "click Muat Rekod Tunda");
		assertTrue(host.exec("screen").contains("Tiada rekod kenderaan untuk page/filter ini."));
		host.run("close", "click 4. Vehicle Map");
		screen = host.exec("screen");
		assertTrue(screen.contains("Bengkel Vehicle Map (count=1)") && screen.contains("\"#1 BKL1 | Kamal | 12m | IDLE\""), screen);
	}

	@Test
	void packAVehicleUnpackItAndTheNameplateFollowsTheRecord() throws IOException {
		Host host = jpjTablet("Lina", "Mat");
		// Owner and officer stand on the same spot facing the same way, so the owner's attack with
		// the packer hits the car just registered.
		host.run("Lina move 200.5 64 200.5 0 30", "Mat move 200.5 64 200.5 0 30", "click 3. Daftar Kenderaan", "type 1 Mat",
				"type 2 MAT99", "type 3 Kereta Mat", "Lina spawn automobility:automobile", "click Daftar Kenderaan",
				"Mat give idcardm:vehicle_packer");
		String out = host.exec("Mat attack");
		assertTrue(out.contains("[Mat] chat: [VEHICLE] Kenderaan dipack jadi satu item."), out);
		assertTrue(host.exec("Mat hotbar 1").contains("Vehicle Packer [PACKED Kereta Mat]"));
		// a fresh car where the registered one stood takes its record and nameplate on the 20-tick sync
		host.exec("Mat spawn automobility:automobile");
		// A newly spawned car has no custom name yet, only the entity translation key.
		assertTrue(host.exec("Mat useentity").contains("useentity entity.automobility.automobile"));
		host.exec("tick 20");
		assertTrue(host.exec("Mat useentity").contains("useentity Kereta Mat (automobility:automobile)"));
		out = host.exec("Mat useblock 205 63 200");
		assertTrue(out.contains("[Mat] chat: [VEHICLE] Kenderaan dilepaskan dari Vehicle Packer."), out);
		assertTrue(host.exec("Mat hotbar 1").contains("holds 1 x Vehicle Packer (idcardm:vehicle_packer)"));
		// Unpacking onto block 205 63 200 places the car at the centre of the block, so the
		// registry's lastX becomes 205.5.
		assertTrue(HostSupport.store("idcardm", "vehicle_registry.json").contains("\"lastX\": 205.5"));
	}

	@Test
	void licenceAndSummonsRefusals() {
		Host host = jpjTablet("Omar", "Nora");
		// The first refusal is for a joined player who has no licence card. The next is for a name
		// that never joined; the two give different messages.
		String out = host.run("click 2. Perbaharui Lesen", "type 1 Nora", "click PERBAHARUI LESEN");
		assertTrue(out.contains("[Omar] chat: No license card found for Nora"), out);
		out = host.run("type 1 Zul", "click PERBAHARUI LESEN");
		assertTrue(out.contains("[Omar] chat: Player not found: Zul"), out);
		out = host.run("close", "click 5. Beri Saman", "type 1 Nora", "type 4 Parking", "type 5 50", "click TAMBAH SAMAN");
		// Without a due date the client sends no jpj_add_summons packet at all.
		assertFalse(out.contains("jpj_add_summons"), out);
		// A day that February does not have is refused by the server with the format message.
		out = host.run("type 6 31/02/2099", "click TAMBAH SAMAN");
		assertTrue(out.contains("[Omar] chat: Invalid due date format. Use dd/MM/yyyy."), out);
		out = host.run("type 6 01/03/2099", "click TAMBAH SAMAN");
		// Without an id or licence card, the summons is still stored, as a temporary record.
		assertTrue(out.contains("Summons added for Nora. Unpaid now: 1 [rekod sementara (tiada IC/lesen)]"), out);
		// Two checks in a row: the first reports no licence card, and the second is stopped by the
		// query cooldown.
		out = host.run("close", "click 4. Semak Saman", "type 1 Nora", "click SEMAK LESEN", "click SEMAK LESEN");
		assertTrue(out.contains("[Omar] chat: No license card found for Nora."), out);
		assertTrue(out.contains("[Omar] chat: Database query cooldown. Please wait a moment."), out);
		// After a licence is given, settling still finds no unpaid summons for that player.
		out = host.run("Omar /idcardm give Nora license", "click SAMAN SELESAI");
		assertTrue(out.contains("[Omar] chat: No unpaid summons found for action on Nora"), out);
		// a player without the JPJ role gets the screens but the server refuses every action
		host.run("as Nora", "Nora give idcardm:jpj_tablet", "Nora use idcardm:jpj_tablet", "click 1. Keluar Lesen", "type 1 Nora");
		out = host.exec("click KELUAR LESEN");
		assertTrue(out.contains("[Nora] chat: Access denied: JPJ role required."), out);
		// Paying for another player without a role or counter gets the counter-or-role refusal.
		out = host.run("close", "click 4. Semak Saman", "type 1 Omar", "click BAYAR SEMUA");
		assertTrue(out.contains("[Nora] chat: Access denied: JPJ role atau kaunter JPJ diperlukan."), out);
	}

	@Test
	void counterRefusesAwayFromTheCounter() {
		Host host = jpjTablet("Puan", "Rani");
		host.run("Puan /idcardm give Rani license", "Puan place idcardm:jpj_counter 303 64 300", "as Rani", "Rani move 301 64 301");
		String out = host.exec("Rani useblock 303 64 300");
		assertTrue(out.contains("screen opened: \"JPJ Database\""), out);
		// About two dozen blocks from the counter, both checking and paying are refused even
		// though the screen stays open.
		out = host.run("Rani move 320 64 320", "click SEMAK LESEN", "click BAYAR 1 SAMAN");
		assertTrue(out.contains("[Rani] chat: Sila guna kaunter JPJ untuk semak saman."), out);
		assertTrue(out.contains("[Rani] chat: Access denied: JPJ role atau kaunter JPJ diperlukan."), out);
		// Taking a JPJ queue number also requires standing near a JPJ counter.
		out = host.exec("Rani /idcardm queue take jpj");
		assertTrue(out.contains("[Rani] actionbar: [QUEUE] Sila ambil nombor JPJ di kaunter JPJ."), out);
		// Back in range, paying all gets a no-unpaid reply because no summons was ever added.
		out = host.run("Rani move 301 64 301", "click BAYAR SEMUA");
		assertTrue(out.contains("[Rani] chat: No unpaid summons for Rani"), out);
	}

	@Test
	void vehicleRefusals() {
		Host host = jpjTablet("Sani", "Tina");
		// Nothing is spawned yet, so the first registration has no vehicle in view.
		host.run("Sani move 400.5 64 400.5 0 30", "Tina move 400.5 64 400.5 0 30", "click 3. Daftar Kenderaan", "type 1 Tina",
				"type 2 TN1");
		String out = host.exec("click Daftar Kenderaan");
		assertTrue(out.contains("[Sani] chat: [JPJ] Pandang terus pada kenderaan Automobility untuk daftar."), out);
		host.run("Sani spawn automobility:automobile", "type 1 Zed");
		assertTrue(host.exec("click Daftar Kenderaan").contains("[Sani] chat: [JPJ] Pemilik tidak dijumpai: Zed"));
		// Registers TN1 to the owner, then turns to face a second car and tries to register the
		// same plate to a different owner.
		host.run("type 1 Tina", "click Daftar Kenderaan", "Sani move 400.5 64 400.5 180 30", "Sani spawn automobility:automobile", "type 1 Sani");
		out = host.exec("click Daftar Kenderaan");
		assertTrue(out.contains("[Sani] chat: [JPJ] Nombor plate sudah digunakan oleh owner lain."), out);
		// The Bengkel packer goes into the first hotbar slot and the ordinary one into the second,
		// so the first attack uses the Bengkel packer.
		host.run("Tina give idcardm:vehicle_packer_bengkel", "Tina give idcardm:vehicle_packer");
		assertTrue(host.exec("Tina attack").contains("[Tina] chat: [VEHICLE] Item ini khas staff Bengkel."));
		// The ordinary packer packs the registered car; turning to the second car and attacking
		// again is refused because the packer is full.
		host.run("Tina hotbar 2", "Tina attack", "Tina move 400.5 64 400.5 180 30");
		assertTrue(host.exec("Tina attack").contains("[Tina] chat: [VEHICLE] Vehicle Packer sudah berisi. Letak kenderaan dulu."));
		// A stone block one level above the target block leaves no room, so unpacking is refused.
		out = host.run("Sani place minecraft:stone 405 64 400", "Tina useblock 405 63 400");
		assertTrue(out.contains("[Tina] chat: [VEHICLE] Ruang sempit. Cari tempat lapang untuk unpack."), out);
		host.run("as Tina", "Tina give idcardm:bengkel_tablet", "Tina use idcardm:bengkel_tablet", "click 1. Detect Kenderaan");
		// A player without the Bengkel role still opens the tablet, but the detect page shows the
		// denial.
		assertTrue(host.exec("screen").contains("Access denied: BENGKEL role required."));
	}
}
