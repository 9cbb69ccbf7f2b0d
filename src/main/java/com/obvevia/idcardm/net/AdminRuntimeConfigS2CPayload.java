/*
 * Bundles a result flag, a status string, sixteen boolean switches, six int settings and three
 * long text fields into one payload. CODEC's decode and encode both walk the record components in
 * declaration order, so the record, decode and encode must list the fields in one shared sequence.
 * Adding a setting means touching all three in matching positions. ID and method_56479 give every
 * instance the same identity.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record AdminRuntimeConfigS2CPayload(
	boolean ok,
	String status,
	boolean replaceNametagWithRpName,
	boolean enableWantedOverlay,
	boolean autoIssueIdWhenNoJpn,
	boolean requireGuidebookForAutoIssue,
	boolean enableWelcomePopup,
	boolean allowFly,
	boolean idleAfkTimeout,
	boolean halfHealthOnSpawn,
	boolean disableHealingFromFood,
	boolean enableBroadcastCooldown,
	boolean blockPokemonSpawnNearElection,
	boolean enableCobblemonBountyEvents,
	boolean enablePlayerBountyEvents,
	boolean enableBombaFireEvents,
	boolean enableMedicIncidentEvents,
	boolean enableWeeklyTaxSeason,
	int weeklyTaxThresholdLow,
	int weeklyTaxThresholdMid,
	int weeklyTaxRateLow,
	int weeklyTaxRateMid,
	int weeklyTaxRateHigh,
	int taxDueDays,
	String seveneCatalogCsv,
	String eventSummary,
	String integrationSummary
) implements class_8710 {
	public static final class_8710.class_9154<AdminRuntimeConfigS2CPayload> ID =
		new class_8710.class_9154(class_2960.method_60655("idcardm", "admin_runtime_config"));
	public static final class_9139<class_9129, AdminRuntimeConfigS2CPayload> CODEC = new class_9139<class_9129, AdminRuntimeConfigS2CPayload>() {
		@Override
		public AdminRuntimeConfigS2CPayload decode(class_9129 buf) {
			// Purely positional: the first readBoolean fills ok, the 256 string fills status, the
			// next sixteen booleans fill replaceNametagWithRpName through enableWeeklyTaxSeason,
			// the six method_10816 calls fill weeklyTaxThresholdLow through taxDueDays, and the
			// three 4000 strings fill seveneCatalogCsv, eventSummary and integrationSummary.
			return new AdminRuntimeConfigS2CPayload(
				buf.readBoolean(),
				buf.method_10800(256),
				buf.readBoolean(),
				buf.readBoolean(),
				buf.readBoolean(),
				buf.readBoolean(),
				buf.readBoolean(),
				buf.readBoolean(),
				buf.readBoolean(),
				buf.readBoolean(),
				buf.readBoolean(),
				buf.readBoolean(),
				buf.readBoolean(),
				buf.readBoolean(),
				buf.readBoolean(),
				buf.readBoolean(),
			buf.readBoolean(),
			buf.readBoolean(),
			buf.method_10816(),
			buf.method_10816(),
			buf.method_10816(),
			buf.method_10816(),
			buf.method_10816(),
			buf.method_10816(),
			buf.method_10800(4000),
			buf.method_10800(4000),
			buf.method_10800(4000)
		);
	}

		@Override
		public void encode(class_9129 buf, AdminRuntimeConfigS2CPayload payload) {
			// ok is written first because decode's first readBoolean fills it; a new switch
			// inserted here at one position must be read at the same position in decode, or every
			// later field, ints and texts included, lands in the wrong component.
			buf.method_52964(payload.ok());
			buf.method_10788(payload.status(), 256);
			buf.method_52964(payload.replaceNametagWithRpName());
			buf.method_52964(payload.enableWantedOverlay());
			buf.method_52964(payload.autoIssueIdWhenNoJpn());
			buf.method_52964(payload.requireGuidebookForAutoIssue());
			buf.method_52964(payload.enableWelcomePopup());
			buf.method_52964(payload.allowFly());
			buf.method_52964(payload.idleAfkTimeout());
			buf.method_52964(payload.halfHealthOnSpawn());
			buf.method_52964(payload.disableHealingFromFood());
			buf.method_52964(payload.enableBroadcastCooldown());
			buf.method_52964(payload.blockPokemonSpawnNearElection());
			buf.method_52964(payload.enableCobblemonBountyEvents());
			buf.method_52964(payload.enablePlayerBountyEvents());
			buf.method_52964(payload.enableBombaFireEvents());
			buf.method_52964(payload.enableMedicIncidentEvents());
			buf.method_52964(payload.enableWeeklyTaxSeason());
			// The six ints are written with method_10804 and read with method_10816, in record
			// order; neither side bounds them here, unlike BountyNoticeS2CPayload, which clamps
			// its secondsLeft before writing.
			buf.method_10804(payload.weeklyTaxThresholdLow());
			buf.method_10804(payload.weeklyTaxThresholdMid());
			buf.method_10804(payload.weeklyTaxRateLow());
			buf.method_10804(payload.weeklyTaxRateMid());
			buf.method_10804(payload.weeklyTaxRateHigh());
			buf.method_10804(payload.taxDueDays());
			// All three texts use 4000, the number decode passes for them; changing one side alone
			// makes the two disagree.
			buf.method_10788(payload.seveneCatalogCsv(), 4000);
			buf.method_10788(payload.eventSummary(), 4000);
			buf.method_10788(payload.integrationSummary(), 4000);
		}
	};

	/**
	 * Returns the shared static ID, so all instances report one identity.
	 */
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}
}
