package com.obvevia.idcardm;
import com.obvevia.idcardm.net.OpenDatabaseUiS2CPayload;
import com.obvevia.idcardm.store.BountyHunterStore;
import com.obvevia.idcardm.store.PresidentialElectionStore;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public class IDCardM implements ModInitializer {

	/**
	 * Only "list" and the whole "admin" branch carry the method_9259(2) gate. register,
	 * unregister, status and ui have no requires filter, so any source reaches them.
	 */
	private LiteralArgumentBuilder<class_2168> buildBountyCommand() {
	return class_2170.method_9247("bounty")
		.then(
			class_2170.method_9247("hunter")
				.then(
					class_2170.method_9247("register")
						.executes(ctx -> {
							class_3222 player = ctx.getSource().method_9207();
							// A false result from register is reported as "already registered", so
							// registering twice is harmless and still returns 1.
							boolean added = BountyHunterStore.register(player.method_5667());
							if (added) {
								ctx.getSource().method_9226(() -> class_2561.method_43470("[BOUNTY] Anda telah daftar sebagai Pokemon Hunter."), false);
							} else {
								ctx.getSource().method_9226(() -> class_2561.method_43470("[BOUNTY] Anda sudah berdaftar sebagai Pokemon Hunter."), false);
							}
							return 1;
						})
				)
				.then(
					class_2170.method_9247("unregister")
						.executes(ctx -> {
							class_3222 player = ctx.getSource().method_9207();
							// A false result from unregister is reported as "not registered", and
							// the command still returns 1.
							boolean removed = BountyHunterStore.unregister(player.method_5667());
							if (removed) {
								ctx.getSource().method_9226(() -> class_2561.method_43470("[BOUNTY] Pendaftaran Pokemon Hunter dibatalkan."), false);
							} else {
								ctx.getSource().method_9226(() -> class_2561.method_43470("[BOUNTY] Anda belum berdaftar sebagai Pokemon Hunter."), false);
							}
							return 1;
						})
				)
				.then(
					class_2170.method_9247("list")
						.requires(src -> src.method_9259(2))
						.executes(ctx -> {
							// Prints the count line first, then one line per id. An empty set
							// prints only the count 0.
							Set<String> ids = BountyHunterStore.list();
							ctx.getSource().method_9226(() -> class_2561.method_43470("[BOUNTY] Hunter berdaftar: " + ids.size()), false);
							for (String id : ids) {
								ctx.getSource().method_9226(() -> class_2561.method_43470(" - " + id), false);
							}
							return 1;
						})
				)
		)
		.then(
			class_2170.method_9247("status")
				.executes(this::executeBountyStatus)
		)
		.then(
			class_2170.method_9247("ui")
				.then(class_2170.method_9247("status").executes(this::executeBountyUiStatus))
				.then(class_2170.method_9247("on").executes(ctx -> executeBountyUiToggle(ctx, true)))
				.then(class_2170.method_9247("off").executes(ctx -> executeBountyUiToggle(ctx, false)))
		)
		.then(
			class_2170.method_9247("admin")
				.requires(src -> src.method_9259(2))
				.then(
					class_2170.method_9247("start")
						.then(
							class_2170.method_9247("player")
								.executes(ctx -> executeBountyAdminStartPlayer(ctx, null))
								.then(
									class_2170.method_9244("target", class_2186.method_9305())
										.executes(ctx -> executeBountyAdminStartPlayer(ctx, class_2186.method_9315(ctx, "target")))
								)
						)
						.then(
							class_2170.method_9247("cobblemon")
								.executes(ctx -> executeBountyAdminStartCobblemon(ctx, null))
								.then(
									class_2170.method_9244("species", StringArgumentType.greedyString())
										.executes(ctx -> executeBountyAdminStartCobblemon(ctx, StringArgumentType.getString(ctx, "species")))
								)
						)
				)
				.then(
					class_2170.method_9247("start_cobblemon")
						.executes(ctx -> {
							// This does the same as "admin start cobblemon" with no species, but
							// has its own failure text. The result is 0 on failure, so the command
							// result shows it.
							boolean started = startCobblemonBounty(ctx.getSource().method_9211(), null);
							ctx.getSource().method_9226(() -> class_2561.method_43470(started
								? "[BOUNTY] Cobblemon bounty dimulakan."
								: "[BOUNTY] Gagal mula cobblemon bounty (tiada player online/tiada cobblemon)."), false);
							return started ? 1 : 0;
						})
				)
				.then(
					class_2170.method_9247("start_player")
						.executes(ctx -> {
							// This does the same as "admin start player" with no target. The
							// result is 0 on failure.
							boolean started = startPlayerBounty(ctx.getSource().method_9211(), null);
							ctx.getSource().method_9226(() -> class_2561.method_43470(started
								? "[BOUNTY] Player bounty dimulakan."
								: "[BOUNTY] Gagal mula player bounty (tiada hunter/target sesuai)."), false);
							return started ? 1 : 0;
						})
				)
				.then(
					class_2170.method_9247("stop")
						.executes(ctx -> {
							stopAllBounties(ctx.getSource().method_9211());
							ctx.getSource().method_9226(() -> class_2561.method_43470("[BOUNTY] Semua bounty aktif dihentikan."), false);
							return 1;
						})
				)
		);
}

/**
 * A null forcedTarget means no target was given, and the label is then left empty.
 */
private int executeBountyAdminStartPlayer(CommandContext<class_2168> ctx, class_3222 forcedTarget) {
	var server = ctx.getSource().method_9211();
	boolean started = startPlayerBounty(server, forcedTarget);
	String label = forcedTarget == null ? "" : (" target=" + forcedTarget.method_5477().getString());
	ctx.getSource().method_9226(() -> class_2561.method_43470(started
		? "[BOUNTY] Player bounty dimulakan." + label
		: "[BOUNTY] Gagal mula player bounty (sudah aktif/target tidak sah)."), false);
	return started ? 1 : 0;
}

private int executeBountyAdminStartCobblemon(CommandContext<class_2168> ctx, String forcedSpeciesRaw) {
	var server = ctx.getSource().method_9211();
	// A null species becomes "" so the blank checks below cannot fail on null. A blank or
	// whitespace-only species is passed on as null, the same as giving no species.
	String forcedSpecies = forcedSpeciesRaw == null ? "" : forcedSpeciesRaw.trim();
	boolean started = startCobblemonBounty(server, forcedSpecies.isBlank() ? null : forcedSpecies);
	String label = forcedSpecies.isBlank() ? "" : (" species=" + forcedSpecies);
	ctx.getSource().method_9226(() -> class_2561.method_43470(started
		? "[BOUNTY] Cobblemon bounty dimulakan." + label
		: "[BOUNTY] Gagal mula cobblemon bounty (sudah aktif/tiada player online/tiada cobblemon)."), false);
	return started ? 1 : 0;
}

	private LiteralArgumentBuilder<class_2168> buildTaxCommand() {
		return class_2170.method_9247("tax")
			.then(
				class_2170.method_9247("status")
					.executes(this::executeTaxStatus)
			)
			.then(
				class_2170.method_9247("pay")
					.executes(this::executeTaxPayAll)
					.then(
						class_2170.method_9244("amount", IntegerArgumentType.integer(1))
							.executes(this::executeTaxPayAmount)
					)
			)
			.then(
				class_2170.method_9247("admin")
					.requires(src -> src.method_9259(2))
					.then(
						class_2170.method_9247("process_now")
							.executes(ctx -> {
								processWeeklyTaxNow(ctx.getSource().method_9211(), true);
								ctx.getSource().method_9226(() -> class_2561.method_43470("[TAX] Processing tax 3-hari dijalankan."), false);
								return 1;
							})
					)
			);
	}

	/**
	 * Election admin is gated by canManageElection, not by the method_9259 level used in bounty
	 * and tax admin.
	 */
	private LiteralArgumentBuilder<class_2168> buildElectionCommand() {
		return class_2170.method_9247("election")
			.then(
				class_2170.method_9247("ui")
					.executes(this::executeElectionOpenUi)
			)
			.then(
				class_2170.method_9247("status")
					.executes(this::executeElectionStatus)
			)
			.then(
				class_2170.method_9247("result")
					.executes(this::executeElectionResult)
			)
			.then(
				class_2170.method_9247("myvote")
					.executes(this::executeElectionMyVote)
			)
			.then(
				class_2170.method_9247("admin")
					.requires(src -> {
						// Sources that are not a class_3222 (a console, for example) never see the
						// election admin subcommands.
						if (!(src.method_9228() instanceof class_3222 player)) return false;
						return canManageElection(player);
					})
					.then(
						class_2170.method_9247("start")
							.executes(ctx -> executeElectionStart(ctx, 24, 24))
					)
					.then(
						class_2170.method_9247("start_custom")
							.then(
								class_2170.method_9244("nomination_hours", IntegerArgumentType.integer(1, 168))
									.then(
										class_2170.method_9244("voting_hours", IntegerArgumentType.integer(1, 168))
											.executes(ctx -> executeElectionStart(
												ctx,
												IntegerArgumentType.getInteger(ctx, "nomination_hours"),
												IntegerArgumentType.getInteger(ctx, "voting_hours")
											))
									)
							)
					)
					.then(
						class_2170.method_9247("close_nomination")
							.executes(this::executeElectionForceCloseNomination)
					)
					.then(
						class_2170.method_9247("close_manifesto")
							.executes(this::executeElectionForceCloseManifesto)
					)
					.then(
						class_2170.method_9247("close_vote")
							.executes(this::executeElectionForceCloseVote)
					)
					.then(
						class_2170.method_9247("announce_result")
							.executes(this::executeElectionAnnounceResult)
					)
					.then(
						class_2170.method_9247("cancel")
							.executes(this::executeElectionCancel)
					)
			);
	}

	/**
	 * Non-managers get a refusal that points them to the ballot box. Only managers are sent the
	 * "election_admin" UI payload.
	 */
	private int executeElectionOpenUi(CommandContext<class_2168> ctx) throws CommandSyntaxException {
		class_3222 player = ctx.getSource().method_9207();
		if (!canManageElection(player)) {
			player.method_43496(class_2561.method_43470("[ELECTION] Pengundi mesti guna peti undi untuk proses undian."));
			return 0;
		}

		ServerPlayNetworking.send(player, new OpenDatabaseUiS2CPayload("election_admin"));
		return 1;
	}

	private int executeElectionStart(CommandContext<class_2168> ctx, int nominationHours, int votingHours) {
		class_3222 requester = ctx.getSource().method_44023();
		// This repeats the admin-node check at execution time. The error reply and the 0 result
		// only happen if this check fails after the requires filter passed.
		if (!canManageElection(requester)) {
			ctx.getSource().method_9213(class_2561.method_43470("[ELECTION] Hanya pegawai undi boleh urus pilihan raya."));
			return 0;
		}
		var result = PresidentialElectionStore.startElection(
			System.currentTimeMillis(),
			nominationHours,
			votingHours,
			ctx.getSource().method_9211().method_3788()
		);
		ctx.getSource().method_9226(() -> class_2561.method_43470("[ELECTION] " + result.message()), false);
		// The server-wide broadcast goes out only when the store accepted the start. On failure,
		// only the requester sees the store's message.
		if (result.ok()) {
			broadcastElectionMessage(
				ctx.getSource().method_9211(),
				"[ELECTION] Pilihanraya Presiden bermula. Pencalonan dibuka sekarang melalui pegawai undi."
			);
		}
		return result.ok() ? 1 : 0;
	}

	private int executeElectionForceCloseNomination(CommandContext<class_2168> ctx) {
		class_3222 requester = ctx.getSource().method_44023();
		if (!canManageElection(requester)) {
			ctx.getSource().method_9213(class_2561.method_43470("[ELECTION] Hanya pegawai undi boleh urus pilihan raya."));
			return 0;
		}
		var transition = PresidentialElectionStore.forceCloseNomination(System.currentTimeMillis());
		ctx.getSource().method_9226(() -> class_2561.method_43470("[ELECTION] " + transition.message()), false);
		// Nothing is broadcast when the state did not change, or when the message is blank. A
		// blank message would broadcast a bare "[ELECTION] " prefix.
		if (transition.changed() && !transition.message().isBlank()) {
			broadcastElectionMessage(ctx.getSource().method_9211(), "[ELECTION] " + transition.message());
		}
		return transition.changed() ? 1 : 0;
	}

	private int executeElectionForceCloseManifesto(CommandContext<class_2168> ctx) {
		class_3222 requester = ctx.getSource().method_44023();
		if (!canManageElection(requester)) {
			ctx.getSource().method_9213(class_2561.method_43470("[ELECTION] Hanya pegawai undi boleh urus pilihan raya."));
			return 0;
		}
		var transition = PresidentialElectionStore.forceCloseManifesto(System.currentTimeMillis());
		ctx.getSource().method_9226(() -> class_2561.method_43470("[ELECTION] " + transition.message()), false);
		if (transition.changed() && !transition.message().isBlank()) {
			broadcastElectionMessage(ctx.getSource().method_9211(), "[ELECTION] " + transition.message());
		}
		return transition.changed() ? 1 : 0;
	}

	private int executeElectionForceCloseVote(CommandContext<class_2168> ctx) {
		class_3222 requester = ctx.getSource().method_44023();
		if (!canManageElection(requester)) {
			ctx.getSource().method_9213(class_2561.method_43470("[ELECTION] Hanya pegawai undi boleh urus pilihan raya."));
			return 0;
		}
		var transition = PresidentialElectionStore.forceCloseVoting(System.currentTimeMillis());
		ctx.getSource().method_9226(() -> class_2561.method_43470("[ELECTION] " + transition.message()), false);
		if (transition.changed() && !transition.message().isBlank()) {
			// The public gets a fixed notice instead of transition.message(). Results stay with
			// managers until announce_result, which matches the resultsAnnounced gate in status
			// and result.
			broadcastElectionMessage(ctx.getSource().method_9211(), "[ELECTION] Undian ditutup. Menunggu pengumuman rasmi pegawai undi.");
		}
		return transition.changed() ? 1 : 0;
	}

	private int executeElectionAnnounceResult(CommandContext<class_2168> ctx) {
		class_3222 requester = ctx.getSource().method_44023();
		if (!canManageElection(requester)) {
			ctx.getSource().method_9213(class_2561.method_43470("[ELECTION] Hanya pegawai undi boleh urus pilihan raya."));
			return 0;
		}

		var result = PresidentialElectionStore.announceResults();
		ctx.getSource().method_9226(() -> class_2561.method_43470("[ELECTION] " + result.message()), false);
		if (result.ok()) {
			broadcastElectionMessage(ctx.getSource().method_9211(), "[ELECTION] " + result.message());
		}
		return result.ok() ? 1 : 0;
	}

	private int executeElectionCancel(CommandContext<class_2168> ctx) {
		class_3222 requester = ctx.getSource().method_44023();
		if (!canManageElection(requester)) {
			ctx.getSource().method_9213(class_2561.method_43470("[ELECTION] Hanya pegawai undi boleh urus pilihan raya."));
			return 0;
		}
		var result = PresidentialElectionStore.cancelElection();
		ctx.getSource().method_9226(() -> class_2561.method_43470("[ELECTION] " + result.message()), false);
		if (result.ok()) {
			broadcastElectionMessage(ctx.getSource().method_9211(), "[ELECTION] Pilihanraya dibatalkan oleh admin.");
		}
		return result.ok() ? 1 : 0;
	}

	private int executeElectionStatus(CommandContext<class_2168> ctx) throws CommandSyntaxException {
		class_3222 player = ctx.getSource().method_9207();
		var snapshot = PresidentialElectionStore.snapshot(System.currentTimeMillis());

		// Locale.ROOT keeps the phase upper-casing the same whatever the server's default locale
		// is.
		player.method_43496(class_2561.method_43470("[ELECTION] Fasa semasa: " + snapshot.phase().toUpperCase(Locale.ROOT)));

		if (snapshot.phase().equals("nomination")) {
			player.method_43496(class_2561.method_43470("[ELECTION] Baki masa pencalonan: " + formatElectionRemaining(snapshot.remainingMs())));
		} else if (snapshot.phase().equals("manifesto")) {
			player.method_43496(class_2561.method_43470("[ELECTION] Manifesto aktif. Menunggu pegawai undi buka undian rasmi."));
		} else if (snapshot.phase().equals("voting")) {
			player.method_43496(class_2561.method_43470("[ELECTION] Baki masa undian: " + formatElectionRemaining(snapshot.remainingMs())));
		} else if (snapshot.phase().equals("finished")) {
			// Managers can see the winner and note before the announcement. Everyone else must
			// wait for resultsAnnounced.
			boolean canReveal = canManageElection(player) || snapshot.resultsAnnounced();
			if (canReveal) {
				if (!snapshot.winnerName().isBlank()) {
					player.method_43496(class_2561.method_43470("[ELECTION] Presiden: " + snapshot.winnerName()));
				}
				if (!snapshot.resultNote().isBlank()) {
					player.method_43496(class_2561.method_43470("[ELECTION] " + snapshot.resultNote()));
				}
			} else {
				player.method_43496(class_2561.method_43470("[ELECTION] Undian sudah ditutup. Menunggu pengumuman rasmi pegawai undi."));
			}
		}

		// The candidate list is printed in every phase, not only during nomination.
		if (snapshot.candidates().isEmpty()) {
			player.method_43496(class_2561.method_43470("[ELECTION] Tiada calon setakat ini."));
		} else {
			player.method_43496(class_2561.method_43470("[ELECTION] Senarai calon (" + snapshot.candidates().size() + "):"));
			for (var candidate : snapshot.candidates()) {
				String label = electionCandidateLabel(candidate);
				// Vote counts are appended only in the finished phase, and only under the same
				// reveal rule as the winner.
				String suffix = (snapshot.phase().equals("finished")
					&& (canManageElection(player) || snapshot.resultsAnnounced()))
					? (" | undi=" + candidate.votes())
					: "";
				player.method_43496(class_2561.method_43470(" - " + label + suffix));
			}
		}

		if (snapshot.phase().equals("manifesto")) {
			player.method_43496(class_2561.method_43470("[ELECTION] Undian belum dibuka. Tempoh manifesto ditamatkan secara manual oleh pegawai undi."));
		}

		if (snapshot.phase().equals("voting")) {
			player.method_43496(class_2561.method_43470("[ELECTION] Undian hanya melalui peti undi."));
		}

		return 1;
	}

	private int executeElectionResult(CommandContext<class_2168> ctx) throws CommandSyntaxException {
		class_3222 player = ctx.getSource().method_9207();
		var snapshot = PresidentialElectionStore.snapshot(System.currentTimeMillis());
		// The phase is shown here as stored, without upper-casing.
		if (!snapshot.phase().equals("finished")) {
			player.method_43496(class_2561.method_43470("[ELECTION] Keputusan belum dimuktamadkan. Fasa semasa: " + snapshot.phase()));
			return 0;
		}
		// Managers can read the full result early. Other players are refused until it is
		// announced.
		if (!canManageElection(player) && !snapshot.resultsAnnounced()) {
			player.method_43496(class_2561.method_43470("[ELECTION] Keputusan rasmi belum diumumkan kepada awam."));
			return 0;
		}

		player.method_43496(class_2561.method_43470("[ELECTION] Keputusan rasmi pilihanraya presiden:"));
		if (!snapshot.winnerName().isBlank()) {
			player.method_43496(class_2561.method_43470("[ELECTION] Pemenang: " + snapshot.winnerName()));
		}
		if (!snapshot.resultNote().isBlank()) {
			player.method_43496(class_2561.method_43470("[ELECTION] " + snapshot.resultNote()));
		}
		for (var candidate : snapshot.candidates()) {
			player.method_43496(class_2561.method_43470(" - " + electionCandidateLabel(candidate) + " | undi=" + candidate.votes()));
		}
		player.method_43496(class_2561.method_43470("[ELECTION] Jumlah undi sah: " + snapshot.totalVotes()));
		return 1;
	}

	private int executeElectionMyVote(CommandContext<class_2168> ctx) throws CommandSyntaxException {
		class_3222 voter = ctx.getSource().method_9207();
		String candidateUuid = PresidentialElectionStore.votedCandidateUuid(voter.method_5667().toString());
		// A blank uuid from the store is treated as "has not voted".
		if (candidateUuid.isBlank()) {
			voter.method_43496(class_2561.method_43470("[ELECTION] Anda belum mengundi."));
			return 0;
		}

		var snapshot = PresidentialElectionStore.snapshot(System.currentTimeMillis());
		// If the voted candidate is not in the current snapshot, the raw uuid is shown instead of
		// a label.
		String candidateName = candidateUuid;
		for (var candidate : snapshot.candidates()) {
			if (candidate.uuid().equals(candidateUuid)) {
				candidateName = electionCandidateLabel(candidate);
				break;
			}
		}

		voter.method_43496(class_2561.method_43470("[ELECTION] Undi anda telah direkodkan untuk: " + candidateName));
		return 1;
	}

	/**
	 * Builds the display label. A null candidate gives "unknown". A trimmed displayName is
	 * preferred. If it is blank, the trimmed name is used instead, and a null name gives
	 * "unknown". A non-blank flag is appended in brackets, so displayName " Alpha " with flagName
	 * "Red" gives "Alpha [Red]". A name that is present but blank gives an empty label.
	 */
	private String electionCandidateLabel(PresidentialElectionStore.CandidateView candidate) {
		if (candidate == null) {
			return "unknown";
		}
		String display = candidate.displayName() == null ? "" : candidate.displayName().trim();
		if (display.isBlank()) {
			display = candidate.name() == null ? "unknown" : candidate.name().trim();
		}
		String flag = candidate.flagName() == null ? "" : candidate.flagName().trim();
		return flag.isBlank() ? display : (display + " [" + flag + "]");
	}

}
