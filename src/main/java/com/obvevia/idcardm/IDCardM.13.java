package com.obvevia.idcardm;

import com.obvevia.idcardm.agency.AgencyQueueStore;
import com.obvevia.idcardm.agency.AgencyServiceStore;
import com.obvevia.idcardm.audit.AuditLogger;
import com.obvevia.idcardm.block.BankAtmBlock;
import com.obvevia.idcardm.block.TrashCanBlock;
import com.obvevia.idcardm.net.OpenDatabaseUiS2CPayload;
import com.obvevia.idcardm.perm.AgencyPermissionStore;
import com.obvevia.idcardm.store.BankAtmStore;
import com.obvevia.idcardm.store.TrashCanStore;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1277;
import net.minecraft.class_1657;
import net.minecraft.class_1707;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2186;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3908;
import net.minecraft.class_747;
import net.minecraft.class_9279;
import net.minecraft.class_9334;
import net.minecraft.server.MinecraftServer;

public class IDCardM implements ModInitializer {
	private static final AgencyQueueStore AGENCY_QUEUE = new AgencyQueueStore();

	private void stampItemUseBy(class_1799 stack, class_3222 holder, String actor) {
		if (stack == null || stack.method_7960() || holder == null) return;
		class_9279 custom = stack.method_57824(class_9334.field_49628);
		class_2487 tag = custom == null ? new class_2487() : custom.method_57461();
		String holderName = safeText(holder.method_5477().getString());
		if (!holderName.isBlank()) {
			// The first owner is written only once, while the last owner and last user are
			// overwritten on every stamp.
			if (!tag.method_10545("idcardm_first_owner")) tag.method_10582("idcardm_first_owner", holderName);
			tag.method_10582("idcardm_last_owner", holderName);
			tag.method_10582("idcardm_last_use_by", holderName);
		}
		String safeActor = actor == null ? "" : actor.trim();
		// A blank actor keeps the previously recorded actor.
		if (!safeActor.isBlank()) tag.method_10582("idcardm_last_actor", safeActor);
		// The whole custom tag is written back, so existing keys are kept alongside the new ones.
		stack.method_57379(class_9334.field_49628, class_9279.method_57456(tag));
	}

	private String itemProvenanceSource(class_1799 stack) {
		if (stack == null || stack.method_7960()) return "";
		class_9279 custom = stack.method_57824(class_9334.field_49628);
		if (custom == null) return "";
		class_2487 tag = custom.method_57461();
		if (!tag.method_10545("idcardm_source")) return "";
		return safeText(tag.method_10558("idcardm_source")).toLowerCase(Locale.ROOT);
	}

	private String itemProvenanceDetail(class_1799 stack) {
		if (stack == null || stack.method_7960()) return "";
		class_9279 custom = stack.method_57824(class_9334.field_49628);
		if (custom == null) return "";
		return safeText(custom.method_57461().method_10558("idcardm_source_detail"));
	}

	private String itemFirstOwner(class_1799 stack) {
		if (stack == null || stack.method_7960()) return "";
		class_9279 custom = stack.method_57824(class_9334.field_49628);
		if (custom == null) return "";
		return safeText(custom.method_57461().method_10558("idcardm_first_owner"));
	}

	private String itemLastOwner(class_1799 stack) {
		if (stack == null || stack.method_7960()) return "";
		class_9279 custom = stack.method_57824(class_9334.field_49628);
		if (custom == null) return "";
		class_2487 tag = custom.method_57461();
		String name = safeText(tag.method_10558("idcardm_last_owner"));
		// Falls back to the last user when no last owner was recorded.
		if (name.isBlank()) name = safeText(tag.method_10558("idcardm_last_use_by"));
		return name;
	}

	private boolean isDependencyOpItem(class_1799 stack) {
		String id = itemId(stack).toLowerCase(Locale.ROOT);
		// Ids are compared lowercased; a blank id never matches.
		return !id.isBlank() && DEPENDENCY_OP_ITEM_IDS.contains(id);
	}

	private String sourceLabelForPolis(class_1799 stack) {
		String source = itemProvenanceSource(stack);
		// Prefix match on the lowercased source, so "buy_shop" gives BELI; a missing source gives
		// DROP-UNKNOWN.
		if (source.startsWith("buy")) return "BELI";
		if (source.startsWith("system")) return "SYSTEM";
		if (source.startsWith("drop")) return "DROP";
		return "DROP-UNKNOWN";
	}

	private String tabungKey(class_1937 world, class_2338 pos) {
		if (world == null || pos == null) return "unknown";
		// Key looks like "<world id>|10,64,-3"; a null world or position gives the shared key
		// "unknown".
		return world.method_27983().method_29177() + "|" + pos.method_10263() + "," + pos.method_10264() + "," + pos.method_10260();
	}

	private void openTrashCanMenu(class_3222 player, class_1937 world, class_2338 pos) {
		class_1277 container = new class_1277(27) {
			@Override
			public void method_5431() {
				super.method_5431();
				List<class_1799> snapshot = new ArrayList<>();
				for (int i = 0; i < this.method_5439(); i++) {
					class_1799 stack = this.method_5438(i);
					// Empty slots are skipped, so the store keeps a compacted list: items in slots
					// 2 and 5 come back in slots 0 and 1 when the menu is reopened.
					if (!stack.method_7960()) snapshot.add(stack.method_7972());
				}
				// Every change rewrites the whole stored list, then refreshes the block's FULL
				// state.
				TrashCanStore.setContents(world, pos, snapshot);
				updateTrashCanVisual(world, pos);
			}

			@Override
			public boolean method_5443(class_1657 p) {
				if (!(p instanceof class_3222 sp)) return false;
				if (!sp.method_37908().method_8320(pos).method_27852(TRASH_CAN_BLOCK)) return false;
				double cx = pos.method_10263() + 0.5;
				double cy = pos.method_10264() + 0.5;
				double cz = pos.method_10260() + 0.5;
				// Squared distance from the block centre, so 64.0 allows the menu to stay open up
				// to 8 blocks away.
				return sp.method_5649(cx, cy, cz) <= 64.0;
			}
		};

		List<class_1799> contents = TrashCanStore.getContents(world, pos);
		// Only the first 27 stored stacks fit the container; any more are not shown.
		for (int i = 0; i < Math.min(contents.size(), container.method_5439()); i++) {
			container.method_5447(i, contents.get(i).method_7972());
		}

		class_3908 provider = new class_747((id, inventory, p) -> class_1707.method_19245(id, inventory, container), class_2561.method_43470("MPRK Trash Can"));
		player.method_17355(provider);
		player.method_7353(class_2561.method_43470("[TRASH] GUI dibuka. Shift + right-click (MPRK) untuk kutip semua."), true);
	}

	private void openBankAtmMenu(class_3222 player, class_1937 world, class_2338 pos, boolean bankStaff, String existingOwnerName, String existingOwnerUuid) {
		// One-element array so the anonymous container can flip the flag. Clearing slot 0 from
		// inside this change callback can trigger the callback again; while the flag is set, that
		// nested call returns at once instead of handling the card twice.
		boolean[] authProcessing = new boolean[] {false};
		// Slot 0 takes a bank card for authentication; the other slots hold the deposit.
		class_1277 container = new class_1277(27) {
			@Override
			public void method_5431() {
				super.method_5431();
				if (authProcessing[0]) return;

				class_1799 authStack = this.method_5438(0);
				if (!authStack.method_7960()) {
					authProcessing[0] = true;
					// The card is copied before slot 0 is cleared, so the player gets back a
					// separate stack and the auth slot is always left empty, whether or not the
					// card is accepted.
					class_1799 returned = authStack.method_7972();
					this.method_5447(0, class_1799.field_8037);
					giveItemToPlayer(player, returned);

					String cardOwner = bankCardTargetName(returned);
					// A blank owner name means the item is not a usable bank card; the card is
					// still returned and no vault UI opens.
					if (!cardOwner.isBlank()) {
						player.method_7346();
						ServerPlayNetworking.send(player, new OpenDatabaseUiS2CPayload("bank_atm_self", cardOwner));
						player.method_7353(class_2561.method_43470("[BANK ATM] Kad Bank disahkan. Akses vault pemilik kad: " + cardOwner + "."), true);
						playBankAtmSound(world, pos, class_3417.field_15015.comp_349(), 0.4f, 1.45f);
					} else {
						player.method_7353(class_2561.method_43470("[BANK ATM] Slot kiri atas hanya untuk Kad Bank yang sah."), true);
					}
					authProcessing[0] = false;
				}

				List<class_1799> snapshot = new ArrayList<>();
				// Starts at 1 so the auth slot is never saved as a deposit.
				for (int i = 1; i < this.method_5439(); i++) {
					class_1799 stack = this.method_5438(i);
					if (!stack.method_7960()) snapshot.add(stack.method_7972());
				}
				String ownerName = existingOwnerName == null ? "" : existingOwnerName;
				String ownerUuid = existingOwnerUuid == null ? "" : existingOwnerUuid;
				// With no existing owner, the player who first puts something in becomes the
				// owner; an empty deposit leaves the owner blank.
				if (ownerName.isBlank() && !snapshot.isEmpty()) {
					ownerName = player.method_5477().getString();
					ownerUuid = player.method_5667().toString();
				}
				BankAtmStore.setContents(world, pos, ownerName, ownerUuid, snapshot);
				updateBankAtmVisual(world, pos);
			}

			@Override
			public boolean method_5443(class_1657 p) {
				if (!(p instanceof class_3222 sp)) return false;
				if (!sp.method_37908().method_8320(pos).method_27852(BANK_ATM_BLOCK)) return false;
				double cx = pos.method_10263() + 0.5;
				double cy = pos.method_10264() + 0.5;
				double cz = pos.method_10260() + 0.5;
				return sp.method_5649(cx, cy, cz) <= 64.0;
			}
		};

		List<class_1799> contents = BankAtmStore.getContents(world, pos);
		// Stored stacks go into slots 1 to 26, so at most 26 are loaded and slot 0 stays free for
		// the card.
		for (int i = 0; i < Math.min(contents.size(), container.method_5439() - 1); i++) {
			container.method_5447(i + 1, contents.get(i).method_7972());
		}

		class_3908 provider = new class_747((id, inventory, p) -> class_1707.method_19245(id, inventory, container), class_2561.method_43470("Bank ATM Deposit"));
		player.method_17355(provider);
		String ownerInfo = existingOwnerName == null || existingOwnerName.isBlank() ? "ATM kosong. Letak item bernilai untuk banker proses." : "Pemilik ATM: " + existingOwnerName + ".";
		player.method_7353(class_2561.method_43470("[BANK ATM] " + ownerInfo), true);
		player.method_7353(class_2561.method_43470("[BANK ATM] Slot kiri atas khas untuk Kad Bank. Letak kad untuk akses vault pemilik kad itu."), true);
		playBankAtmSound(world, pos, class_3417.field_15015.comp_349(), 0.35f, 1.3f);
		if (bankStaff) {
			player.method_7353(class_2561.method_43470("[BANK ATM] Berdiri dekat ATM ini dan guna tablet banker untuk simpan ke vault."), true);
		}
	}

	private void updateTrashCanVisual(class_1937 world, class_2338 pos) {
		if (world == null || pos == null) return;
		class_2680 state = world.method_8320(pos);
		if (!state.method_27852(TRASH_CAN_BLOCK)) return;

		boolean full = TrashCanStore.isFull(world, pos);
		// Blocks without a FULL property are left as they are.
		if (state.method_28498(TrashCanBlock.FULL)) {
			// Writes only when FULL actually changes, so unchanged contents cause no block update.
			if (state.method_11654(TrashCanBlock.FULL) != full) world.method_8652(pos, state.method_11657(TrashCanBlock.FULL, full), 3);
		}
	}

	private void updateBankAtmVisual(class_1937 world, class_2338 pos) {
		if (world == null || pos == null) return;
		class_2680 state = world.method_8320(pos);
		if (!state.method_27852(BANK_ATM_BLOCK)) return;

		boolean full = BankAtmStore.isFull(world, pos);
		if (state.method_28498(BankAtmBlock.FULL)) {
			if (state.method_11654(BankAtmBlock.FULL) != full) world.method_8652(pos, state.method_11657(BankAtmBlock.FULL, full), 3);
		}
	}

	private class_2338 findNearbyOwnedBankAtm(class_1937 world, class_2338 center, String targetNameRaw, int radius) {
		if (world == null || center == null) return null;
		// Target is trimmed and lowercased; a blank name returns null without scanning.
		String targetName = targetNameRaw == null ? "" : targetNameRaw.trim().toLowerCase(Locale.ROOT);
		if (targetName.isBlank()) return null;
		// Scans a cube of (2r+1)^3 positions, 1331 for radius 5, and returns the first match in y,
		// x, z order.
		for (int y = -radius; y <= radius; y++) {
			for (int x = -radius; x <= radius; x++) {
				for (int z = -radius; z <= radius; z++) {
					class_2338 pos = center.method_10069(x, y, z);
					if (!world.method_8320(pos).method_27852(BANK_ATM_BLOCK)) continue;
					if (targetName.equals(BankAtmStore.ownerNameKey(world, pos))) return pos;
				}
			}
		}
		return null;
	}

	private void playBankAtmSound(class_1937 world, class_2338 pos, class_3414 sound, float volume, float pitch) {
		if (world == null || pos == null || sound == null) return;
		world.method_8396(null, pos, sound, class_3419.field_15245, volume, pitch);
	}

	private int takeMedicQueueTicket(class_3222 player) {
		if (player == null) return 0;
		boolean staff = this.canUseMedicStaff(player);
		// Medic staff skip the rule that requires a medic counter within 4 blocks.
		if (!staff && !isNearCounter(player, MEDIC_COUNTER_BLOCK, 4)) {
			player.method_7353(class_2561.method_43470("[MEDIC] Sila guna kaunter medic untuk ambil nombor."), true);
			return 0;
		}
		int ticket = AGENCY_QUEUE.takeTicket("medic", player.method_5667());
		com.obvevia.idcardm.agency.AgencyQueueStore.Status st = AGENCY_QUEUE.status("medic");
		player.method_7353(class_2561.method_43470("[MEDIC] Nombor giliran anda: " + formatTicket(ticket) + " | Now serving: " + formatTicket(st.nowServing())), true);
		return 1;
	}

	private int callNextMedicQueue(class_3222 caller) {
		com.obvevia.idcardm.agency.AgencyQueueStore.CallResult result = AGENCY_QUEUE.callNext("medic");
		if (result.ticket() <= 0) {
			caller.method_7353(class_2561.method_43470("[MEDIC] Tiada pesakit dalam giliran."), true);
			return 0;
		}
		String msg = "[MEDIC] Now serving " + formatTicket(result.ticket()) + " | Waiting: " + result.waitingCount();
		MinecraftServer server = caller.method_51469().method_8503();
		if (server != null) {
			Set<UUID> viewers = this.collectAgencyQueueViewers(server, "medic");
			// The caller and the ticket owner get the broadcast even when they are not agency
			// members; the set keeps each player to one message.
			viewers.add(caller.method_5667());
			if (result.owner() != null) {
				viewers.add(result.owner());
			}
			for (UUID viewerId : viewers) {
				class_3222 viewer = server.method_3760().method_14602(viewerId);
				if (viewer == null) continue;
				viewer.method_7353(class_2561.method_43470(msg), true);
			}
			// The owner is messaged again after the broadcast, so the counter prompt is the last
			// thing the owner sees.
			if (result.owner() != null) {
				class_3222 owner = server.method_3760().method_14602(result.owner());
				if (owner != null) {
					owner.method_7353(class_2561.method_43470("[MEDIC] Sila ke kaunter sekarang: " + formatTicket(result.ticket())), true);
				}
			}
		}
		AuditLogger.log("medic_queue_next", caller.method_5477().getString(), "", "ticket=" + result.ticket() + ";waiting=" + result.waitingCount());
		return 1;
	}

	private String formatTicket(int ticket) {
		// Only positive tickets are shown, as "M-7"; zero or a negative value shows "-".
		return ticket > 0 ? "M-" + ticket : "-";
	}

	private String normalizeQueueAgency(String raw) {
		if (raw == null) return "";
		// Spaces and hyphens become underscores first, so "Pokemon League" reaches the alias check
		// as "pokemon_league".
		String v = raw.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
		if (v.equals("sevene") || v.equals("shop")) v = "7e";
		if (v.equals("hospital") || v.equals("jkrk") || v.equals("klinik")) v = "medic";
		if (v.equals("pokemon_league")) v = "pokemon";
		if (v.equals("banker")) v = "bank";
		if (v.equals("lhdn") || v.equals("ssm") || v.equals("lhdnssm") || v.equals("lhdn/ssm")) v = "jpn";
		// Aliases are applied before lookup; core agencies win over service agencies, and an
		// unknown name gives "".
		String core = AgencyPermissionStore.normalizeCoreAgency(v);
		if (!core.isBlank()) return core;
		String service = AgencyServiceStore.normalizeAgency(v);
		return service.isBlank() ? "" : service;
	}

	private boolean isHospitalAgencyInput(String rawAgency) {
		return "medic".equals(AgencyServiceStore.normalizeAgency(rawAgency));
	}

	private boolean canManageQueueAgency(class_3222 player, String agency) {
		if (player == null || agency == null || agency.isBlank()) return false;
		// Permission level 2 passes for every agency without a membership check.
		if (player.method_5687(2)) return true;
		String core = AgencyPermissionStore.normalizeCoreAgency(agency);
		if (!core.isBlank()) return AgencyPermissionStore.canManageCoreAgency(player, core);
		return AgencyPermissionStore.canManageServiceAgency(player, agency);
	}

	private int takeAgencyQueueTicket(class_3222 player, String agency) {
		int ticket = AGENCY_QUEUE.takeTicket(agency, player.method_5667());
		com.obvevia.idcardm.agency.AgencyQueueStore.Status st = AGENCY_QUEUE.status(agency);
		player.method_7353(class_2561.method_43470("[QUEUE] " + agency.toUpperCase(Locale.ROOT) + " nombor anda: " + formatQueueTicket(agency, ticket) + " | Now: " + formatQueueTicket(agency, st.nowServing())), true);
		// Reports success only when a positive ticket was issued.
		return ticket > 0 ? 1 : 0;
	}

	private int callNextAgencyQueue(class_3222 caller, String agency) {
		com.obvevia.idcardm.agency.AgencyQueueStore.CallResult result = AGENCY_QUEUE.callNext(agency);
		if (result.ticket() <= 0) {
			caller.method_7353(class_2561.method_43470("[QUEUE] Tiada giliran untuk " + agency.toUpperCase(Locale.ROOT)), true);
			return 0;
		}
		String msg = "[QUEUE] " + agency.toUpperCase(Locale.ROOT) + " now serving " + formatQueueTicket(agency, result.ticket()) + " | Waiting: " + result.waitingCount();
		MinecraftServer server = caller.method_51469().method_8503();
		if (server != null) {
			Set<UUID> viewers = collectAgencyQueueViewers(server, agency);
			viewers.add(caller.method_5667());
			if (result.owner() != null) viewers.add(result.owner());
			for (UUID viewerId : viewers) {
				class_3222 viewer = server.method_3760().method_14602(viewerId);
				if (viewer != null) viewer.method_7353(class_2561.method_43470(msg), true);
			}
			if (result.owner() != null) {
				class_3222 owner = server.method_3760().method_14602(result.owner());
				if (owner != null) {
					owner.method_7353(class_2561.method_43470("[QUEUE] Sila ke kaunter " + agency.toUpperCase(Locale.ROOT) + " sekarang: " + formatQueueTicket(agency, result.ticket())), true);
				}
			}
		}
		AuditLogger.log("agency_queue_next", caller.method_5477().getString(), "", "agency=" + agency + ";ticket=" + result.ticket() + ";waiting=" + result.waitingCount());
		return 1;
	}

	private Set<UUID> collectAgencyQueueViewers(MinecraftServer server, String agency) {
		Set<UUID> viewers = new HashSet<>();
		if (server == null) return viewers;
		String core = AgencyPermissionStore.normalizeCoreAgency(agency);
		if (!core.isBlank()) {
			// Core agencies without a member list here get an empty set.
			Set<String> memberIds = switch (core) {
				case "polis" -> AgencyPermissionStore.listPolis();
				case "jpj" -> AgencyPermissionStore.listJpj();
				case "jpn" -> AgencyPermissionStore.listJpn();
				case "7e" -> AgencyPermissionStore.listSevenE();
				case "pokemon" -> AgencyPermissionStore.listPokemonLeague();
				default -> Set.<String>of();
			};
			for (String raw : memberIds) {
				// A malformed stored id is skipped so the other members are still notified.
				try {
					viewers.add(UUID.fromString(raw));
				}
				catch (Exception ignored) {
					// ignore malformed store entries
				}
			}
			return viewers;
		}
		for (String raw : AgencyPermissionStore.listServiceAgency(agency)) {
			try {
				viewers.add(UUID.fromString(raw));
			}
			catch (Exception ignored) {
				// ignore malformed store entries
			}
		}
		return viewers;
	}

	private String formatQueueTicket(String agency, int ticket) {
		if (ticket <= 0) return "-";
		// The agency is normalised first, so "hospital" with ticket 12 gives "M-12"; unknown
		// agencies use "Q".
		String prefix = switch (normalizeQueueAgency(agency)) {
			case "polis" -> "P";
			case "jpj" -> "J";
			case "jpn" -> "N";
			case "medic" -> "M";
			case "bomba" -> "B";
			case "mprk" -> "K";
			case "7e" -> "S";
			case "pokemon" -> "G";
			default -> "Q";
		};
		return prefix + "-" + ticket;
	}

	private int executeGiveCommand(CommandContext<class_2168> ctx) throws CommandSyntaxException {
		return this.executeGiveCommand(ctx.getSource(), class_2186.method_9315(ctx, "player"), StringArgumentType.getString(ctx, "type"));
	}

}
