package com.obvevia.idcardm;
import com.obvevia.idcardm.net.OpenTeleportTerminalAdminS2CPayload;
import com.obvevia.idcardm.net.TeleportTerminalAdminActionC2SPayload;
import com.obvevia.idcardm.store.TeleportTerminalStore;
import com.obvevia.idcardm.transport.TeleportTerminalMenu;

import net.fabricmc.api.ModInitializer;

public class IDCardM implements ModInitializer {
	public static final net.minecraft.class_1792 MADANI_TERMINAL_PASS_10 = registerTerminalPass(
			"madani_terminal_pass_10",
			10,
			"Pas terminal Madani bermusim.",
			"Untuk terminal public. Baki penggunaan ikut durabiliti.",
			0x8decff,
			0xd6e8ef,
			false
	);
	public static final net.minecraft.class_1792 MADANI_TERMINAL_PASS_20 = registerTerminalPass(
			"madani_terminal_pass_20",
			20,
			"Pas terminal Madani bermusim.",
			"Untuk terminal public. Baki penggunaan ikut durabiliti.",
			0x68d9ff,
			0xcdeaff,
			false
	);
	public static final net.minecraft.class_1792 MADANI_TERMINAL_PASS_30 = registerTerminalPass(
			"madani_terminal_pass_30",
			30,
			"Pas terminal Madani bermusim.",
			"Untuk terminal public. Baki penggunaan ikut durabiliti.",
			0x4dcbff,
			0xc5f0ff,
			true
	);
	public static final net.minecraft.class_1792 RKIAN_TERMINAL_PASS_10 = registerTerminalPass(
			"rkian_terminal_pass_10",
			10,
			"Pas terminal RKian bermusim.",
			"Untuk terminal private/custom. Perlu permission terminal.",
			0xffd87a,
			0xffeec1,
			true
	);
	public static final net.minecraft.class_1792 RKIAN_TERMINAL_PASS_20 = registerTerminalPass(
			"rkian_terminal_pass_20",
			20,
			"Pas terminal RKian bermusim.",
			"Untuk terminal private/custom. Perlu permission terminal.",
			0xffc95a,
			0xfff0c9,
			true
	);
	public static final net.minecraft.class_1792 RKIAN_TERMINAL_PASS_30 = registerTerminalPass(
			"rkian_terminal_pass_30",
			30,
			"Pas terminal RKian bermusim.",
			"Untuk terminal private/custom. Perlu permission terminal.",
			0xffbc39,
			0xfff4d6,
			true
	);

	private int teleportTerminalScanTick = 0;
	private final java.util.Map<java.util.UUID, String> activeTeleportTerminalContacts = new java.util.HashMap<>();
	private final java.util.Map<java.util.UUID, Integer> teleportTerminalCooldowns = new java.util.HashMap<>();

	private record TeleportDestination(String label, String dimensionId, net.minecraft.class_2338 destination, TeleportTerminalStore.AccessMode accessMode, boolean isSpawn, java.util.List<String> allowedPlayers) {
		/**
		 * With this constructor the allowed list is empty, so a CUSTOM destination built this way
		 * admits no one through isAllowed.
		 */
		private TeleportDestination(String label, String dimensionId, net.minecraft.class_2338 destination, TeleportTerminalStore.AccessMode accessMode, boolean isSpawn) {
			this(label, dimensionId, destination, accessMode, isSpawn, java.util.List.of());
		}

		private boolean requiresPremiumTicket() {
			return accessMode != TeleportTerminalStore.AccessMode.PUBLIC;
		}

		/**
		 * Blank names never match. The query is trimmed and compared case-insensitively, while the
		 * stored names are compared as they are.
		 */
		private boolean isAllowed(String playerName) {
			if (playerName == null || playerName.isBlank()) {
				return false;
			}

			for (String allowed : allowedPlayers) {
				if (allowed != null && allowed.equalsIgnoreCase(playerName.trim())) {
					return true;
				}
			}

			return false;
		}
	}

	private void tickTeleportTerminals(net.minecraft.server.MinecraftServer server) {
		if (server == null) {
			return;
		}

		// Cooldowns count down every tick; terminal contact is only scanned every 5 ticks.
		teleportTerminalScanTick++;
		// The loop runs over a copy because entries are removed or overwritten inside it. A
		// cooldown of 20 is removed on the 20th tick after it was set, and Math.max keeps a stray
		// non-positive value from going below zero.
		for (java.util.Map.Entry<java.util.UUID, Integer> entry : new java.util.ArrayList<>(teleportTerminalCooldowns.entrySet())) {
			int next = Math.max(0, entry.getValue() - 1);
			if (next <= 0) {
				teleportTerminalCooldowns.remove(entry.getKey());
			} else {
				teleportTerminalCooldowns.put(entry.getKey(), next);
			}
		}

		if (teleportTerminalScanTick < 5) {
			return;
		}
		teleportTerminalScanTick = 0;

		for (net.minecraft.class_3222 player : server.method_3760().method_14571()) {
			if (player == null || player.method_7325()) {
				continue;
			}

			net.minecraft.class_2338 terminalPos = findTouchedTeleportTerminal(player);
			if (terminalPos == null) {
				// Stepping off every terminal clears the record, so walking back onto the same
				// block opens the menu again.
				activeTeleportTerminalContacts.remove(player.method_5667());
				continue;
			}

			// The key joins the dimension and the coordinates, e.g. "<dimension>|10,64,-3". The
			// same coordinates in two dimensions are different terminals.
			String terminalKey = player.method_37908().method_27983().method_29177() + "|" + terminalPos.method_10263() + "," + terminalPos.method_10264() + "," + terminalPos.method_10260();
			// While the cooldown runs, the player's current terminal is still recorded. When the
			// cooldown ends on the same block, the key matches and the menu stays closed until the
			// player steps off or moves to another terminal.
			if (teleportTerminalCooldowns.getOrDefault(player.method_5667(), 0) > 0) {
				activeTeleportTerminalContacts.put(player.method_5667(), terminalKey);
				continue;
			}

			// Only open the menu again once the player has stepped onto a different terminal.
			String lastKey = activeTeleportTerminalContacts.get(player.method_5667());
			if (terminalKey.equals(lastKey)) {
				continue;
			}

			activeTeleportTerminalContacts.put(player.method_5667(), terminalKey);
			openTeleportTerminalMenu(player, terminalPos);
		}
	}

	private net.minecraft.class_2338 findTouchedTeleportTerminal(net.minecraft.class_3222 player) {
		if (player == null) {
			return null;
		}

		net.minecraft.class_2338 feet = player.method_24515();
		// The block at the feet is checked first, then the one below. Standing inside or on top of
		// a terminal both count, and the feet position wins if both are terminals.
		if (player.method_37908().method_8320(feet).method_27852(TELEPORT_TERMINAL_BLOCK)) {
			return feet;
		}

		net.minecraft.class_2338 below = feet.method_10074();
		if (player.method_37908().method_8320(below).method_27852(TELEPORT_TERMINAL_BLOCK)) {
			return below;
		}

		return null;
	}

	private void openTeleportTerminalMenu(net.minecraft.class_3222 player, net.minecraft.class_2338 currentPos) {
		if (player == null || currentPos == null || !(player.method_37908() instanceof net.minecraft.class_3218 serverLevel)) {
			return;
		}

		boolean registered = TeleportTerminalStore.ensureRegistered(serverLevel, currentPos);
		// A false from ensureRegistered alone is not a failure, because the terminal may already
		// be registered. Only when indexOf also finds nothing is the limit treated as full.
		if (!registered && TeleportTerminalStore.indexOf(serverLevel, currentPos) < 0) {
			player.method_7353(net.minecraft.class_2561.method_43470("[TERMINAL] Had maksimum terminal fizikal sudah penuh."), true);
			// Each exit that shows a message also sets a 20-tick cooldown, so the message is not
			// repeated on every 5-tick scan.
			teleportTerminalCooldowns.put(player.method_5667(), 20);
			return;
		}

		java.util.List<TeleportDestination> destinations = buildVisibleTeleportDestinations(player);
		if (destinations.isEmpty()) {
			player.method_7353(net.minecraft.class_2561.method_43470("[TERMINAL] Tiada terminal tersedia untuk anda."), true);
			teleportTerminalCooldowns.put(player.method_5667(), 20);
			return;
		}

		java.util.List<TeleportTerminalMenu.TerminalOption> options = new java.util.ArrayList<>();
		for (TeleportDestination destination : destinations) {
			String suffix = switch (destination.accessMode) {
				case PRIVATE -> " [Private]";
				case CUSTOM -> " [Custom]";
				case PUBLIC -> "";
			};
			// Spawn destinations take the SPAWN kind regardless of access mode, but the access
			// suffix is still added to their label.
			TeleportTerminalMenu.OptionKind kind = destination.isSpawn
				? TeleportTerminalMenu.OptionKind.SPAWN
				: switch (destination.accessMode) {
					case PRIVATE -> TeleportTerminalMenu.OptionKind.PRIVATE;
					case CUSTOM -> TeleportTerminalMenu.OptionKind.CUSTOM;
					case PUBLIC -> TeleportTerminalMenu.OptionKind.PUBLIC;
				};
			options.add(new TeleportTerminalMenu.TerminalOption(destination.label + suffix, kind));
		}

		// The menu reports a position in options. Options are built in the same order as
		// destinations, so that position indexes the captured destinations list directly.
		player.method_17355(new net.minecraft.class_747((syncId, inv, p) ->
				new TeleportTerminalMenu(syncId, inv, options, index -> {
					// The index comes from the menu, so out-of-range values are ignored rather
					// than thrown.
					if (index < 0 || index >= destinations.size()) {
						return;
					}
					// The destination list is the one captured when the menu opened. Access is
					// checked again inside teleportPlayerToTerminal because tickets or permissions
					// may have changed since then.
					teleportPlayerToTerminal(player, destinations.get(index), currentPos);
				}), net.minecraft.class_2561.method_43470("Terminal Teleport")));
		player.method_7353(net.minecraft.class_2561.method_43470("[TERMINAL] Pilih destinasi. Caj ikut jarak perjalanan."), true);
		teleportTerminalCooldowns.put(player.method_5667(), 20);
	}

	private boolean handleTeleportTerminalAdminUse(net.minecraft.class_3222 player, net.minecraft.class_1937 world, net.minecraft.class_2338 pos) {
		if (player == null || world == null || pos == null) {
			return false;
		}

		// Returning false means nothing was done here. Once these checks pass, the method returns
		// true even when registration fails.
		if (!player.method_5715() || !(world instanceof net.minecraft.class_3218 serverLevel) || !player.method_5687(2)) {
			return false;
		}

		boolean registered = TeleportTerminalStore.ensureRegistered(serverLevel, pos);
		if (!registered && TeleportTerminalStore.indexOf(serverLevel, pos) < 0) {
			player.method_7353(net.minecraft.class_2561.method_43470("[TERMINAL] Gagal daftar. Had maksimum terminal fizikal sudah penuh."), true);
			return true;
		}

		net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.send(player, new OpenTeleportTerminalAdminS2CPayload(
				serverLevel.method_27983().method_29177().toString(),
				pos.method_10263(),
				pos.method_10264(),
				pos.method_10260(),
				TeleportTerminalStore.displayName(serverLevel, pos),
				TeleportTerminalStore.accessMode(serverLevel, pos).name().toLowerCase(java.util.Locale.ROOT),
				String.join(", ", TeleportTerminalStore.customAllowedPlayers(serverLevel, pos))
		));
		return true;
	}

	private void teleportPlayerToTerminal(net.minecraft.class_3222 player, TeleportDestination destination, net.minecraft.class_2338 currentPos) {
		if (player == null || destination == null || destination.label == null || destination.label.isBlank()) {
			return;
		}

		// The cooldown is set before any check, so denied or failed selections also start the
		// 20-tick wait.
		teleportTerminalCooldowns.put(player.method_5667(), 20);
		if (!canUseTeleportDestination(player, destination)) {
			player.method_7353(net.minecraft.class_2561.method_43470(accessDeniedMessage(destination.accessMode)), true);
			return;
		}

		// PRIVATE and CUSTOM destinations both need a premium-kind ticket; only PUBLIC takes the
		// ordinary kind.
		boolean premiumDestination = destination.requiresPremiumTicket();
		if (!hasAccessTicketForDestination(player, premiumDestination)) {
			player.method_7353(net.minecraft.class_2561.method_43470(premiumDestination
					? "[TERMINAL] Perlukan Premium Terminal Ticket atau RKian Terminal Pass untuk guna terminal ini."
					: "[TERMINAL] Perlukan Terminal Ticket atau Madani Terminal Pass untuk guna terminal ini."), true);
			return;
		}

		// The spawn branch skips the null-destination and already-here checks that other
		// destinations get below.
		if (destination.isSpawn) {
			net.minecraft.server.MinecraftServer server = player.method_51469().method_8503();
			if (server == null) {
				return;
			}
			int fare = calculateTerminalFare(player, destination.dimensionId, destination.destination, currentPos);
			// The fare is taken before the ticket. If the ticket cannot be used, the fare is given
			// back, so the player never loses one without the other.
			if (!consumeTeleportFare(player, fare)) {
				player.method_7353(net.minecraft.class_2561.method_43470("[TERMINAL] Perlukan " + fare + " diamond block untuk guna terminal ini."), true);
				return;
			}
			if (!consumeAccessTicket(player, premiumDestination)) {
				restoreTeleportFare(player, fare);
				player.method_7353(net.minecraft.class_2561.method_43470(premiumDestination
						? "[TERMINAL] Gagal guna Premium Terminal Ticket / RKian Terminal Pass."
						: "[TERMINAL] Gagal guna Terminal Ticket / Madani Terminal Pass."), true);
				return;
			}
			teleportPlayerToPosition(player, destination.label, destination.dimensionId, destination.destination, fare);
			return;
		}

		if (destination.destination == null || destination.dimensionId == null || destination.dimensionId.isBlank()) {
			player.method_7353(net.minecraft.class_2561.method_43470("[TERMINAL] Destinasi terminal ini tidak sah."), true);
			return;
		}

		String currentDimensionId = player.method_37908().method_27983().method_29177().toString();
		// With a null currentPos this check is skipped and the trip is charged normally.
		if (currentPos != null && destination.dimensionId.equals(currentDimensionId) && destination.destination.equals(currentPos)) {
			player.method_7353(net.minecraft.class_2561.method_43470("[TERMINAL] Anda sudah berada di " + destination.label + "."), true);
			return;
		}

		int fare = calculateTerminalFare(player, destination.dimensionId, destination.destination, currentPos);
		if (!consumeTeleportFare(player, fare)) {
			player.method_7353(net.minecraft.class_2561.method_43470("[TERMINAL] Perlukan " + fare + " diamond block untuk guna terminal ini."), true);
			return;
		}
		if (!consumeAccessTicket(player, premiumDestination)) {
			restoreTeleportFare(player, fare);
			player.method_7353(net.minecraft.class_2561.method_43470(premiumDestination
					? "[TERMINAL] Gagal guna Premium Terminal Ticket / RKian Terminal Pass."
					: "[TERMINAL] Gagal guna Terminal Ticket / Madani Terminal Pass."), true);
			return;
		}

		teleportPlayerToPosition(player, destination.label, destination.dimensionId, destination.destination, fare);
	}

	private java.util.List<TeleportDestination> buildVisibleTeleportDestinations(net.minecraft.class_3222 player) {
		java.util.List<TeleportDestination> destinations = new java.util.ArrayList<>();
		if (player == null) {
			return destinations;
		}

		java.util.List<TeleportTerminalStore.TerminalEntry> terminals = TeleportTerminalStore.terminals();
		// The loop index is passed to effectiveName, so a label can depend on the entry's position
		// in the store list.
		for (int i = 0; i < terminals.size(); i++) {
			TeleportTerminalStore.TerminalEntry entry = terminals.get(i);
			if (entry == null || !canSeeTeleportTerminal(player, entry)) {
				continue;
			}

			destinations.add(new TeleportDestination(
					entry.effectiveName(i),
					entry.dimensionId,
					entry.blockPos(),
					entry.accessMode(),
					false,
					entry.allowedPlayers()
			));
		}

		return destinations;
	}

	/**
	 * PRIVATE terminals are open to players passing method_5687(2) or to anyone holding a
	 * premium-kind ticket, even a pass with uses left.
	 */
	private boolean canAccessPrivateTeleportTerminals(net.minecraft.class_3222 player) {
		return player != null && (player.method_5687(2) || hasAnyAccessTicket(player, true));
	}

	private boolean canSeeTeleportTerminal(net.minecraft.class_3222 player, TeleportTerminalStore.TerminalEntry entry) {
		if (player == null || entry == null) {
			return false;
		}

		if (player.method_5687(2)) {
			return true;
		}

		return switch (entry.accessMode()) {
			case PUBLIC -> true;
			case PRIVATE -> canAccessPrivateTeleportTerminals(player);
			// Visibility reads the allowed names from the store entry. Use at the CUSTOM case in
			// canUseTeleportDestination reads the list copied into TeleportDestination when the
			// menu opened.
			case CUSTOM -> entry.allowsPlayer(player.method_7334().getName());
		};
	}

	private boolean canUseTeleportDestination(net.minecraft.class_3222 player, TeleportDestination destination) {
		if (player == null || destination == null) {
			return false;
		}

		if (player.method_5687(2)) {
			return true;
		}

		return switch (destination.accessMode) {
			case PUBLIC -> true;
			case PRIVATE -> canAccessPrivateTeleportTerminals(player);
			case CUSTOM -> destination.isAllowed(player.method_7334().getName());
		};
	}

	private String accessDeniedMessage(TeleportTerminalStore.AccessMode accessMode) {
		return switch (accessMode) {
			case PRIVATE -> "[TERMINAL] Terminal ini private. Perlukan Premium Terminal Ticket atau RKian Terminal Pass.";
			case CUSTOM -> "[TERMINAL] Anda tiada permission untuk terminal custom ini.";
			case PUBLIC -> "[TERMINAL] Anda tidak dibenarkan ke terminal ini.";
		};
	}

	private boolean hasAccessTicketForDestination(net.minecraft.class_3222 player, boolean privateDestination) {
		return hasAnyAccessTicket(player, privateDestination);
	}

	private boolean consumeAccessTicket(net.minecraft.class_3222 player, boolean privateDestination) {
		if (player == null) {
			return false;
		}

		// Stacks in field_7547 are tried before field_7544. The first matching non-empty stack is
		// the one used.
		for (net.minecraft.class_1799 stack : player.method_31548().field_7547) {
			if (isMatchingAccessTicket(stack, privateDestination) && consumeSingleAccessTicketUse(player, stack)) {
				return true;
			}
		}

		for (net.minecraft.class_1799 stack : player.method_31548().field_7544) {
			if (isMatchingAccessTicket(stack, privateDestination) && consumeSingleAccessTicketUse(player, stack)) {
				return true;
			}
		}

		return false;
	}

	private boolean hasAnyAccessTicket(net.minecraft.class_3222 player, boolean privateDestination) {
		if (player == null) {
			return false;
		}

		for (net.minecraft.class_1799 stack : player.method_31548().field_7547) {
			if (isMatchingAccessTicket(stack, privateDestination)) {
				return true;
			}
		}
		for (net.minecraft.class_1799 stack : player.method_31548().field_7544) {
			if (isMatchingAccessTicket(stack, privateDestination)) {
				return true;
			}
		}
		return false;
	}

	private boolean isMatchingAccessTicket(net.minecraft.class_1799 stack, boolean privateDestination) {
		if (stack == null || stack.method_7960()) {
			return false;
		}

		net.minecraft.class_1792 item = stack.method_7909();
		// The two ticket sets never overlap. A premium ticket or RKian pass does not satisfy a
		// public destination, and a Madani pass or plain ticket does not satisfy a private or
		// custom one.
		if (privateDestination) {
			return item == PREMIUM_TERMINAL_TICKET
					|| item == RKIAN_TERMINAL_PASS_10
					|| item == RKIAN_TERMINAL_PASS_20
					|| item == RKIAN_TERMINAL_PASS_30;
		}

		return item == TERMINAL_TICKET
				|| item == MADANI_TERMINAL_PASS_10
				|| item == MADANI_TERMINAL_PASS_20
				|| item == MADANI_TERMINAL_PASS_30;
	}

	private boolean consumeSingleAccessTicketUse(net.minecraft.class_3222 player, net.minecraft.class_1799 stack) {
		if (player == null || stack == null || stack.method_7960()) {
			return false;
		}

		// Damageable passes lose one durability per use and break on the last one; plain tickets are consumed.
		if (stack.method_7963()) {
			// Worked example with a maximum of 10: damage 8 becomes 9. At damage 9 the next value
			// is 10, which reaches the maximum, so the stack is shrunk instead. That gives 10 uses
			// in total.
			int nextDamage = stack.method_7919() + 1;
			if (nextDamage >= stack.method_7936()) {
				stack.method_7934(1);
				player.method_51469().method_8396(null,
						player.method_24515(),
						net.minecraft.class_3417.field_15102,
						net.minecraft.class_3419.field_15248,
						0.6F,
						1.35F);
				player.method_51469().method_14199(net.minecraft.class_2398.field_11251,
						player.method_23317(),
						player.method_23318() + 1.0,
						player.method_23321(),
						8,
						0.15,
						0.2,
						0.15,
						0.01);
				player.method_7353(net.minecraft.class_2561.method_43470("[PASS] Terminal pass anda hangus selepas penggunaan terakhir."), true);
			} else {
				stack.method_7974(nextDamage);
			}
		} else {
			stack.method_7934(1);
		}

		player.method_31548().method_5431();
		return true;
	}

	private void handleTeleportTerminalAdminAction(net.minecraft.class_3222 requester, TeleportTerminalAdminActionC2SPayload payload) {
		if (requester == null || payload == null) {
			return;
		}

		// The payload comes from the client, so the permission check is repeated here, independent
		// of how the admin screen was opened.
		if (!requester.method_5687(2)) {
			notifySuspiciousActivity(requester, "Unauthorized teleport terminal admin action");
			return;
		}

		net.minecraft.class_3218 level = findServerLevelByDimensionId(requester.method_5682(), payload.dimensionId());
		if (level == null) {
			requester.method_43496(net.minecraft.class_2561.method_43470("[TERMINAL] Dimension terminal tidak dijumpai."));
			return;
		}

		net.minecraft.class_2338 pos = new net.minecraft.class_2338(payload.x(), payload.y(), payload.z());
		// The coordinates come from the payload and must still hold a terminal block before
		// anything is registered or changed.
		if (!level.method_8320(pos).method_27852(TELEPORT_TERMINAL_BLOCK)) {
			requester.method_43496(net.minecraft.class_2561.method_43470("[TERMINAL] Block terminal ini sudah tiada."));
			return;
		}

		boolean registered = TeleportTerminalStore.ensureRegistered(level, pos);
		if (!registered && TeleportTerminalStore.indexOf(level, pos) < 0) {
			requester.method_43496(net.minecraft.class_2561.method_43470("[TERMINAL] Gagal simpan. Had maksimum terminal fizikal sudah penuh."));
			return;
		}

		String displayName = sanitizeTerminalDisplayName(payload.displayName());
		TeleportTerminalStore.AccessMode accessMode = TeleportTerminalStore.AccessMode.fromId(payload.accessMode());
		java.util.List<String> allowedPlayers = parseTerminalAllowedPlayers(payload.allowedPlayersCsv());
		// CUSTOM with no names is rejected before the store is touched, so this path never saves a
		// custom terminal that admits nobody.
		if (accessMode == TeleportTerminalStore.AccessMode.CUSTOM && allowedPlayers.isEmpty()) {
			requester.method_43496(net.minecraft.class_2561.method_43470("[TERMINAL] Mode custom perlukan sekurang-kurangnya satu username."));
			return;
		}

		TeleportTerminalStore.updateTerminal(level, pos, displayName, accessMode, allowedPlayers);
		String terminalLabel = displayName.isBlank() ? "Terminal ini" : "Terminal '" + displayName + "'";
		String detail = switch (accessMode) {
			case PRIVATE -> "PRIVATE";
			case CUSTOM -> "CUSTOM [" + String.join(", ", allowedPlayers) + "]";
			case PUBLIC -> "PUBLIC";
		};
		requester.method_43496(net.minecraft.class_2561.method_43470("[TERMINAL] " + terminalLabel + " disimpan sebagai " + detail + "."));
	}

}
