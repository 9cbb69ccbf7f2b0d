package com.obvevia.idcardm;
import com.obvevia.idcardm.audit.AuditLogger;
import com.obvevia.idcardm.card.CardStore;
import com.obvevia.idcardm.item.AccessTicketItem;
import com.obvevia.idcardm.item.GovernmentTabletItem;
import com.obvevia.idcardm.item.IdCardItem;
import com.obvevia.idcardm.item.IdmWalletCardItem;
import com.obvevia.idcardm.item.RadioItem;
import com.obvevia.idcardm.net.OpenDatabaseUiS2CPayload;
import com.obvevia.idcardm.net.OpenIdS2CPayload;
import com.obvevia.idcardm.net.OpenRadioBlockEditorS2CPayload;
import com.obvevia.idcardm.perm.AgencyPermissionStore;
import com.obvevia.idcardm.perm.PermissionStore;
import com.obvevia.idcardm.voice.RadioVoiceGroupService;
import com.obvevia.idcardm.voice.VoiceMode;
import com.obvevia.idcardm.voice.VoiceModeStore;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import java.util.List;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1761;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_6880;
import net.minecraft.class_7923;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IDCardM implements ModInitializer {
	private static final Logger LOGGER = LoggerFactory.getLogger("IDCardM");
	/**
	 * The list order sets the station number: index 0 is the first entry.
	 */
	private static final List<class_6880.class_6883<class_3414>> RADIO_STATIONS = List.of(
			class_3417.field_14744,
			class_3417.field_14578,
			class_3417.field_14944
	);
	/**
	 * The type string passed to each card item is the key itemForType resolves back to that item.
	 */
	public static final class_1792 ID_CARD = class_2378.method_10230(
			class_7923.field_41178,
			class_2960.method_60655("idcardm", "id_card"),
			new IdCardItem("id", new class_1792.class_1793().method_7889(1))
	);
	public static final class_1792 LICENSE_CARD = class_2378.method_10230(
			class_7923.field_41178,
			class_2960.method_60655("idcardm", "license_card"),
			new IdCardItem("license", new class_1792.class_1793().method_7889(1))
	);
	public static final class_1792 BOSS_CARD = class_2378.method_10230(
			class_7923.field_41178,
			class_2960.method_60655("idcardm", "boss_card"),
			new IdCardItem("boss", new class_1792.class_1793().method_7889(1))
	);
	public static final class_1792 GYM_LEADER_CARD = class_2378.method_10230(
			class_7923.field_41178,
			class_2960.method_60655("idcardm", "gym_leader_card"),
			new IdCardItem("gym_leader", new class_1792.class_1793().method_7889(1))
	);
	public static final class_1792 MARRIAGE_CARD = class_2378.method_10230(
			class_7923.field_41178,
			class_2960.method_60655("idcardm", "marriage_card"),
			new IdCardItem("marriage", new class_1792.class_1793().method_7889(1))
	);
	public static final class_1792 HOUSE_CARD = class_2378.method_10230(
			class_7923.field_41178,
			class_2960.method_60655("idcardm", "house_card"),
			new IdCardItem("house", new class_1792.class_1793().method_7889(1))
	);
	public static final class_1792 BUSINESS_LICENSE_CARD = class_2378.method_10230(
			class_7923.field_41178,
			class_2960.method_60655("idcardm", "business_license_card"),
			new IdCardItem("business", new class_1792.class_1793().method_7889(1))
	);
	public static final class_1792 BANK_CARD = class_2378.method_10230(
			class_7923.field_41178,
			class_2960.method_60655("idcardm", "bank_card"),
			new IdCardItem("bank", new class_1792.class_1793().method_7889(1))
	);
	/**
	 * Coins stack to 64, while cards and other single items stack to 1.
	 */
	public static final class_1792 BS_COIN = class_2378.method_10230(
			class_7923.field_41178,
			class_2960.method_60655("idcardm", "bs_coin"),
			new class_1792(new class_1792.class_1793().method_7889(64))
	);
	/**
	 * The registry id is "bounty_rope". Changing it would orphan stacks already saved in worlds
	 * under that id.
	 */
	public static final class_1792 HUNTER_PASS = class_2378.method_10230(
			class_7923.field_41178,
			class_2960.method_60655("idcardm", "bounty_rope"),
			new class_1792(new class_1792.class_1793().method_7889(5))
	);
	/**
	 * Durability 64 limits how many times one rope can be used.
	 */
	public static final class_1792 DRAG_ROPE = class_2378.method_10230(
			class_7923.field_41178,
			class_2960.method_60655("idcardm", "drag_rope"),
			new class_1792(new class_1792.class_1793().method_7889(1).method_7895(64))
	);
	public static final class_1792 RADIO = class_2378.method_10230(
			class_7923.field_41178,
			class_2960.method_60655("idcardm", "radio"),
			new RadioItem(new class_1792.class_1793().method_7889(1))
	);
	public static final class_1792 IDM_WALLET_CARD = class_2378.method_10230(
			class_7923.field_41178,
			class_2960.method_60655("idcardm", "idm_wallet_card"),
			new IdmWalletCardItem(new class_1792.class_1793().method_7889(1))
	);
	public static final class_1792 IDM_TABLET = class_2378.method_10230(
			class_7923.field_41178,
			class_2960.method_60655("idcardm", "idm_tablet"),
			new GovernmentTabletItem("menu", new class_1792.class_1793().method_7889(1))
	);
	public static final class_1792 JPJ_TABLET = class_2378.method_10230(
			class_7923.field_41178,
			class_2960.method_60655("idcardm", "jpj_tablet"),
			new GovernmentTabletItem("jpj", new class_1792.class_1793().method_7889(1))
	);
	public static final class_1792 JPN_TABLET = class_2378.method_10230(
			class_7923.field_41178,
			class_2960.method_60655("idcardm", "jpn_tablet"),
			new GovernmentTabletItem("jpn", new class_1792.class_1793().method_7889(1))
	);
	public static final class_1792 LHDN_TABLET = class_2378.method_10230(
			class_7923.field_41178,
			class_2960.method_60655("idcardm", "lhdn_tablet"),
			new GovernmentTabletItem("lhdn", new class_1792.class_1793().method_7889(1))
	);
	/**
	 * This tablet passes the agency key "sispa", which differs from its registry id.
	 */
	public static final class_1792 SIAP_TABLET = class_2378.method_10230(
			class_7923.field_41178,
			class_2960.method_60655("idcardm", "siap_tablet"),
			new GovernmentTabletItem("sispa", new class_1792.class_1793().method_7889(1))
	);
	/**
	 * Both literals of each pair (personal/whisper, shouting/shout) map to the same mode. The
	 * requires filter keeps non-player sources out, because every branch calls method_9207 on the
	 * source.
	 */
	private LiteralArgumentBuilder<class_2168> buildVoiceCommandLiteral(String literal) {
		return class_2170.method_9247(literal)
				.requires(src -> src.method_44023() != null)
				.executes(ctx -> showVoiceModeStatus(ctx.getSource().method_9207()))
				.then(class_2170.method_9247("status").executes(ctx -> showVoiceModeStatus(ctx.getSource().method_9207())))
				.then(class_2170.method_9247("personal").executes(ctx -> setVoiceMode(ctx.getSource().method_9207(), VoiceMode.WHISPER)))
				.then(class_2170.method_9247("whisper").executes(ctx -> setVoiceMode(ctx.getSource().method_9207(), VoiceMode.WHISPER)))
				.then(class_2170.method_9247("normal").executes(ctx -> setVoiceMode(ctx.getSource().method_9207(), VoiceMode.NORMAL)))
				.then(class_2170.method_9247("shouting").executes(ctx -> setVoiceMode(ctx.getSource().method_9207(), VoiceMode.SHOUTING)))
				.then(class_2170.method_9247("shout").executes(ctx -> setVoiceMode(ctx.getSource().method_9207(), VoiceMode.SHOUTING)))
				.then(class_2170.method_9247("blast").executes(ctx -> setVoiceMode(ctx.getSource().method_9207(), VoiceMode.BLAST)));
	}

	/**
	 * Reports the stored mode; the radius is cast to int, so a distance of 15.9 shows as 15.
	 */
	private int showVoiceModeStatus(class_3222 player) {
		VoiceMode mode = VoiceModeStore.getMode(player.method_5667());
		player.method_43496(class_2561.method_43470(
				"[VOICE] Mode sekarang: " + mode.displayName() + " | radius " + (int) mode.distance() + " block"
		));
		return 1;
	}

	private int setVoiceMode(class_3222 player, VoiceMode mode) {
		// BLAST needs permission level 2; other modes are open to any player. The return value 0
		// marks the command as failed.
		if (mode == VoiceMode.BLAST && !player.method_5687(2)) {
			player.method_43496(class_2561.method_43470("[VOICE] Mode BLAST hanya untuk admin/op."));
			return 0;
		}
		// The reply and the audit use the mode the store returns, not the one requested.
		VoiceMode applied = VoiceModeStore.setMode(player.method_5667(), mode);
		player.method_43496(class_2561.method_43470(
				"[VOICE] Mode ditukar ke " + applied.displayName() + " | radius " + (int) applied.distance() + " block"
		));
		// The player is logged as both actor and subject, since players change only their own
		// mode.
		AuditLogger.log("voice_mode", player.method_5477().getString(), player.method_5477().getString(),
				"mode=" + applied.id() + ";distance=" + (int) applied.distance());
		return 1;
	}

	/**
	 * Null viewer or payload is ignored. Only the sanitized copy is sent, and a failed send is
	 * logged rather than thrown back to the caller.
	 */
	public static void sendOpenScreen(class_3222 viewer, OpenIdS2CPayload payload) {
		if (viewer == null || payload == null) {
			return;
		}
		try {
			ServerPlayNetworking.send(viewer, payload.sanitized());
		} catch (RuntimeException ex) {
			LOGGER.error("Failed to send open_id payload to {}", viewer.method_7334().getName(), ex);
		}
	}

	/**
	 * Null arguments fall back to defaults, so any of them may be null. The target gets no second
	 * receipt when it is the requester, and is credited to "staff" when there is no requester.
	 */
	private void sendAgencyReceipt(class_3222 requester, class_3222 target, String prefix, String action, String detail) {
		String safePrefix = prefix == null ? "[AGENCY]" : prefix;
		String safeAction = action == null ? "Action" : action;
		String safeDetail = detail == null ? "" : detail;
		if (requester != null) {
			requester.method_43496(class_2561.method_43470(safePrefix + " Resit | " + safeAction + " | " + safeDetail));
		}
		if (target != null && target != requester) {
			String actor = requester == null ? "staff" : requester.method_5477().getString();
			target.method_43496(class_2561.method_43470(safePrefix + " Resit | " + safeAction + " | Diproses oleh " + actor + "."));
		}
	}

	/**
	 * Unknown or unmatched types, "id" included, fall through to ID_CARD. Each case must match the
	 * type string given to the matching IdCardItem.
	 */
	public static class_1792 itemForType(String type) {
		return switch (CardStore.normalizeType(type)) {
			case "license" -> LICENSE_CARD;
			case "marriage" -> MARRIAGE_CARD;
			case "boss" -> BOSS_CARD;
			case "gym_leader" -> GYM_LEADER_CARD;
			case "house" -> HOUSE_CARD;
			case "business" -> BUSINESS_LICENSE_CARD;
			case "bank" -> BANK_CARD;
			default -> ID_CARD;
		};
	}

	/**
	 * Entries appear in the creative tab in this order.
	 */
	private static void addCreativeTabItems(class_1761.class_7704 output) {
		output.method_45421(ID_CARD);
		output.method_45421(LICENSE_CARD);
		output.method_45421(BOSS_CARD);
		output.method_45421(GYM_LEADER_CARD);
		output.method_45421(MARRIAGE_CARD);
		output.method_45421(HOUSE_CARD);
		output.method_45421(BUSINESS_LICENSE_CARD);
		output.method_45421(BANK_CARD);
		output.method_45421(BS_COIN);
		output.method_45421(HUNTER_PASS);
		output.method_45421(DRAG_ROPE);
		output.method_45421(RADIO);
		output.method_45421(IDM_WALLET_CARD);
		output.method_45421(IDM_TABLET);
		output.method_45421(JPJ_TABLET);
		output.method_45421(JPN_TABLET);
		output.method_45421(LHDN_TABLET);
		output.method_45421(SIAP_TABLET);
		output.method_45421(MARRIAGE_TABLET);
		output.method_45421(MASJID_TABLET);
		output.method_45421(POLIS_TABLET);
		output.method_45421(ADMIN_TABLET);
		output.method_45421(SEVENE_TABLET);
		output.method_45421(MM_TABLET);
		output.method_45421(HR_TABLET);
		output.method_45421(MEDIC_TABLET);
		output.method_45421(REAL_ESTATE_TABLET);
		output.method_45421(BOMBA_TABLET);
		output.method_45421(MPRK_TABLET);
		output.method_45421(ELECTION_TABLET);
		output.method_45421(MAHKAMAH_TABLET);
		output.method_45421(BANKER_TABLET);
		output.method_45421(BENGKEL_TABLET);
		output.method_45421(PENJARA_TABLET);
		output.method_45421(DELIVERY_TABLET);
		output.method_45421(RKSTAR_TABLET);
		output.method_45421(VEHICLE_PACKER);
		output.method_45421(VEHICLE_PACKER_BENGKEL);
		output.method_45421(SEVENE_COUNTER_ITEM);
		output.method_45421(VENDING_MACHINE_ITEM);
		output.method_45421(RADIO_BLOCK_ITEM);
		output.method_45421(POLIS_COUNTER_ITEM);
		output.method_45421(SISPA_COUNTER_ITEM);
		output.method_45421(JPJ_COUNTER_ITEM);
		output.method_45421(MEDIC_COUNTER_ITEM);
		output.method_45421(BALLOT_BOX_ITEM);
		output.method_45421(NOMINATION_BOX_ITEM);
		output.method_45421(ELECTION_BILLBOARD_ITEM);
		output.method_45421(TRASH_CAN_ITEM);
		output.method_45421(BANK_ATM_ITEM);
		output.method_45421(PUNCH_CARD_ITEM);
		output.method_45421(TELEPORT_TERMINAL_ITEM);
		output.method_45421(TERMINAL_TICKET);
		output.method_45421(PREMIUM_TERMINAL_TICKET);
		output.method_45421(MADANI_TERMINAL_PASS_10);
		output.method_45421(MADANI_TERMINAL_PASS_20);
		output.method_45421(MADANI_TERMINAL_PASS_30);
		output.method_45421(RKIAN_TERMINAL_PASS_10);
		output.method_45421(RKIAN_TERMINAL_PASS_20);
		output.method_45421(RKIAN_TERMINAL_PASS_30);
		output.method_45421(TABUNG_MASJID_ITEM);
	}

	/**
	 * The uses value becomes the item's durability, one point per use.
	 */
	private static class_1792 registerTerminalPass(String id, int uses, String lineA, String lineB, int lineAColor, int lineBColor, boolean glint) {
		return class_2378.method_10230(
				class_7923.field_41178,
				class_2960.method_60655("idcardm", id),
				new AccessTicketItem(
					new class_1792.class_1793().method_7895(uses),
					lineA,
					lineB,
					lineAColor,
					lineBColor,
					glint
				)
		);
	}

	/**
	 * A level-2 source with no player, such as the console, may always edit. Any player, ops
	 * included, must pass PermissionStore.canEdit.
	 */
	private boolean canEditSource(class_2168 sourceStack, class_3222 sourcePlayer, class_3222 target) {
		if (sourceStack.method_9259(2) && sourcePlayer == null) {
			return true;
		}
		return sourcePlayer != null && PermissionStore.canEdit(sourcePlayer, target);
	}

	private boolean canOpenAgencyUi(class_3222 player) {
		return player.method_5687(2) || PermissionStore.isEditor(player) || AgencyPermissionStore.canUseAnyAgency(player);
	}

	private boolean canUseMedicStaff(class_3222 player) {
		if (player == null) {
			return false;
		}
		return player.method_5687(2)
			|| AgencyPermissionStore.canUseServiceAgency(player, "medic")
			|| AgencyPermissionStore.canManageServiceAgency(player, "medic");
	}

	/**
	 * Both overloads return 0 so the old medicqueue command reports failure and points to the
	 * queue command.
	 */
	private int medicQueueCommandDisabled(class_3222 player) {
		if (player != null) {
			player.method_7353(class_2561.method_43470("[MEDIC] Guna /idcardm queue <aksi> medic (medicqueue dimatikan)."), true);
		}
		return 0;
	}

	private int medicQueueCommandDisabled(class_2168 source) {
		if (source != null) {
			source.method_9226(() -> class_2561.method_43470("[MEDIC] Guna /idcardm queue <aksi> medic (medicqueue dimatikan)."), false);
		}
		return 0;
	}

	private void handleJpjCounterUse(class_3222 player) {
		if (player == null) {
			return;
		}
		// Staff open the full JPJ UI. Everyone else first takes a queue ticket and then sees the
		// counter UI.
		if (AgencyPermissionStore.canUseJpj(player) || AgencyPermissionStore.canManageCoreAgency(player, "jpj")) {
			ServerPlayNetworking.send(player, new OpenDatabaseUiS2CPayload("jpj"));
			player.method_7353(class_2561.method_43470("[JPJ] Staff mode aktif."), true);
			return;
		}
		takeAgencyQueueTicket(player, "jpj");
		ServerPlayNetworking.send(player, new OpenDatabaseUiS2CPayload("jpj_counter"));
	}

	private void handleMedicCounterUse(class_3222 player) {
		if (player == null) {
			return;
		}
		if (canUseMedicStaff(player)) {
			ServerPlayNetworking.send(player, new OpenDatabaseUiS2CPayload("medic"));
			player.method_7353(class_2561.method_43470("[MEDIC] Staff mode aktif. Guna /idcardm queue next medic untuk panggil giliran."), true);
			return;
		}
		takeMedicQueueTicket(player);
	}

	private void handleSispaCounterUse(class_3222 player) {
		if (player == null) {
			return;
		}
		ServerPlayNetworking.send(player, new OpenDatabaseUiS2CPayload("sispa_counter"));
	}

	/**
	 * The branches run in a fixed order: holding a RADIO toggles the voice group, sneaking opens
	 * the editor, music off stops playback, a URL streams, and otherwise a built-in station plays.
	 * Holding a radio while sneaking therefore toggles the group and never opens the editor.
	 */
	private void handleRadioBlockUse(class_3222 player, class_1937 world, class_2338 pos) {
		if (player == null || world == null || pos == null) {
			return;
		}
		// Blocks with no saved settings use station 0, volume 70, radius 28, no URL, and music,
		// play-all and loop all on.
		String key = radioBlockKey(world, pos);
		int station = radioBlockStations.getOrDefault(key, 0);
		int volume = radioBlockVolumes.getOrDefault(key, 70);
		int radiusMeters = radioBlockRadiusMeters.getOrDefault(key, 28);
		String url = radioBlockUrls.getOrDefault(key, "").trim();
		boolean musicEnabled = radioBlockMusicEnabled.getOrDefault(key, true);
		boolean playAll = radioBlockPlayAll.getOrDefault(key, true);
		int selectedIndex = radioBlockSelectedIndex.getOrDefault(key, 0);
		boolean loopEnabled = radioBlockLoopEnabled.getOrDefault(key, true);
		class_1799 held = player.method_6047();
		if (!held.method_7960() && held.method_31574(RADIO)) {
			RadioVoiceGroupService.ToggleResult result = RadioVoiceGroupService.toggleRadioBlockGroup(player, world, pos);
			if (!result.available()) {
				player.method_7353(class_2561.method_43470(
					"[RADIO BLOCK] Group voice unavailable (Simple Voice Chat disconnected)."
				), true);
				return;
			}
			player.method_7353(class_2561.method_43470(
				"[RADIO BLOCK] " + (result.joined() ? "Joined" : "Left") + " voice group."
			), true);
			return;
		}
		if (player.method_5715()) {
			ServerPlayNetworking.send(
				player,
				new OpenRadioBlockEditorS2CPayload(
					pos.method_10063(),
					url,
					volume,
					radiusMeters,
					musicEnabled,
					playAll,
					selectedIndex,
					loopEnabled
				)
			);
			player.method_7353(class_2561.method_43470("[RADIO BLOCK] Editor dibuka."), true);
			return;
		}
		// The "block:" prefix keeps radio block streams apart from other stream keys.
		String streamKey = "block:" + key;
		if (!musicEnabled) {
			stopRadioStreamForAll(world, streamKey);
			stopRecordSoundsAround(world, pos, 48.0D);
			activeRadioBlockStreams.remove(streamKey);
			activeRadioBlockListeners.remove(streamKey);
			player.method_7353(class_2561.method_43470("[RADIO BLOCK] Music OFF. Shift + right-click untuk edit."), true);
			return;
		}
		if (!url.isBlank()) {
			// Any running stream and nearby record sounds are stopped first, so pressing again
			// restarts playback instead of stacking a second copy.
			stopRadioStreamForAll(world, streamKey);
			stopRecordSoundsAround(world, pos, 48.0D);
			String playbackSpec = resolvePlayableSpec(url, playAll, selectedIndex);
			startRadioBlockStream(world, pos, streamKey, playbackSpec, volume, loopEnabled, radiusMeters);
			player.method_7353(class_2561.method_43470("[RADIO BLOCK] Play URL | Vol " + volumeBar(volume)), true);
			return;
		}
		stopRadioStreamForAll(world, streamKey);
		activeRadioBlockStreams.remove(streamKey);
		activeRadioBlockListeners.remove(streamKey);
		// Volume 0 still plays, at 0.05. For example, 70 gives 0.7.
		float soundVolume = Math.max(0.05F, volume / 100.0F);
		// The station must be a valid index into both RADIO_STATIONS and RADIO_STATION_NAMES.
		world.method_8396(null, pos, RADIO_STATIONS.get(station).comp_349(), class_3419.field_15247, soundVolume, 1.0F);
		player.method_7353(class_2561.method_43470("[RADIO BLOCK] Play: " + RADIO_STATION_NAMES[station] + " | Vol " + volumeBar(volume)), true);
	}

	/**
	 * The key combines the dimension id and the block coordinates, for example
	 * "minecraft:overworld|10,64,-3". It keys every per-block radio map, so the same position in
	 * another dimension keeps separate settings.
	 */
	private String radioBlockKey(class_1937 world, class_2338 pos) {
		return world.method_27983().method_29177() + "|" + pos.method_10263() + "," + pos.method_10264() + "," + pos.method_10260();
	}

	/**
	 * Input is clamped to 0..100 and drawn as ten cells, rounded to the nearest tenth. For
	 * example, 74 gives "[|||||||...] 74%", 75 fills 8 cells, and 150 shows as 100%.
	 */
	private String volumeBar(int percent) {
		int p = Math.max(0, Math.min(100, percent));
		int filled = Math.max(0, Math.min(10, Math.round(p / 10.0F)));
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < 10; i++) {
			sb.append(i < filled ? "|" : ".");
		}
		sb.append("] ").append(p).append("%");
		return sb.toString();
	}
}
