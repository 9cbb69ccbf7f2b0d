/*
 * Exercises the economy jobs through the same scripted host: 7E counter, vending machine and sign
 * sales, the M&M staff tablet, bank ATM deposits, cards and vaults, the three-day tax cycle, the
 * masjid donation box, gym leader cards, real estate house cards and MPRK trash bins. Before any
 * test runs, closedTaxCycle writes a temporary config directory and stores its path in the
 * host.configDir system property. It seeds that directory with a closed tax cycle, JPJ shift
 * minutes and a truncated bank vault file, and the tax, audit and vault tests depend on this seed.
 * Each test then starts its own host and checks chat, actionbar, screen dumps, item counts or
 * store files.
 */
package com.obvevia.idcardm;

import host.Host;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** 7-Eleven, bank, tax, masjid box, gym leader, real estate and MPRK trash. */
class EconomyJobsTest {
	/**
	 * A name-based UUID built from the bytes of "OfflinePlayer:Joko", the form an offline-mode
	 * server gives that player, so the seeded stores match the Joko who joins in the tax test.
	 */
	private static final String TAXPAYER = UUID.nameUUIDFromBytes("OfflinePlayer:Joko".getBytes(StandardCharsets.UTF_8)).toString();

	/** A vault file cut short mid-write, e.g. by a crash or a hand edit. */
	private static final String BROKEN_VAULT = "{\"accountsByTarget\":{\"joko\":{\"targetName\":\"Joko\",\"balanceValue\":500";

	/**
	 * Stores read only at start: Joko earned 10000c in a tax cycle long closed and worked 3 h of JPJ shifts this week;
	 * the bank vault file is unreadable.
	 */
	@BeforeAll
	static void closedTaxCycle() throws IOException {
		// The property must be set before any test starts a host, so the host and the later reads
		// of runtime_config.json and the vault files all use this fresh directory.
		Path dir = Files.createTempDirectory("idcardm-config");
		System.setProperty("host.configDir", dir.toString());
		Files.createDirectories(dir.resolve("idcardm"));
		// The active cycle key names a window long past, so a tick after start bills Joko for his
		// 10000c income; the tax test expects a 500c bill, 5% of it.
		Files.writeString(dir.resolve("idcardm/tax_season.json"), "{\"activeCycleKey\":\"2000-01-01 -> 2000-01-03\","
				+ "\"weeklyIncomeCopper\":{\"" + TAXPAYER + "\":10000},\"playerNames\":{\"" + TAXPAYER + "\":\"Joko\"}}");
		// The weekly key is this week's Monday, so the 180 JPJ minutes fall in the current week
		// and the LHDN audit shows them as shift 3j 0m.
		Files.writeString(dir.resolve("idcardm/active_shifts.json"), "{\"totalStats\":{\"jpj\":{\"weeklyMinutes\":{\""
				+ LocalDate.now().with(DayOfWeek.MONDAY) + "\":{\"" + TAXPAYER + "\":180}}}}}");
		Files.writeString(dir.resolve("idcardm/bank_vault.json"), BROKEN_VAULT);
	}

	/** The only test that stocks the 7E shop (the others use M&M), so the clock is the catalogue's first entry. */
	@Test
	void vendingMachineSellsTheCatalogueAndSignSellsDirectly() {
		Host host = HostSupport.start("");
		host.run("join Dina", "op Dina 4", "Dina /idcardm agency 7e add Dina",
				"Dina place idcardm:sevene_counter 2 64 0", "Dina place idcardm:vending_machine 3 64 2",
				"Dina useblock 2 64 0", "click Topup Stok", "type 2 minecraft:clock", "mouse 312 136", "type 6 5");
		assertTrue(host.exec("click Topup Stok").contains("[Dina] chat: [7E] Topup berjaya: +5 unit. Stok sekarang: 5"));
		// Eko holds three coins, and the catalogue shows a base price of one coin per clock.
		host.run("close", "close", "join Eko", "as Eko", "Eko give idcardm:bs_coin 3");
		String out = host.run("Eko useblock 3 64 2", "screen");
		assertTrue(out.contains("[Eko] <- idcardm:sevene_catalog") && out.contains("screen opened: \"7E Counter\""), out);
		assertTrue(out.contains("Dipilih: minecraft:clock") && out.contains("Stok: 5") && out.contains("Harga asas: 1 x idcardm:bs_coin"), out);
		// Buying 2 spends 2 coins and leaves stock 3; the repeat buy of 2 is refused for want of 2
		// coins, so Eko ends with 2 clocks and 1 coin.
		host.run("type 2 2");
		assertTrue(host.exec("click Beli").contains("[Eko] chat: [7E] Pembelian berjaya x2. Baki stok: 3"));
		assertTrue(host.exec("click Beli").contains("[Eko] chat: [7E] Bayaran tak cukup: perlukan 2 x idcardm:bs_coin"));
		assertEquals(2, HostSupport.count(host, "Eko", "minecraft:clock"));
		assertEquals(1, HostSupport.count(host, "Eko", "idcardm:bs_coin"));
		// The sign's lines, split by "|", are the tag, the shop id and the item; using it sells
		// one clock with the last coin, and stock falls from 3 to 2.
		host.run("Dina place minecraft:oak_sign 0 64 4", "Dina sign 0 64 4 [7E]|7e|minecraft:clock");
		assertTrue(host.exec("Eko useblock 0 64 4").contains("[Eko] chat: [7E] Pembelian berjaya x1. Baki stok: 2"));
		assertEquals(3, HostSupport.count(host, "Eko", "minecraft:clock"));
	}

	/**
	 * A 7E member holding the M&M tablet stocks items, sets a price and a payment option, sells to
	 * Gita through the staff screen, and reads the sales history.
	 */
	@Test
	void mmStaffStocksPricesSellsAndReadsHistory() {
		Host host = HostSupport.start("");
		host.run("join Adam", "join Fajar", "join Gita", "op Adam 4", "Adam /idcardm agency 7e add Fajar", "Adam /idcardm give Fajar mm_tablet",
				"Adam place idcardm:sevene_counter 2 64 0", "Adam place idcardm:vending_machine 3 64 2", "Gita give idcardm:bs_coin 5",
				"as Fajar", "Fajar use idcardm:mm_tablet", "click Topup Stok", "type 2 leather_boots", "mouse 312 136",
				"type 2 leather_helmet", "mouse 312 136", "type 6 4");
		String out = host.exec("click Topup Stok");
		assertTrue(out.contains("[Fajar] chat: [7E] Topup berjaya: +4 unit. Stok sekarang: 4"), out);
		assertFalse(out.contains("cooldown"), out);
		host.run("close", "click Set Harga", "type 2 leather_helmet", "mouse 312 136", "type 3 2");
		assertTrue(host.exec("click Set Harga").contains("[Fajar] chat: [7E] Harga diset: 2 x idcardm:bs_coin"));
		// The click at 455,264 picks one payment item, which Simpan Bayaran then stores as the
		// single option.
		host.run("mouse 455 264");
		assertTrue(host.exec("click Simpan Bayaran").contains("[Fajar] chat: [7E] Payment option disimpan: 1 item."));
		host.run("close", "click Jual ke Pemain", "type 4 Gita", "type 6 2");
		out = host.exec("click Jual");
		// Gita pays 2 of her 5 coins for two boots, leaving 3, so the boots sell at one coin each
		// and the 2-coin helmet price does not apply to them.
		assertTrue(out.contains("[Fajar] chat: [7E] Pembelian berjaya x2. Baki stok: 2")
				&& out.contains("[Gita] chat: [7E] Anda beli x2 minecraft:leather_boots (dibantu staff Fajar)."), out);
		assertEquals(2, HostSupport.count(host, "Gita", "minecraft:leather_boots"));
		assertEquals(3, HostSupport.count(host, "Gita", "idcardm:bs_coin"));
		host.run("close", "click Sejarah Jualan");
		String screen = host.exec("screen");
		// Three history entries match, one of them the JUAL sale by Fajar tagged shop:m&m.
		assertTrue(screen.contains("7E History M&M page 1/1 (matches=3)") && screen.contains("JUAL | Fajar | shop:m&m"), screen);
		// Gita's 33 free slots filled: the boot sold next is dropped at her feet, not lost.
		int dropped = HostSupport.drops(host, "Gita");
		// 2112 sticks are 33 stacks of 64, filling those free slots; the sale still succeeds, her
		// carried boots stay at 2, and the drop count rises by exactly one.
		host.run("Gita give minecraft:stick 2112", "close", "click Jual ke Pemain", "type 4 Gita", "type 6 1");
		assertTrue(host.exec("click Jual").contains("[Gita] chat: [7E] Anda beli x1 minecraft:leather_boots"));
		assertEquals(2, HostSupport.count(host, "Gita", "minecraft:leather_boots"));
		assertEquals(dropped + 1, HostSupport.drops(host, "Gita"));
	}

	/**
	 * The Scan button on the sell screen and the Close button after pricing must both respond:
	 * Scan fills the auto-detect line, and Close returns to the 7E Hub.
	 */
	@Test
	void mmStaffScanInSellAndCloseInPriceReachTheirButtons() {
		Host host = HostSupport.start("");
		host.run("join Rudi", "op Rudi 4", "Rudi /idcardm agency 7e add Rudi", "Rudi /idcardm give Rudi mm_tablet",
				"Rudi place idcardm:sevene_counter 2 64 0", "as Rudi", "Rudi use idcardm:mm_tablet", "click Topup Stok",
				"type 2 leather_leggings", "mouse 312 136", "click Topup Stok", "close", "click Jual ke Pemain");
		String out = host.run("click Scan", "screen");
		assertTrue(out.contains("Auto-detect: ") && !out.contains("Item jualan: "), out);
		host.run("close", "click Set Harga", "click Simpan Bayaran");
		out = host.exec("click Close");
		assertTrue(out.contains("screen opened: \"7E Hub\""), out);
	}

	/**
	 * The counter refuses buyers, a sign with an empty item part is incomplete, M&M takes only
	 * fashion and armour items, a second topup hits the cooldown, and a topup away from the
	 * counter is refused; the admin catalogue string then limits the staff item list.
	 */
	@Test
	void sevenElevenRefusesWrongPlaceItemCooldownAndFollowsTheAdminCatalogue() throws IOException {
		Host host = HostSupport.start("");
		host.run("join Hadi", "join Ika", "op Hadi 4", "Hadi /idcardm agency 7e add Hadi", "Hadi place idcardm:sevene_counter 2 64 0",
				"Hadi place minecraft:oak_sign 0 64 4", "Hadi sign 0 64 4 [7e]|7e|", "as Ika");
		assertTrue(host.exec("Ika useblock 2 64 0").contains("[Ika] chat: [7E] Ini kaunter staff. Guna vending machine untuk pembelian."));
		assertTrue(host.exec("Ika useblock 0 64 4").contains("[Ika] chat: [7E] Sign tidak lengkap."));
		host.run("as Hadi", "Hadi /idcardm give Hadi mm_tablet", "Hadi use idcardm:mm_tablet", "click Topup Stok",
				"type 2 minecraft:paper", "mouse 312 136");
		// Paper is not an accessory, fashion or armour item, so M&M refuses it; Clear empties the
		// choice before the chestplate is picked.
		assertTrue(host.exec("click Topup Stok").contains("[7E] Shop M&M hanya untuk item accessories/fashion/armor."));
		host.run("click Clear", "type 2 leather_chestplate", "mouse 312 136");
		assertTrue(host.exec("click Topup Stok").contains("[7E] Topup berjaya: +1 unit."));
		assertTrue(host.exec("click Topup Stok").contains("[7E] Topup cooldown aktif."));
		// Moving Hadi away from the counter at 2,64,0 turns the next topup into the location
		// refusal rather than the cooldown.
		host.run("Hadi move 20 64 20");
		assertTrue(host.exec("click Topup Stok").contains("[7E] Topup perlu dibuat di kaunter 7E atau semasa pegang tablet 7E."));
		// The admin catalogue screen writes the typed item as seveneCatalogCsv in
		// runtime_config.json.
		host.run("Hadi /idcardm give Hadi admin_tablet", "Hadi use idcardm:admin_tablet", "click 7E Catalog Config",
				"type 1 minecraft:leather_chestplate", "mouse 264 90", "click SAVE");
		assertTrue(Files.readString(Path.of(System.getProperty("host.configDir"), "idcardm", "runtime_config.json"))
				.contains("\"seveneCatalogCsv\": \"minecraft:leather_chestplate\""));
		// With a one-item catalogue the topup list fits on one page, and the admin tablet screen
		// is no longer shown.
		String screen = host.run("Hadi use idcardm:mm_tablet", "click Topup Stok", "screen");
		assertTrue(screen.contains("Page 1/1") && !screen.contains("Admin Tablet"), screen);
		// CLR and then SAVE writes an empty catalogue string.
		host.run("Hadi use idcardm:admin_tablet", "click 7E Catalog Config", "click CLR", "click SAVE");
		assertTrue(Files.readString(Path.of(System.getProperty("host.configDir"), "idcardm", "runtime_config.json"))
				.contains("\"seveneCatalogCsv\": \"\""));
	}

	/**
	 * A bank member deposits a citizen's ATM items, issues her a bank card and withdraws two
	 * diamonds for her; she then opens her own vault at the ATM with that card.
	 */
	@Test
	void bankerStoresAtmValuablesIssuesCardAndCitizenOpensOwnVault() {
		Host host = HostSupport.start("");
		// Hana's slot clicks put her 5 diamonds and 3 emeralds into the ATM, the eight items the
		// deposit reports.
		host.run("join Kamal", "join Irfan", "join Hana", "op Kamal 4", "Kamal /idcardm agency bank add Irfan",
				"Kamal /idcardm give Irfan banker_tablet", "Hana place idcardm:bank_atm 2 64 0", "Hana give minecraft:diamond 5",
				"Hana give minecraft:emerald 3", "Hana useblock 2 64 0", "Hana slot 54", "Hana slot 1", "Hana slot 55", "Hana slot 2",
				"as Hana", "close", "as Irfan", "Irfan use idcardm:banker_tablet", "click Simpan Harta", "type 1 Hana");
		String out = host.exec("click Simpan Dari ATM");
		// The deposit is worth 770, and after two diamonds leave the balance is 570, so each
		// diamond counts 100; 500 for five diamonds leaves 270 for three emeralds, 90 each.
		assertTrue(out.contains("[Irfan] chat: [BANK] Deposit berjaya: Hana | item=8 | nilai=770")
				&& out.contains("[Hana] chat: [BANK] Item ATM anda disimpan ke bank oleh Irfan."), out);
		host.run("close", "click Issue Kad Bank", "type 1 Hana");
		assertTrue(host.exec("click Issue Kad Bank").contains("[Hana] chat: [BANK] Anda menerima Kad Bank"));
		assertEquals(1, HostSupport.count(host, "Hana", "idcardm:bank_card"));
		// Detail Simpanan looks Hana up, "type 3 2" sets the amount, and Keluarkan returns two
		// diamonds to her.
		out = host.run("close", "click Detail Simpanan", "type 1 Hana", "click Semak Detail", "screen", "type 3 2", "click Keluarkan");
		assertTrue(out.contains("[Hana] chat: [BANK] Bank keluarkan item simpanan anda: minecraft:diamond x2"), out);
		assertEquals(2, HostSupport.count(host, "Hana", "minecraft:diamond"));
		host.run("as Hana", "Hana useblock 2 64 0", "Hana slot 54");
		out = host.exec("Hana slot 0");
		// The card is validated and opens the vault of its owner, Hana, showing the 570 balance.
		assertTrue(out.contains("[Hana] actionbar: [BANK ATM] Kad Bank disahkan. Akses vault pemilik kad: Hana.")
				&& out.contains("screen opened: \"Banker Vault\""), out);
		String screen = host.exec("screen");
		assertTrue(screen.contains("Vault Owner: Hana") && screen.contains("Akaun: Hana | Balance: 570"), screen);
		// Withdrawing from her own vault hands one emerald back to Hana.
		assertTrue(host.exec("click Keluarkan").contains("[Hana] chat: [BANK] Keluaran berjaya: minecraft:emerald x1 -> Hana"));
	}

	/**
	 * A tablet without the bank role is refused, an ATM in use blocks another player, a deposit
	 * needs an ATM of the target near the banker, and the ore exchange fails while its currency
	 * backend is inactive.
	 */
	@Test
	void bankRefusesCitizensOtherOwnersAtmsMissingAtmAndExchangeWithoutBsRoleplay() {
		Host host = HostSupport.start("");
		host.run("join Nizam", "join Lia", "join Mat", "op Nizam 4", "Nizam /idcardm give Lia banker_tablet", "as Lia",
				"Lia use idcardm:banker_tablet", "click Detail Simpanan", "type 1 Lia");
		assertTrue(host.exec("click Semak Detail").contains("[Lia] chat: [BANK] Access denied: role bank diperlukan."));
		// Lia opens her ATM and puts an item in before closing, so Mat is told the ATM is still in
		// use by Lia.
		host.run("close", "close", "Lia place idcardm:bank_atm 2 64 0", "Lia useblock 2 64 0", "Lia slot 54", "Lia slot 3", "close");
		assertTrue(host.exec("Mat useblock 2 64 0").contains("[Mat] actionbar: [BANK ATM] ATM ini sedang digunakan oleh Lia."));
		// Mat owns no ATM near Nizam, so the deposit reports that on screen.
		host.run("as Nizam", "Nizam /idcardm give Nizam banker_tablet", "Nizam use idcardm:banker_tablet", "click Simpan Harta",
				"type 1 Mat", "click Simpan Dari ATM");
		String screen = host.exec("screen");
		assertTrue(screen.contains("Tiada ATM milik target berhampiran banker."), screen);
		host.run("close", "click Tukar Ore", "type 1 Mat");
		assertTrue(host.exec("click Tukar Ore").contains("[Nizam] chat: [BANK] Tukar currency gagal: BSRoleplay tidak aktif pada server."));
	}

	/** The vault starts empty on a file it cannot read; the first deposit saves, and the file's accounts must outlive it. */
	@Test
	void unreadableVaultFileOutlivesTheFirstDeposit() throws IOException {
		// Zara deposits one diamond; the deposit saves the vault, and the check below needs the
		// truncated text to be kept in some file rather than overwritten.
		Host host = HostSupport.start("");
		host.run("join Yusuf", "join Zara", "op Yusuf 4", "Yusuf /idcardm agency bank add Yusuf", "Yusuf /idcardm give Yusuf banker_tablet",
				"Zara place idcardm:bank_atm 3 64 1", "Zara give minecraft:diamond 1", "Zara useblock 3 64 1", "Zara slot 54", "Zara slot 1",
				"as Zara", "close", "as Yusuf", "Yusuf use idcardm:banker_tablet", "click Simpan Harta", "type 1 Zara");
		String out = host.exec("click Simpan Dari ATM");
		assertTrue(out.contains("[Yusuf] chat: [BANK] Deposit berjaya: Zara"), out);
		// Every file in the config folder is read and compared, so the kept text may sit under any
		// name; a file that cannot be read counts as no match.
		try (var files = Files.list(Path.of(System.getProperty("host.configDir"), "idcardm"))) {
			assertTrue(files.anyMatch(f -> {
				try {
					return Files.readString(f).equals(BROKEN_VAULT);
				} catch (IOException e) {
					return false;
				}
			}));
		}
	}

	/**
	 * Bills Joko from the seeded closed cycle on a tick, and checks admin-only processing, payment
	 * in coins, the status and audit views, a reminder on rejoin, and that a sign purchase counts
	 * as income.
	 */
	@Test
	void weeklyTaxBillsOnTickIsPaidAuditedAndRemindedOnJoin() {
		Host host = HostSupport.start("");
		host.run("join Wati", "join Joko", "op Wati 4", "Wati /idcardm agency jpj add Joko");
		String out = host.exec("tick 600");
		// Within 600 ticks the closed cycle is billed: 500c shown as 5 amethyst, so one amethyst
		// is 100c, with the due date three days from today.
		assertTrue(out.contains("[Joko] chat: [TAX] Tunggakan baru: 5 amethyst (500c) | Due: " + LocalDate.now().plusDays(3)), out);
		// Joko lacks admin, so process_now ends with result 0 and prints no tax line.
		out = host.exec("Joko /idcardm tax admin process_now");
		assertTrue(out.contains("result 0") && !out.contains("[TAX]"), out);
		assertTrue(host.exec("Wati /idcardm tax admin process_now").contains("[Wati] chat: [TAX] Processing tax 3-hari dijalankan."));
		assertTrue(host.exec("Joko /idcardm tax pay").contains("[Joko] chat: [TAX] Duit syiling tidak mencukupi untuk bayar cukai."));
		host.run("Joko give idcardm:bs_coin 64", "Joko give idcardm:bs_coin 64");
		// 128 coins go in and paying 100 leaves 28, so one coin is 1c, and the debt falls from
		// 500c to 400c.
		out = host.exec("Joko /idcardm tax pay 100");
		assertTrue(out.contains("[Joko] chat: [TAX] Bayaran diterima: 1 amethyst (100c) | Baki: 4 amethyst (400c)"), out);
		assertEquals(28, HostSupport.count(host, "Joko", "idcardm:bs_coin"));
		assertTrue(host.exec("Joko /idcardm tax status").contains("[Joko] chat: [TAX] Tunggakan: 4 amethyst (400c)"));
		// Joko's own LHDN audit shows only his 400c debt, while Wati's lists the JPJ total of one
		// staff and Joko's 180 seeded minutes as 3j 0m.
		String screen = host.run("Wati /idcardm give Joko lhdn_tablet", "as Joko", "Joko use idcardm:lhdn_tablet", "click Audit Tunggakan", "screen");
		assertTrue(screen.contains("\"Tunggakan: 4 amethyst (400c)\"") && screen.contains("\"Semakan tax berjaya.\""), screen);
		screen = host.run("as Wati", "Wati /idcardm give Wati lhdn_tablet", "Wati use idcardm:lhdn_tablet", "click Audit Tunggakan", "screen");
		assertTrue(screen.contains("\"[JPJ] 1 staff | tunggakan 4 amethyst (400c)\"")
				&& screen.contains("\"- Joko | shift 3j 0m | 4 amethyst (400c) | due " + LocalDate.now().plusDays(3) + "\""), screen);
		host.exec("leave Joko");
		// Leaving and joining again brings the outstanding debt reminder.
		assertTrue(host.exec("join Joko").contains("[Joko] chat: [TAX] Anda ada tunggakan: 4 amethyst (400c)"));
		host.run("Wati /idcardm agency 7e add Wati", "Wati place idcardm:sevene_counter 2 64 0", "Wati useblock 2 64 0", "click Topup Stok",
				"type 2 minecraft:emerald", "mouse 312 136", "click Topup Stok", "Wati place minecraft:oak_sign 0 64 4",
				"Wati sign 0 64 4 [7E]|7e|minecraft:emerald", "Wati useblock 0 64 4"); // an emerald bought counts as income
		// The current cycle shows 1 copper (1c) of income.
		assertTrue(host.exec("Wati /idcardm tax status").contains("[Wati] chat: [TAX] Income kitaran 3 hari semasa: 1 copper (1c)"));
	}

	/**
	 * Coins and a diamond are accepted, paper is refused, a plain use reads the total, and a
	 * sneaking member collects the total as coins.
	 */
	@Test
	void masjidBoxTakesCoinsKeepsTheTotalAndCollectorEmptiesIt() {
		Host host = HostSupport.start("");
		host.run("join Lina", "join Kiki", "op Lina 4", "Lina /idcardm agency masjid add Lina", "Lina place idcardm:tabung_masjid 2 64 0",
				"Kiki give idcardm:bs_coin 2", "Kiki give minecraft:diamond 1", "Kiki give minecraft:paper 1", "Kiki hotbar 1",
				"Kiki useblock 2 64 0", "Kiki useblock 2 64 0", "Kiki hotbar 2");
		// Two uses with coins in hotbar slot 1 give a total of 2, then the diamond in slot 2 adds
		// 5, making 7.
		assertTrue(host.exec("Kiki useblock 2 64 0").contains("[Kiki] actionbar: [TABUNG] Terima kasih! Derma +5 | Jumlah: 7"));
		host.run("Kiki hotbar 3");
		// Paper is refused with the list of accepted items, and it stays in Kiki's inventory.
		assertTrue(host.exec("Kiki useblock 2 64 0").contains("[Kiki] actionbar: [TABUNG] Derma diterima: BSRoleplay coin/stack, BS Coin"));
		assertEquals(1, HostSupport.count(host, "Kiki", "minecraft:paper"));
		host.run("Kiki hotbar 9");
		assertTrue(host.exec("Kiki useblock 2 64 0").contains("[Kiki] actionbar: [TABUNG] Jumlah derma semasa: 7 nilai."));
		// Sneaking while using the box pays its 7 into Lina's inventory as 7 coins; the next use
		// finds it empty.
		host.run("Lina sneak on");
		assertTrue(host.exec("Lina useblock 2 64 0").contains("[Lina] actionbar: [TABUNG] Kutipan berjaya: 7 nilai derma."));
		assertEquals(7, HostSupport.count(host, "Lina", "idcardm:bs_coin"));
		assertTrue(host.exec("Lina useblock 2 64 0").contains("[Lina] actionbar: [TABUNG] Tabung kosong."));
	}

	/**
	 * Only league role holders create gym leader cards and unknown targets are refused; a valid
	 * create gives Nora the card, and Check and Load read the stored fields back.
	 */
	@Test
	void pokemonLeagueCreatesAndChecksGymLeaderCard() throws IOException {
		Host host = HostSupport.start("");
		host.run("join Mira", "join Nora", "op Mira 4", "Mira /idcardm agency pokemon add Mira", "Mira /idcardm give Mira idm_tablet",
				"Mira /idcardm give Nora idm_tablet", "as Nora", "Nora use idcardm:idm_tablet", "click Pokemon", "type 1 Nora");
		assertTrue(host.exec("click Create").contains("[Nora] chat: Access denied: Pokemon League role required."));
		host.run("as Mira", "Mira use idcardm:idm_tablet", "click Pokemon", "type 1 Zed");
		assertTrue(host.exec("click Create").contains("[Mira] chat: Player not found: Zed"));
		host.run("type 1 Nora", "type 2 Water", "type 3 Cascade Badge");
		assertTrue(host.exec("click Create").contains("[Mira] chat: Gym Leader card created for Nora."));
		assertEquals(1, HostSupport.count(host, "Nora", "idcardm:gym_leader_card"));
		host.exec("click Create"); // a second run appends its line to the history
		// History lines are stored as "date | Created/updated by Mira" joined by a newline, so two
		// runs appear as one line followed directly by the next.
		assertTrue(HostSupport.store("idcardm", "cards.json").contains("Created/updated by Mira\\n" + LocalDate.now() + " | Created/updated by Mira"));
		String out = host.exec("click Check");
		// Check opens the id screen and also reports city Kanto, though only type and badge were
		// typed.
		assertTrue(out.contains("[Mira] <- idcardm:open_id") && out.contains("[Mira] chat: League Check: type=Water, badge=Cascade Badge, city=Kanto"), out);
		String screen = host.run("click Load", "screen");
		assertTrue(screen.contains("#1 type=Water, badge=Cascade Badge, city=Kanto, rank=Official") && screen.contains("Created/updated by Mira"), screen);
	}

	@Test
	void pokemonLeagueShowsEachReplyAndLaterLocalMessages() {
		Host host = HostSupport.start("");
		host.run("join Gita", "op Gita 4", "Gita /idcardm agency pokemon add Gita", "Gita /idcardm give Gita idm_tablet", "as Gita",
				"Gita use idcardm:idm_tablet", "click Pokemon", "type 1 Zed", "click Load", "screen");
		// Load runs twice for Zed, and the second screen still shows the not-found reply, so each
		// action shows its own reply.
		String screen = host.run("click Load", "screen");
		assertTrue(screen.contains("\"Player not found: Zed\""), screen);
		// Clearing field 1 makes Create report that a target is required.
		screen = host.run("type 1", "click Create", "screen");
		assertTrue(screen.contains("\"Target player is required.\""), screen);
	}

	/**
	 * Registration needs the Perumahan role; with it the card's location comes from a held marker,
	 * a nearby lot sign, or a fallback text when neither is found.
	 */
	@Test
	void realEstateRegistersHouseCardsFromMarkerAndSignAndListsTheLog() {
		Host host = HostSupport.start("");
		host.run("join Omar", "join Putri", "op Omar 2", "Omar /idcardm give Putri real_estate_tablet", "as Putri",
				"Putri use idcardm:real_estate_tablet", "click Daftar House Card", "type 1 Putri", "type 2 LOT-1");
		// Putri holds only the tablet and has no agency role, so her registration is refused.
		assertTrue(host.exec("click Daftar House Card").contains("[Putri] chat: Access denied: Perumahan role required."));
		host.run("Omar /idcardm agency real_estate add Omar", "Omar /idcardm give Omar real_estate_tablet", "Omar /idcardm give Omar rea_location_marker",
				"Omar move 10.5 64 10.5", "Omar use idcardm:rea_location_marker", "as Omar", "Omar use idcardm:real_estate_tablet",
				"click Daftar House Card", "type 1 Putri");
		String out = host.run("click Daftar House Card", "screen");
		// An empty lot number is refused on screen, and no register packet is sent.
		assertTrue(out.contains("Target dan lot number wajib diisi.") && !out.contains("-> idcardm:real_estate_register_house_card"), out);
		host.run("type 2 LOT-3"); // no marker held, no sign near: the fallback
		out = host.exec("click Daftar House Card");
		assertTrue(out.contains("[Putri] chat: [RE] House card didaftarkan. Lot: LOT-3 | Lokasi: LOT LOT-3 (lokasi belum dikesan)")
				&& out.contains("[Putri] advancement: idcardm:homeowner"), out);
		host.run("type 2 LOT-12A", "Omar hotbar 2");
		// With hotbar 2 selected Omar holds the marker he used at 10.5,64,10.5, so the card takes
		// the marker location.
		out = host.exec("click Daftar House Card");
		assertTrue(out.contains("[Putri] chat: [RE] House card didaftarkan. Lot: LOT-12A | Lokasi: LOT MARKER"), out);
		// The sign's lines are lot, owner and area; the sign stands at 12,64,12 near Omar and its
		// lot matches LOT-7B, so Seksyen 9 becomes the location.
		host.run("Omar hotbar 1", "Omar place minecraft:oak_sign 12 64 12", "Omar sign 12 64 12 LOT-7B|Putri|Seksyen 9", "type 2 LOT-7B");
		assertTrue(host.exec("click Daftar House Card").contains("[Putri] chat: [RE] House card didaftarkan. Lot: LOT-7B | Lokasi: Seksyen 9"));
		assertTrue(HostSupport.count(host, "Putri", "idcardm:house_card") > 0);
		String screen = host.run("close", "click Semak Rekod", "type 1 Putri", "click Query House", "screen");
		// The house query for Putri lists the LOT-7B record with its area from the sign.
		assertTrue(screen.contains("owner=Putri | lot=LOT-7B | area=Seksyen 9"), screen);
	}

	/**
	 * Fills a trash can, refuses the tablet to a non-member, makes a full bin glow for an on-shift
	 * member, then collects its contents into MPRK storage and clears that storage.
	 */
	@Test
	void mprkTrashIsCollectedHighlightedAndManagedFromTheTablet() {
		Host host = HostSupport.start("");
		host.run("join Rani", "join Qila", "op Rani 2", "Rani /idcardm agency mprk add Rani", "Rani place idcardm:trash_can 2 64 0",
				"Rani /idcardm give Rani mprk_tablet", "Rani /idcardm give Qila mprk_tablet", "Qila hotbar 2");
		// 27 loads of 64 paper make 1728 items, one full stack per slot, so the book that follows
		// finds the bin full.
		for (int i = 0; i < 27; i++) host.run("Qila give minecraft:paper 64", "Qila useblock 2 64 0");
		assertTrue(host.run("Qila give minecraft:book 1", "Qila useblock 2 64 0").contains("[Qila] actionbar: [TRASH] Tong penuh. 27/27 slot | item=1728"));
		host.run("as Qila", "Qila use idcardm:mprk_tablet");
		assertTrue(host.exec("click Status Inventori").contains("[Qila] actionbar: [MPRK] Akses ditolak."));
		host.run("as Rani", "Rani use idcardm:mprk_tablet", "click Dashboard Duty MPRK");
		assertTrue(host.exec("click Check In").contains("[Rani] actionbar: [MPRK] Tong penuh akan glow semasa on shift. Jumlah semasa: 1"));
		// While Rani is on shift a tick emits particles at the full bin's centre, 2.5 and 0.5 on x
		// and z.
		assertTrue(host.exec("tick 20").contains("[Rani] particles field_28479 x10 at 2.50 64.85 0.50"));
		host.run("close", "Rani sneak on", "Rani hotbar 9");
		// A sneaking use with hotbar 9 moves all 1728 items into the MPRK storage, after which the
		// bin emits no particles.
		assertTrue(host.exec("Rani useblock 2 64 0").contains("[Rani] actionbar: [TRASH] Kutipan masuk inventori khas MPRK. Item: 1728"));
		assertFalse(host.exec("tick 20").contains("particles"));
		host.run("click Buka Storan Khas");
		String out = host.run("click Buka Storan Khas", "Rani menu");
		// The storage menu shows slot 26, the 27th stack, holding 64 items.
		assertTrue(out.contains("[Rani] menu opened: MPRK Storan Sampah") && out.contains("slot 26: 64 x"), out);
		assertTrue(host.run("click Refresh Status", "screen").contains("Inventori khas MPRK: item=1728 | jenis=1 | Tong penuh: 0"));
		String screen = host.run("click Clear Inventori", "screen");
		// Clear reports the 1728 items removed, and the status then shows item=0 and jenis=0.
		assertTrue(screen.contains("Inventori khas dibersihkan: 1728 item.") && screen.contains("item=0 | jenis=0"), screen);
	}

	/** A bin whose 27 slots each hold one unstackable tool takes nothing more, so it counts as full. */
	@Test
	void trashBinOfUnstackableToolsCountsAsFull() {
		// Umar is never added to the mprk agency, yet his status view and his collection both
		// succeed here.
		Host host = HostSupport.start("");
		host.run("join Umar", "join Vina", "op Umar 2", "Umar place idcardm:trash_can 5 64 0", "Umar /idcardm give Umar mprk_tablet");
		// 27 swords take every slot while holding only 27 items, so the 28th is refused with the
		// full message.
		for (int i = 0; i < 27; i++) host.run("Vina give minecraft:iron_sword 1", "Vina useblock 5 64 0");
		assertTrue(host.run("Vina give minecraft:iron_sword 1", "Vina useblock 5 64 0").contains("[Vina] actionbar: [TRASH] Tong penuh. 27/27 slot | item=27"));
		String screen = host.run("as Umar", "Umar use idcardm:mprk_tablet", "click Status Inventori Khas", "screen");
		// The status counts this bin as one full bin.
		assertTrue(screen.contains("Tong penuh: 1"), screen);
		host.run("close", "Umar sneak on", "Umar hotbar 9");
		assertTrue(host.exec("Umar useblock 5 64 0").contains("[Umar] actionbar: [TRASH] Kutipan masuk inventori khas MPRK. Item: 27"));
	}
}
