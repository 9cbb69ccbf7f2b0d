/*
 * Covers identity and card flows: first join and onboarding, the ID card shown to nearby players
 * with its photo, the wallet, admin and editor card tools, achievements and help. A small HTTP
 * server on the loopback interface serves a PNG so that setphoto has a real URL to fetch, and a
 * temporary game folder takes the image cache. Tests read results from chat, packets, screens, the
 * HUD dump and the idcardm store files; those files last for the whole class, so tests that switch
 * runtime settings on switch them off again with a second toggle. Leaving and rejoining is how
 * tests reopen the onboarding form and run the join rules again.
 */
package com.obvevia.idcardm;

import com.sun.net.httpserver.HttpServer;
import host.Host;
import net.minecraft.class_9302;
import net.minecraft.class_9334;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Identity and cards: join, onboarding, showing a card, wallet, admin card tools, achievements, help. */
class IdentityJobsTest {
	/**
	 * Started once for the class and stopped after all its tests.
	 */
	private static HttpServer photos;
	/**
	 * The full URL, including the port chosen when the server bound.
	 */
	private static String photoUrl;

	/** Card photos come from a small PNG served on this machine; the image cache goes to a temporary game folder. */
	@BeforeAll
	static void photoServer() throws IOException {
		// Set in the before-all hook, so it is in place before any test starts a host.
		System.setProperty("host.gameDir", Files.createTempDirectory("idcardm-game").toString());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// An 8 by 10 RGB image with no pixels set; the card later draws its photo at 43x54.
		ImageIO.write(new BufferedImage(8, 10, BufferedImage.TYPE_INT_RGB), "png", png);
		// Port 0 lets the system choose a free port; backlog 0 uses the default.
		photos = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every request gets the same bytes with their exact length, and the exchange is closed so
		// the client sees the response end.
		photos.createContext("/photo.png", ex -> {
			ex.getResponseHeaders().set("Content-Type", "image/png");
			ex.sendResponseHeaders(200, png.size());
			ex.getResponseBody().write(png.toByteArray());
			ex.close();
		});
		photos.start();
		// Read after start so the URL carries the real bound port.
		photoUrl = "http://127.0.0.1:" + photos.getAddress().getPort() + "/photo.png";
	}

	@AfterAll
	static void stopPhotoServer() {
		// Stops without waiting for open exchanges.
		photos.stop(0);
	}

	/**
	 * Reads a file under idcardm in the class config folder, subfolders such as playerdata
	 * included.
	 */
	private static String config(String file) throws IOException {
		return Files.readString(Path.of(System.getProperty("host.configDir"), "idcardm", file));
	}

	/** An operator flips runtime settings on the admin tablet's System Config screen, then leaves. */
	private static void toggle(Host host, String... labels) {
		// Each label is clicked once, so a second call with the same labels switches them back;
		// the operator then leaves the server.
		host.run("join Opr", "as Opr", "op Opr 4", "Opr give idcardm:admin_tablet", "Opr use idcardm:admin_tablet", "click System Config");
		for (String label : labels) host.exec("click " + label);
		host.exec("leave Opr");
	}

	/** The player joins as the client and saves the onboarding form. */
	private static String onboard(Host host, String name) {
		// Only birthday and nationality are filled; the RP name field is left as the form opened.
		return host.run("join " + name, "type 2 01/02/1990", "click MY", "click Save Profile");
	}

	@Test
	void joinAppliesProfileRulesAndAutoIssuesTheIdCard() throws IOException {
		// No extra mods are loaded for these tests.
		Host host = HostSupport.start("");
		String out = host.exec("join Ani");
		// The first join grants the root advancement, leaves flying off, and opens onboarding
		// because no profile is saved yet.
		assertTrue(out.contains("[Ani] advancement: idcardm:root") && out.contains("[Ani] abilities: allowFlying=false"), out);
		assertTrue(out.contains("[Ani] <- idcardm:open_onboarding") && out.contains("screen opened: \"Profil RP\""), out);
		// The profile entry is written at join, before the form is saved.
		assertTrue(config("player_profiles.json").contains("\"username\": \"Ani\""));
		// Leaving lets the next join run the join rules again under the new toggles.
		host.run("type 1 Ani Rahman", "type 2 01/02/1990", "click MY", "click Save Profile", "leave Ani");
		toggle(host, "Auto Issue ID", "Allow Fly", "RP Name Nametag");
		out = host.exec("join Ani");
		// With auto issue and flying on and a saved profile, rejoining issues the card, allows
		// flight and shows the welcome popup instead of onboarding.
		assertTrue(out.contains("[Ani] chat: [JPN AUTO] IC dibuat automatik") && out.contains("[Ani] abilities: allowFlying=true"), out);
		assertTrue(out.contains("[Ani] <- idcardm:welcome_popup") && !out.contains("open_onboarding"), out);
		assertTrue(host.exec("Ani hotbar 1").contains("holds 1 x ID Card"));
		// Read from the live server player rather than from printed output.
		assertEquals("Ani Rahman", host.server.method_3760().method_14566("Ani").method_5797().getString());
		// Offline servers derive a player's UUID from "OfflinePlayer:" plus the name, and the
		// per-player data file is named by that UUID.
		UUID id = UUID.nameUUIDFromBytes("OfflinePlayer:Ani".getBytes(StandardCharsets.UTF_8));
		assertTrue(config("playerdata/" + id + ".json").contains("\"rp_name\": \"Ani Rahman\""));
		// Switching the same three settings back restores the defaults for later tests in the
		// class.
		toggle(host, "Auto Issue ID", "Allow Fly", "RP Name Nametag");
		// After joining the polis agency and rejoining, the card is refreshed: the name
		// upper-cased and the job taken from the role.
		host.run("op Ani 4", "Ani /idcardm agency polis add Ani", "leave Ani", "join Ani"); // the card follows name style and role
		String cards = config("cards.json");
		assertTrue(cards.contains("\"name\": \"ANI RAHMAN\"") && cards.contains("\"job\": \"Polis\""), cards);
	}

	@Test
	void onboardingStoresProfileIssuesIdCardAndWelcomes() throws IOException {
		Host host = HostSupport.start("");
		toggle(host, "Auto Issue ID");
		// Field 1 RP name, field 2 birthday, the ID button for nationality and field 4 height,
		// with auto issue already on.
		host.run("join Bayu", "type 1 Bayu Putra", "type 2 05/06/1995", "click ID", "type 4 185");
		String out = host.exec("click Save Profile");
		assertTrue(out.contains("[Bayu] chat: [JPN AUTO] IC dibuat automatik") && out.contains("[Bayu] <- idcardm:welcome_popup"), out);
		assertTrue(out.contains("[Bayu] chat: Profile saved: RP name, birthday, nationality, and height."), out);
		assertTrue(out.contains("[Bayu] advancement: idcardm:profile_ready") && out.contains("[client] screen closed"), out);
		String profiles = config("player_profiles.json");
		// The ID button is stored as Indonesia; the check matches the exact JSON layout,
		// indentation included, so a format change fails it.
		assertTrue(profiles.contains("\"rpName\": \"Bayu Putra\",\n      \"birthday\": \"05/06/1995\",\n      \"nationality\": \"Indonesia\",\n      \"heightCm\": \"185\""), profiles);
		assertTrue(host.exec("Bayu hotbar 1").contains("holds 1 x ID Card"));
		// The HUD then shows the RP name.
		assertTrue(host.exec("hud").contains("RP: Bayu Putra"));
		// Switches auto issue off again for the rest of the class.
		toggle(host, "Auto Issue ID");
	}

	@Test
	void onboardingRefusesBadBirthdayHeightAndBlankFields() {
		Host host = HostSupport.start("");
		// 31 February is not a real date, so the server refuses it and saves nothing.
		host.run("join Cici", "type 2 31/02/1990", "click MY");
		String out = host.exec("click Save Profile");
		assertTrue(out.contains("[Cici] chat: Invalid birthday. Use dd/MM/yyyy and ensure date is valid.") && !out.contains("Profile saved"), out);
		// Rejoining reopens the form; a birthday in 2990 lies in the future and is refused.
		host.run("leave Cici", "join Cici", "type 2 01/02/2990", "click MY");
		assertTrue(host.exec("click Save Profile").contains("[Cici] chat: Invalid birthday."));
		// 300 cm is refused as a height.
		host.run("leave Cici", "join Cici", "type 2 01/02/1990", "click MY", "type 4 300");
		assertTrue(host.exec("click Save Profile").contains("[Cici] chat: Invalid height. Use number in cm (example: 175)."));
		// Custom nationality is chosen with its text left blank.
		host.run("leave Cici", "join Cici", "type 2 01/02/1990", "click Custom");
		// The client refuses the blank field itself: the screen shows the notice and no submit
		// packet is sent.
		out = host.run("click Save Profile", "screen");
		assertTrue(out.contains("Sila isi semua ruangan.") && !out.contains("-> idcardm:submit_onboarding"), out);
		// Nothing was saved, so rejoining opens onboarding again.
		assertTrue(host.run("leave Cici", "join Cici").contains("[Cici] <- idcardm:open_onboarding"));
	}

	@Test
	void cardShownToOwnerAndNearbyPlayersWithItsPhoto() throws InterruptedException {
		Host host = HostSupport.start("");
		onboard(host, "Dedi");
		// The owner holds the ID in hotbar 1; the player at x 3 is near enough to be shown the
		// card, the one at x 6 is not.
		host.run("join Eka", "join Fani", "op Dedi 4", "Dedi /idcardm give Dedi id", "Dedi hotbar 1", "Eka move 3 64 0.5", "Fani move 6 64 0.5");
		String out = host.exec("Dedi use");
		assertTrue(out.contains("[Dedi] <- idcardm:open_id") && out.contains("[Eka] <- idcardm:open_id") && !out.contains("[Fani] <-"), out);
		String hud = host.exec("hud"); // no photo yet: the owner's head is the placeholder
		assertTrue(hud.contains("texture minecraft:textures/entity/player/") && !hud.contains("idcardm:cards/"), hud);
		// A second use right away fails and opens nothing; after 60 ticks use works again.
		out = host.exec("Dedi use");
		assertTrue(out.contains("Dedi used ID Card: FAIL") && !out.contains("open_id"), out);
		// The photo URL points at the loopback server; sneaking makes the next use show the card
		// to the owner only.
		host.run("tick 60", "Dedi /idcardm setphoto Dedi id " + photoUrl, "Dedi sneak on");
		out = host.exec("Dedi use");
		assertTrue(out.contains("[Dedi] <- idcardm:open_id") && !out.contains("[Eka] <-"), out);
		// The photo may not be ready at once, so the HUD is polled up to 50 times, 100 ms apart,
		// about five seconds, until the card texture appears.
		for (int i = 0; i < 50 && !hud.contains("texture idcardm:cards/"); i++) {
			Thread.sleep(100);
			hud = host.exec("hud");
		}
		// The photo texture is drawn 43x54 from uv 0,0.
		assertTrue(hud.contains("texture idcardm:cards/") && hud.contains("43x54 uv 0,0"), hud);
		// A card item given directly has no record behind it and opens nothing.
		out = host.run("Fani give idcardm:id_card", "Fani use idcardm:id_card");
		assertTrue(out.contains("[Fani] chat: This id card is not bound to any record.") && !out.contains("open_id"), out);
	}

	@Test
	void walletStoresCardsAndCoinsAndKeepsThemAcrossOpens() {
		Host host = HostSupport.start("");
		onboard(host, "Gita");
		// Two cards and five coins sit in the inventory with the wallet; sneaking makes the next
		// wallet use collect them.
		host.run("op Gita 4", "Gita /idcardm give Gita id", "Gita /idcardm give Gita license", "Gita give idcardm:bs_coin 5",
				"Gita give idcardm:idm_wallet_card", "Gita sneak on");
		String out = host.exec("Gita use idcardm:idm_wallet_card");
		assertTrue(out.contains("[Gita] chat: [IDM Wallet] Stored 2 card(s), 5 coin item(s)."), out);
		// A second collect finds nothing left to move.
		assertTrue(host.exec("Gita use idcardm:idm_wallet_card").contains("[Gita] chat: [IDM Wallet] Tiada card/coin dipindahkan."));
		// Without sneaking the wallet opens its menu, with cards from slot 0 and coins at slot 18
		// together with their value.
		out = host.run("Gita sneak off", "Gita use idcardm:idm_wallet_card", "menu");
		assertTrue(out.contains("menu opened: IDM Wallet | Coin Item: 5 | Nilai: 5") && out.contains("slot 0: 1 x ID Card")
				&& out.contains("slot 1: 1 x License Card") && out.contains("slot 18: 5 x Copper Coin | Bucket: 5"), out);
		// Picking slot 0 and placing into slot 30 moves the ID card out of the wallet into the
		// player's inventory; reopening proves the move was kept.
		host.run("slot 0", "slot 30", "close");
		out = host.run("Gita use idcardm:idm_wallet_card", "menu");
		assertTrue(!out.contains("slot 0:") && out.contains("slot 1: 1 x License Card") && out.contains("slot 30: 1 x ID Card"), out);
	}

	@Test
	void adminIssuesAndEditsCards() throws IOException {
		Host host = HostSupport.start("");
		host.run("join Hadi", "join Indah", "op Hadi 4");
		String out = host.run("Hadi /idcardm give Indah license", "Hadi /idcardm setfield Indah license expiry 01/01/2030",
				"Hadi /idcardm setphoto Indah license " + photoUrl, "Hadi /idcardm test_marriage_dummy Indah Joko", "Indah /idcardm guidebook");
		assertTrue(out.contains("[Hadi] chat: Gave card (license) to Indah") && out.contains("[Hadi] chat: Updated field.")
				&& out.contains("[Hadi] chat: Photo updated."), out);
		assertTrue(out.contains("[Hadi] chat: Test marriage card issued to Indah with dummy spouse Joko")
				&& out.contains("[Indah] chat: Guide Book diberikan."), out);
		// (?s) lets .* cross lines, and the order needs the license in hotbar 1 before the
		// marriage card in hotbar 2.
		assertTrue(host.run("Indah hotbar 1", "Indah hotbar 2").matches("(?s).*holds 1 x License Card.*holds 1 x Marriage Card.*"));
		// The guidebook is the third item given, so it sits at inventory index 2 after the license
		// at 0 and the marriage card at 1; its book data is read from the server.
		class_9302 guide = host.server.method_3760().method_14566("Indah").method_31548().method_5438(2).method_57824(class_9334.field_49606);
		// Eight pages, authored IDCardM, the first opening with the guide title.
		assertTrue(guide != null && guide.author().equals("IDCardM") && guide.pages().size() == 8
				&& guide.pages().getFirst().raw().getString().startsWith("IDCardM Guide"), String.valueOf(guide));
		// Card Tools: field 1 is the owner, field 2 the new name, and the License button picks the
		// card type.
		host.run("Hadi give idcardm:admin_tablet", "Hadi use idcardm:admin_tablet", "click Card Tools", "type 1 Indah",
				"type 2 Indah Sari", "click License");
		assertTrue(host.exec("click Apply").contains("[Hadi] chat: Card meta updated for Indah (license)."));
		String cards = config("cards.json");
		// The stored license keeps the earlier expiry and photo URL beside the new name, and the
		// marriage card stores the dummy spouse.
		assertTrue(cards.contains("\"expiry\": \"01/01/2030\"") && cards.contains(photoUrl) && cards.contains("\"name\": \"Indah Sari\"")
				&& cards.contains("\"spouse_name\": \"Joko\""), cards);
	}

	@Test
	void cardEditsNeedOperatorOrEditorAndAnExistingCard() {
		Host host = HostSupport.start("");
		// The operator issues the ID card so that the later edits have a card to target.
		host.run("join Joko", "join Kiki", "op Joko 4", "Joko /idcardm give Kiki id");
		String out = host.run("Kiki /idcardm setfield Kiki id job Polis", "Kiki /idcardm setphoto Kiki id " + photoUrl, "Kiki /idcardm give Kiki id");
		// Splitting with limit -1 keeps a trailing empty part, so n matches give n+1 parts;
		// exactly two refusals come from setfield and setphoto.
		assertEquals(2, out.split("\\[Kiki] chat: You are not allowed to edit this card.", -1).length - 1, out);
		// The give command does not succeed for the non-operator either.
		assertFalse(out.contains("Gave"), out);
		out = host.run("Joko /idcardm editor add Kiki", "Joko /idcardm editor list");
		// The editor list shows the editor's offline UUID.
		assertTrue(out.contains("[Joko] chat: Added editor: Kiki") && out.contains(UUID.nameUUIDFromBytes("OfflinePlayer:Kiki".getBytes(StandardCharsets.UTF_8)).toString()), out);
		// As editor: editing the existing id works, a type with no card is reported, and an ftp
		// URL is refused.
		out = host.run("Kiki /idcardm setfield Kiki id job Polis", "Kiki /idcardm setfield Kiki boss job X", "Kiki /idcardm setphoto Kiki id ftp://x");
		assertTrue(out.contains("[Kiki] chat: Updated field.") && out.contains("[Kiki] chat: No card for that type.")
				&& out.contains("[Kiki] chat: Invalid url or no card for that type."), out);
		// Removing the editor takes the right away again.
		out = host.run("Joko /idcardm editor remove Kiki", "Kiki /idcardm setfield Kiki id job Doktor");
		assertTrue(out.contains("[Kiki] chat: You are not allowed to edit this card."), out);
		host.run("Joko give idcardm:admin_tablet", "Joko use idcardm:admin_tablet", "click Card Tools", "type 1 Kiki", "click Boss");
		// The Boss type has no card for this player, so Apply reports none.
		assertTrue(host.exec("click Apply").contains("[Joko] chat: No card found for Kiki (boss)."));
	}

	@Test
	void achievementsUnlockOnceWithTheirAdvancements() throws IOException {
		Host host = HostSupport.start("");
		// A trash can at 2 64 0, and a second player holding six coins in hotbar 1.
		host.run("join Lala", "join Mira", "op Lala 4", "Lala give idcardm:trash_can", "Lala place idcardm:trash_can 2 64 0",
				"Mira give idcardm:bs_coin 6", "Mira hotbar 1");
		// The first discard unlocks the advancement and its chat line together.
		String out = host.exec("Mira useblock 2 64 0");
		assertTrue(out.contains("[Mira] advancement: idcardm:clean_citizen") && out.contains("[Mira] chat: [ACHIEVEMENT] Warganegara Bersih unlocked."), out);
		host.exec("Mira give idcardm:bs_coin 1");
		// The next discard reports one item and unlocks nothing, so the achievement is granted
		// once per player.
		out = host.exec("Mira useblock 2 64 0");
		assertTrue(out.contains("Sampah dibuang x1") && !out.contains("ACHIEVEMENT") && !out.contains("advancement"), out);
		// Sneak-using the can gives the operator a different achievement.
		out = host.run("Lala sneak on", "Lala useblock 2 64 0");
		assertTrue(out.contains("[Lala] advancement: idcardm:city_cleaner") && out.contains("[Lala] chat: [ACHIEVEMENT] Pembersih Bandar unlocked."), out);
		// Both unlocked achievements are stored.
		String stored = config("achievements.json");
		assertTrue(stored.contains("\"clean_citizen\"") && stored.contains("\"city_cleaner\""), stored);
	}

	@Test
	void helpCommandsAndJobGuide() {
		Host host = HostSupport.start("");
		host.exec("join Nina");
		// The command list prints, setphoto usage included.
		String out = host.exec("Nina /idcardm commands");
		assertTrue(out.contains("[Nina] chat: === IDCardM Command List ===") && out.contains("[Nina] chat: /idcardm setphoto <player> <type> <url>"), out);
		// Guide 7 gives command result 0 and no book.
		out = host.exec("Nina /idcardm guide 7");
		assertTrue(out.contains("result 0") && !out.contains("IDCardM Guide"), out);
		// The marriage tablet's Guide Job button opens the job guide.
		host.run("op Nina 4", "Nina give idcardm:marriage_tablet", "Nina use idcardm:marriage_tablet", "click Guide Job");
		out = host.exec("screen");
		assertTrue(out.contains("screen \"Job Guide\"") && out.contains("JPN Job Guide") && out.contains("Overview Kerja"), out);
		// The Tablet tab opens on its last page, 3 of 3.
		out = host.run("click Tablet", "screen");
		assertTrue(out.contains("Guide Tablet JPN") && out.contains("Page 3/3"), out);
	}
}
