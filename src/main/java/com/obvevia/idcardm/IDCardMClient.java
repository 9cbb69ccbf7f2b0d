/*
 * Registers the mod's client-side wiring: one global receiver per server-to-client payload type,
 * plus tick, HUD-render, screen-render and disconnect hooks for the alert overlays. Every receiver
 * hands its work to context.client().execute, so payloads are applied to client state classes,
 * overlays or new screens on the client thread rather than the networking thread. State classes
 * such as SevenECatalogClientState only store what arrives. The overlays are driven in three
 * steps: a show call from a payload, a tick each client tick, and a render on the HUD and after
 * each open screen draws.
 */
package com.obvevia.idcardm;

import com.obvevia.idcardm.client.AdminOperatorCardScreen;
import com.obvevia.idcardm.client.AdminRuntimeConfigClientState;
import com.obvevia.idcardm.client.AdminServerConfigScreen;
import com.obvevia.idcardm.client.AdminSevenECatalogConfigScreen;
import com.obvevia.idcardm.client.AdminTabletHubScreen;
import com.obvevia.idcardm.client.AgencyDatabaseMenuScreen;
import com.obvevia.idcardm.client.AgencyServiceQueryClientState;
import com.obvevia.idcardm.client.BankVaultClientState;
import com.obvevia.idcardm.client.BankerHubScreen;
import com.obvevia.idcardm.client.BankerVaultScreen;
import com.obvevia.idcardm.client.BengkelHubScreen;
import com.obvevia.idcardm.client.BombaHubScreen;
import com.obvevia.idcardm.client.BountyAlertOverlay;
import com.obvevia.idcardm.client.BroadcastOverlay;
import com.obvevia.idcardm.client.CivicUtilityTabletScreen;
import com.obvevia.idcardm.client.DailyDutyClientState;
import com.obvevia.idcardm.client.DatabaseRecordPageClientState;
import com.obvevia.idcardm.client.DeliveryHubScreen;
import com.obvevia.idcardm.client.ElectionBillboardBlockEntityRenderer;
import com.obvevia.idcardm.client.ElectionClientState;
import com.obvevia.idcardm.client.ElectionHubScreen;
import com.obvevia.idcardm.client.ElectionVoteScreen;
import com.obvevia.idcardm.client.HrManagementScreen;
import com.obvevia.idcardm.client.HrStaffClientState;
import com.obvevia.idcardm.client.IdCardOverlay;
import com.obvevia.idcardm.client.JpjDatabaseScreen;
import com.obvevia.idcardm.client.JpjHubScreen;
import com.obvevia.idcardm.client.JpnAdminScreen;
import com.obvevia.idcardm.client.JpnHubScreen;
import com.obvevia.idcardm.client.LhdnHubScreen;
import com.obvevia.idcardm.client.MahkamahHubScreen;
import com.obvevia.idcardm.client.MarriageHubScreen;
import com.obvevia.idcardm.client.MarriageStatsClientState;
import com.obvevia.idcardm.client.MasjidHubScreen;
import com.obvevia.idcardm.client.MedicHubScreen;
import com.obvevia.idcardm.client.MprkTrashClientState;
import com.obvevia.idcardm.client.NowPlayingOverlay;
import com.obvevia.idcardm.client.OnboardingProfileScreen;
import com.obvevia.idcardm.client.PenjaraHubScreen;
import com.obvevia.idcardm.client.PolisCounterReportScreen;
import com.obvevia.idcardm.client.PolisHubScreen;
import com.obvevia.idcardm.client.PolisReportsClientState;
import com.obvevia.idcardm.client.PunchCardAdminScreen;
import com.obvevia.idcardm.client.RadioBlockEditorScreen;
import com.obvevia.idcardm.client.RadioMonitorClientState;
import com.obvevia.idcardm.client.RadioStreamClient;
import com.obvevia.idcardm.client.RadioUrlEditorScreen;
import com.obvevia.idcardm.client.RankMilestoneOverlay;
import com.obvevia.idcardm.client.RealEstateHubScreen;
import com.obvevia.idcardm.client.RkstarNewsScreen;
import com.obvevia.idcardm.client.SevenECatalogClientState;
import com.obvevia.idcardm.client.SevenECounterScreen;
import com.obvevia.idcardm.client.SevenEShopHubScreen;
import com.obvevia.idcardm.client.ShiftBoardClientState;
import com.obvevia.idcardm.client.SiapHubScreen;
import com.obvevia.idcardm.client.SispaCounterReportScreen;
import com.obvevia.idcardm.client.SispaReportsClientState;
import com.obvevia.idcardm.client.SispaReportsScreen;
import com.obvevia.idcardm.client.StruggleQuicktimeOverlay;
import com.obvevia.idcardm.client.TabletInboxClientState;
import com.obvevia.idcardm.client.TaxStatusClientState;
import com.obvevia.idcardm.client.TeleportTerminalAdminScreen;
import com.obvevia.idcardm.client.WantedAlertOverlay;
import com.obvevia.idcardm.client.WantedLegalClientState;
import com.obvevia.idcardm.client.WelcomePopupOverlay;
import com.obvevia.idcardm.net.AdminRuntimeConfigS2CPayload;
import com.obvevia.idcardm.net.AgencyServiceQueryS2CPayload;
import com.obvevia.idcardm.net.BankVaultSummaryS2CPayload;
import com.obvevia.idcardm.net.BountyNoticeS2CPayload;
import com.obvevia.idcardm.net.BroadcastMessageS2CPayload;
import com.obvevia.idcardm.net.DailyDutyStatusS2CPayload;
import com.obvevia.idcardm.net.DatabaseRecordPageS2CPayload;
import com.obvevia.idcardm.net.ElectionSnapshotS2CPayload;
import com.obvevia.idcardm.net.HrStaffListS2CPayload;
import com.obvevia.idcardm.net.InboxNotificationS2CPayload;
import com.obvevia.idcardm.net.MarriageStatsS2CPayload;
import com.obvevia.idcardm.net.MprkTrashStatusS2CPayload;
import com.obvevia.idcardm.net.OpenDatabaseUiS2CPayload;
import com.obvevia.idcardm.net.OpenIdS2CPayload;
import com.obvevia.idcardm.net.OpenOnboardingS2CPayload;
import com.obvevia.idcardm.net.OpenRadioBlockEditorS2CPayload;
import com.obvevia.idcardm.net.OpenRadioUrlEditorS2CPayload;
import com.obvevia.idcardm.net.OpenTeleportTerminalAdminS2CPayload;
import com.obvevia.idcardm.net.PlayerProfileS2CPayload;
import com.obvevia.idcardm.net.PolisReportsS2CPayload;
import com.obvevia.idcardm.net.RadioMonitorSnapshotS2CPayload;
import com.obvevia.idcardm.net.RadioStreamControlS2CPayload;
import com.obvevia.idcardm.net.SevenECatalogS2CPayload;
import com.obvevia.idcardm.net.ShiftBoardStatusS2CPayload;
import com.obvevia.idcardm.net.SispaReportsS2CPayload;
import com.obvevia.idcardm.net.StruggleQuicktimeS2CPayload;
import com.obvevia.idcardm.net.TaxStatusS2CPayload;
import com.obvevia.idcardm.net.WantedLegalStatusS2CPayload;
import com.obvevia.idcardm.net.WantedNoticeS2CPayload;
import com.obvevia.idcardm.net.WelcomePopupS2CPayload;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.class_310;
import net.minecraft.class_5616;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Marked client-only so that this class and its imports of client screens and rendering hooks are
 * not loaded on a dedicated server.
 */
@Environment(EnvType.CLIENT)
public class IDCardMClient implements ClientModInitializer {
	private static final Logger LOGGER = LoggerFactory.getLogger("IDCardM/Client");
	/**
	 * Static and never reset, so the radio failure below is logged at most once while this class
	 * stays loaded, however many control payloads fail; it is only touched inside client.execute
	 * tasks.
	 */
	private static boolean radioDependencyWarned = false;
	/**
	 * Registration order matters only within each event: later overlays in the tick and render
	 * lists run after, and therefore draw over, earlier ones.
	 */
	@Override
	public void onInitializeClient() {
		// Binds ElectionBillboardBlockEntityRenderer as the renderer for the election billboard
		// block entity type defined in IDCardM.
		class_5616.method_32144(IDCardM.ELECTION_BILLBOARD_BLOCK_ENTITY, ElectionBillboardBlockEntityRenderer::new);
		// Each receiver below does no work on the networking thread; it schedules a task on the
		// client, so static client-state classes and screens are only mutated from that one
		// thread.
		ClientPlayNetworking.registerGlobalReceiver(OpenIdS2CPayload.ID, (payload, context) -> context.client().execute(() -> openCardOverlay(payload)));
		ClientPlayNetworking.registerGlobalReceiver(OpenDatabaseUiS2CPayload.ID, (payload, context) -> context.client().execute(() -> openDatabaseScreen(payload)));
		ClientPlayNetworking.registerGlobalReceiver(OpenOnboardingS2CPayload.ID, (payload, context) -> context.client().execute(() -> openOnboarding(payload)));
		// Profile replies go straight to JpnAdminScreen rather than to a separate state class, so
		// that screen's static handler must cope with a reply that arrives when it is not open.
		ClientPlayNetworking.registerGlobalReceiver(PlayerProfileS2CPayload.ID, (payload, context) -> context.client().execute(() -> JpnAdminScreen.handleProfileResponse(payload)));
		ClientPlayNetworking.registerGlobalReceiver(SevenECatalogS2CPayload.ID, (payload, context) -> context.client().execute(() -> SevenECatalogClientState.apply(payload)));
		ClientPlayNetworking.registerGlobalReceiver(PolisReportsS2CPayload.ID, (payload, context) -> context.client().execute(() -> PolisReportsClientState.apply(payload)));
		ClientPlayNetworking.registerGlobalReceiver(WantedLegalStatusS2CPayload.ID, (payload, context) -> context.client().execute(() -> WantedLegalClientState.apply(payload)));
		ClientPlayNetworking.registerGlobalReceiver(SispaReportsS2CPayload.ID, (payload, context) -> context.client().execute(() -> SispaReportsClientState.apply(payload)));
		// Only username and rpName are passed on; any other payload fields are not used here.
		ClientPlayNetworking.registerGlobalReceiver(WelcomePopupS2CPayload.ID, (payload, context) -> context.client().execute(() -> WelcomePopupOverlay.show(payload.username(), payload.rpName())));
		ClientPlayNetworking.registerGlobalReceiver(WantedNoticeS2CPayload.ID, (payload, context) -> context.client().execute(() -> WantedAlertOverlay.show(payload)));
		ClientPlayNetworking.registerGlobalReceiver(AdminRuntimeConfigS2CPayload.ID, (payload, context) -> context.client().execute(() -> AdminRuntimeConfigClientState.apply(payload)));
		ClientPlayNetworking.registerGlobalReceiver(HrStaffListS2CPayload.ID, (payload, context) -> context.client().execute(() -> HrStaffClientState.apply(payload)));
		ClientPlayNetworking.registerGlobalReceiver(AgencyServiceQueryS2CPayload.ID, (payload, context) -> context.client().execute(() -> AgencyServiceQueryClientState.apply(payload)));
		ClientPlayNetworking.registerGlobalReceiver(DatabaseRecordPageS2CPayload.ID, (payload, context) -> context.client().execute(() -> DatabaseRecordPageClientState.apply(payload)));
		ClientPlayNetworking.registerGlobalReceiver(DailyDutyStatusS2CPayload.ID, (payload, context) -> context.client().execute(() -> DailyDutyClientState.apply(payload)));
		// Inbox notifications are pushed (appended) rather than applied, unlike the snapshot-style
		// state payloads around it.
		ClientPlayNetworking.registerGlobalReceiver(InboxNotificationS2CPayload.ID, (payload, context) -> context.client().execute(() -> TabletInboxClientState.push(payload)));
		ClientPlayNetworking.registerGlobalReceiver(BroadcastMessageS2CPayload.ID, (payload, context) -> context.client().execute(() -> BroadcastOverlay.show(payload)));
		ClientPlayNetworking.registerGlobalReceiver(BountyNoticeS2CPayload.ID, (payload, context) -> context.client().execute(() -> BountyAlertOverlay.show(payload)));
		ClientPlayNetworking.registerGlobalReceiver(StruggleQuicktimeS2CPayload.ID, (payload, context) -> context.client().execute(() -> StruggleQuicktimeOverlay.show(payload)));
		ClientPlayNetworking.registerGlobalReceiver(ShiftBoardStatusS2CPayload.ID, (payload, context) -> context.client().execute(() -> ShiftBoardClientState.apply(payload)));
		ClientPlayNetworking.registerGlobalReceiver(TaxStatusS2CPayload.ID, (payload, context) -> context.client().execute(() -> TaxStatusClientState.apply(payload)));
		ClientPlayNetworking.registerGlobalReceiver(MprkTrashStatusS2CPayload.ID, (payload, context) -> context.client().execute(() -> MprkTrashClientState.apply(payload)));
		ClientPlayNetworking.registerGlobalReceiver(BankVaultSummaryS2CPayload.ID, (payload, context) -> context.client().execute(() -> BankVaultClientState.apply(payload)));
		ClientPlayNetworking.registerGlobalReceiver(MarriageStatsS2CPayload.ID, (payload, context) -> context.client().execute(() -> MarriageStatsClientState.apply(payload)));
		ClientPlayNetworking.registerGlobalReceiver(ElectionSnapshotS2CPayload.ID, (payload, context) -> context.client().execute(() -> ElectionClientState.apply(payload)));
		ClientPlayNetworking.registerGlobalReceiver(OpenTeleportTerminalAdminS2CPayload.ID, (payload, context) -> context.client().execute(() -> openTeleportTerminalAdmin(payload)));
		ClientPlayNetworking.registerGlobalReceiver(OpenRadioUrlEditorS2CPayload.ID, (payload, context) -> context.client().execute(() -> openRadioUrlEditor(payload)));
		ClientPlayNetworking.registerGlobalReceiver(OpenRadioBlockEditorS2CPayload.ID, (payload, context) -> context.client().execute(() -> openRadioBlockEditor(payload)));
		// Two steps in one task: the stream is controlled first, then the now-playing display is
		// updated with the same action, url and volume.
		ClientPlayNetworking.registerGlobalReceiver(RadioStreamControlS2CPayload.ID, (payload, context) -> context.client().execute(() -> {
			handleRadioControlSafely(payload);
			// Runs even when the stream call failed, because handleRadioControlSafely swallows
			// every Throwable; the overlay can therefore show a track that is not audible.
			NowPlayingOverlay.onRadioControl(payload.action(), payload.url(), payload.volumePercent());
		}));
		ClientPlayNetworking.registerGlobalReceiver(RadioMonitorSnapshotS2CPayload.ID, (payload, context) -> context.client().execute(() -> RadioMonitorClientState.apply(payload)));
		// Advances every overlay once per client tick after the client has ticked;
		// StruggleQuicktimeOverlay alone receives the client, the rest work from their own static
		// state.
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			IdCardOverlay.tick();
			WantedAlertOverlay.tick();
			WelcomePopupOverlay.tick();
			BroadcastOverlay.tick();
			BountyAlertOverlay.tick();
			StruggleQuicktimeOverlay.tick(client);
			RankMilestoneOverlay.tick();
			NowPlayingOverlay.tick();
		});
		// HUD draw list; the order here is the stacking order, so NowPlayingOverlay draws last and
		// on top.
		HudRenderCallback.EVENT.register((guiGraphics, tickCounter) -> {
			IdCardOverlay.render(guiGraphics);
			WantedAlertOverlay.render(guiGraphics);
			WelcomePopupOverlay.render(guiGraphics);
			BroadcastOverlay.render(guiGraphics);
			BountyAlertOverlay.render(guiGraphics);
			StruggleQuicktimeOverlay.render(guiGraphics);
			RankMilestoneOverlay.render(guiGraphics);
			NowPlayingOverlay.render(guiGraphics);
		});
		// Overlays stay visible on top of any open screen as well
		ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
			// A fresh after-render listener is attached to each screen as it initialises, so
			// overlays are drawn above that screen too. IdCardOverlay is not in this list, so the
			// ID card shows only on the HUD and is hidden while a screen is open.
			ScreenEvents.afterRender(screen).register((s, guiGraphics, mouseX, mouseY, tickDelta) -> {
				WantedAlertOverlay.render(guiGraphics);
				WelcomePopupOverlay.render(guiGraphics);
				BroadcastOverlay.render(guiGraphics);
				BountyAlertOverlay.render(guiGraphics);
				StruggleQuicktimeOverlay.render(guiGraphics);
				RankMilestoneOverlay.render(guiGraphics);
				NowPlayingOverlay.render(guiGraphics);
			});
		});
		// On disconnect only the wanted and bounty alerts are cleared; the other overlays and the
		// client state classes keep their values until overwritten or expired by their own tick.
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> client.execute(() -> {
			WantedAlertOverlay.clear();
			BountyAlertOverlay.clear();
		}));
	}

	/**
	 * Thin wrapper so the receiver lambda reads like the other open handlers; showing is left
	 * entirely to IdCardOverlay.
	 */
	private static void openCardOverlay(OpenIdS2CPayload payload) {
		IdCardOverlay.show(payload);
	}

	/**
	 * Maps the payload's uiType string to one screen and opens it by passing it to method_1507,
	 * each built with field_1755 as its first argument. Several aliases share one screen, and any
	 * unrecognised value opens the general AgencyDatabaseMenuScreen.
	 */
	private static void openDatabaseScreen(OpenDatabaseUiS2CPayload payload) {
		class_310 client = class_310.method_1551();
		// A null payload becomes "menu", which matches no case and so lands on the default branch;
		// this is also why the branches that read payload fields below cannot see a null payload.
		String uiType = payload == null ? "menu" : payload.uiType();
		switch (uiType) {
			case "jpj" -> client.method_1507(new JpjHubScreen(client.field_1755));
			// Both counter aliases open the JPJ database screen with the boolean flag set to true,
			// unlike the plain "jpj" case, which opens the hub.
			case "jpj_counter", "jpj_counter_check" -> client.method_1507(new JpjDatabaseScreen(client.field_1755, true));
			case "jpn" -> client.method_1507(new JpnHubScreen(client.field_1755));
			case "lhdn", "tax" -> client.method_1507(new LhdnHubScreen(client.field_1755));
			case "sispa", "siap" -> client.method_1507(new SiapHubScreen(client.field_1755));
			case "marriage" -> client.method_1507(new MarriageHubScreen(client.field_1755));
			case "masjid" -> client.method_1507(new MasjidHubScreen(client.field_1755));
			case "polis" -> client.method_1507(new PolisHubScreen(client.field_1755));
			case "admin" -> client.method_1507(new AdminTabletHubScreen(client.field_1755));
			case "admin_tools" -> client.method_1507(new AdminOperatorCardScreen(client.field_1755));
			case "admin_cfg" -> client.method_1507(new AdminServerConfigScreen(client.field_1755));
			case "admin_7e_catalog" -> client.method_1507(new AdminSevenECatalogConfigScreen(client.field_1755));
			// The shop hub is shared; the second argument selects the store, so "7e" and the two
			// m&m aliases open the same screen class with different store keys.
			case "7e" -> client.method_1507(new SevenEShopHubScreen(client.field_1755, "7e"));
			case "mm", "m&m" -> client.method_1507(new SevenEShopHubScreen(client.field_1755, "m&m"));
			case "hr" -> client.method_1507(new HrManagementScreen(client.field_1755));
			case "medic", "medic_counter" -> client.method_1507(new MedicHubScreen(client.field_1755));
			case "real_estate", "re" -> client.method_1507(new RealEstateHubScreen(client.field_1755));
			case "bomba" -> client.method_1507(new BombaHubScreen(client.field_1755));
			case "mprk" -> client.method_1507(new CivicUtilityTabletScreen(client.field_1755, "mprk"));
			case "mahkamah", "judge" -> client.method_1507(new MahkamahHubScreen(client.field_1755));
			case "banker", "bank" -> client.method_1507(new BankerHubScreen(client.field_1755));
			// Self-service bank view: opens BankerVaultScreen in DETAIL mode for one named
			// account, with the trailing flag true.
			case "bank_atm_self", "bank_self", "atm_bank_self" -> {
				// The name comes from targetName when it is non-blank, trimmed; otherwise it comes
				// from field_1724's method_7334() profile name. When field_1724 is null it is the
				// empty string. For example, targetName "  Ali " yields "Ali", and targetName "
				// " falls back to the profile name.
				String selfName = payload.targetName() == null || payload.targetName().isBlank()
						? (client.field_1724 == null ? "" : client.field_1724.method_7334().getName())
						: payload.targetName().trim();
				client.method_1507(new BankerVaultScreen(client.field_1755, BankerVaultScreen.Mode.DETAIL, selfName, true));
			}
			case "penjara", "prison" -> client.method_1507(new PenjaraHubScreen(client.field_1755));
			case "bengkel", "workshop", "towing" -> client.method_1507(new BengkelHubScreen(client.field_1755));
			case "delivery", "logistik", "logistic", "llm" -> client.method_1507(new DeliveryHubScreen(client.field_1755));
			case "rkstar", "media" -> client.method_1507(new RkstarNewsScreen(client.field_1755));
			case "polis_counter", "polis_counter_form" -> client.method_1507(new PolisCounterReportScreen(client.field_1755));
			case "sispa_counter", "sispa_counter_form" -> client.method_1507(new SispaCounterReportScreen(client.field_1755));
			case "sispa_reports" -> client.method_1507(new SispaReportsScreen(client.field_1755));
			case "7e_counter", "7e_vending", "sevene_counter_form" -> client.method_1507(new SevenECounterScreen(client.field_1755, "7e"));
			case "election", "president_election" -> client.method_1507(new ElectionVoteScreen(client.field_1755));
			case "election_admin", "president_election_admin" -> client.method_1507(new ElectionHubScreen(client.field_1755));
			case "punch_card_admin" -> {
				// targetName carries "pos|agency|mode"
				String raw = payload.targetName() == null ? "" : payload.targetName().trim();
				// The limit of 3 keeps any later pipes inside mode. For example, "A1|polis|in"
				// gives pos "A1", agency "polis", mode "in"; "A1" gives one part, so agency and
				// mode are empty; and "a|b|c|d" gives mode "c|d". An empty raw string splits to a
				// single empty part, so all three are empty.
				String[] parts = raw.split("\\|", 3);
				String pos = parts.length > 0 ? parts[0] : "";
				String agency = parts.length > 1 ? parts[1] : "";
				String mode = parts.length > 2 ? parts[2] : "";
				client.method_1507(new PunchCardAdminScreen(client.field_1755, pos, agency, mode));
			}
			// Catch-all for "menu", for a null payload and for any uiType not listed above.
			default -> client.method_1507(new AgencyDatabaseMenuScreen(client.field_1755));
		}
	}

	/**
	 * Opens the onboarding form only when the server marks it as required; a null payload or
	 * required=false does nothing and leaves whatever screen is open.
	 */
	private static void openOnboarding(OpenOnboardingS2CPayload payload) {
		if (payload == null || !payload.required()) {
			return;
		}
		class_310 client = class_310.method_1551();
		// payload.required() is always true at this point, so the screen is always constructed in
		// required mode; the other fields prefill the form.
		client.method_1507(new OnboardingProfileScreen(payload.required(), payload.rpName(), payload.birthday(), payload.nationality(), payload.heightCm()));
	}

	/**
	 * Passes the whole payload through to TeleportTerminalAdminScreen without a null check, unlike
	 * the radio editors below.
	 */
	private static void openTeleportTerminalAdmin(OpenTeleportTerminalAdminS2CPayload payload) {
		class_310 client = class_310.method_1551();
		client.method_1507(new TeleportTerminalAdminScreen(client.field_1755, payload));
	}

	/**
	 * Builds the radio URL editor from the payload, substituting fixed defaults field by field
	 * when the payload is null.
	 */
	private static void openRadioUrlEditor(OpenRadioUrlEditorS2CPayload payload) {
		class_310 client = class_310.method_1551();
		// With no payload the slot is -1, so the editor receives an out-of-range index rather than
		// slot 0.
		int slot = payload == null ? -1 : payload.slot();
		String current = payload == null ? "" : payload.currentUrl();
		// personalMode defaults to false on a null payload, while musicEnabled, playAll and
		// loopEnabled below default to true, because they use || instead of &&.
		boolean personalMode = payload != null && payload.personalMode();
		// Null-payload defaults are volume 70 percent, public radius 24 metres and selected index
		// 0.
		int volumePercent = payload == null ? 70 : payload.volumePercent();
		int publicRadiusMeters = payload == null ? 24 : payload.publicRadiusMeters();
		boolean musicEnabled = payload == null || payload.musicEnabled();
		boolean playAll = payload == null || payload.playAll();
		int selectedIndex = payload == null ? 0 : payload.selectedIndex();
		boolean loopEnabled = payload == null || payload.loopEnabled();
		client.method_1507(new RadioUrlEditorScreen(client.field_1755, slot, current, personalMode, volumePercent, publicRadiusMeters, musicEnabled, playAll, selectedIndex, loopEnabled));
	}

	/**
	 * Same defaulting pattern as openRadioUrlEditor, but for a block-bound radio: it has a packed
	 * block position instead of a slot, and its radius default is 28 instead of 24.
	 */
	private static void openRadioBlockEditor(OpenRadioBlockEditorS2CPayload payload) {
		class_310 client = class_310.method_1551();
		// blockPos is a single long; on a null payload it is 0L, which the editor receives like
		// any other packed position.
		long blockPos = payload == null ? 0L : payload.blockPos();
		String current = payload == null ? "" : payload.currentUrl();
		int volumePercent = payload == null ? 70 : payload.volumePercent();
		int radiusMeters = payload == null ? 28 : payload.radiusMeters();
		boolean musicEnabled = payload == null || payload.musicEnabled();
		boolean playAll = payload == null || payload.playAll();
		int selectedIndex = payload == null ? 0 : payload.selectedIndex();
		boolean loopEnabled = payload == null || payload.loopEnabled();
		client.method_1507(new RadioBlockEditorScreen(client.field_1755, blockPos, current, volumePercent, radiusMeters, musicEnabled, playAll, selectedIndex, loopEnabled));
	}

	/**
	 * Forwards a stream command to RadioStreamClient and makes sure no failure, including Errors
	 * such as missing classes, escapes into the client task.
	 */
	private static void handleRadioControlSafely(RadioStreamControlS2CPayload payload) {
		if (payload == null) {
			return;
		}
		// Catching Throwable rather than Exception is what lets a missing or incompatible audio
		// library (for example a NoClassDefFoundError) be contained here. The payload is dropped
		// and the game keeps running.
		try {
			RadioStreamClient.control(payload.streamKey(), payload.action(), payload.url(), payload.volumePercent(), payload.loopEnabled());
		} catch (Throwable t) {
			// The flag makes only the first failure produce a log entry with its stack trace;
			// later failures are silently ignored for the rest of the session.
			if (!radioDependencyWarned) {
				radioDependencyWarned = true;
				LOGGER.error("Radio stream disabled: missing/incompatible audio dependency (JLayer).", t);
			}
		}
	}
}
