/*
 * Carries a snapshot of shift-board state (an ok flag, ten text fields and two integer rank
 * counters) as a record that a codec turns into bytes and back. encode writes the flag first, then
 * the ten strings in record order, each with its own limit, then the two ints. decode reads them
 * in that same order with the same limits, so any field that is added, moved or resized must be
 * changed in both methods together. The ID ties the codec to the "idcardm:shift_board_status"
 * channel, and method_56479 returns that ID.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record ShiftBoardStatusS2CPayload(
		boolean ok,
		String activeAgency,
		String activeSince,
		String rolesBlob,
		String preferredAgency,
		String preferredJobLabel,
		String status,
		String lastSummary,
		String leaderboardAgency,
		String leaderboardBlob,
		String rankTitle,
		int rankPoints,
		int nextRankGoal) implements class_8710 {
	/**
	 * There is one static ID per payload type, and method_56479 returns this same instance for
	 * every record.
	 */
	public static final class_8710.class_9154<ShiftBoardStatusS2CPayload> ID =
			new class_8710.class_9154(class_2960.method_60655("idcardm", "shift_board_status"));
	public static final class_9139<class_9129, ShiftBoardStatusS2CPayload> CODEC = new class_9139<class_9129, ShiftBoardStatusS2CPayload>() {
		@Override
		public ShiftBoardStatusS2CPayload decode(class_9129 buf) {
			return new ShiftBoardStatusS2CPayload(
					buf.readBoolean(),
					buf.method_10800(32),
					buf.method_10800(64),
					buf.method_10800(512),
					buf.method_10800(32),
					buf.method_10800(96),
					buf.method_10800(256),
					buf.method_10800(256),
					buf.method_10800(64),
					buf.method_10800(512),
					buf.method_10800(64),
					buf.readInt(),
					buf.readInt());
		}

		@Override
		public void encode(class_9129 buf, ShiftBoardStatusS2CPayload payload) {
			buf.method_52964(payload.ok());
			// A null string field is sent as an empty one, so after decode the receiver sees ""
			// instead of null; the same swap applies to all ten strings below.
			buf.method_10788(payload.activeAgency() == null ? "" : payload.activeAgency(), 32);
			buf.method_10788(payload.activeSince() == null ? "" : payload.activeSince(), 64);
			buf.method_10788(payload.rolesBlob() == null ? "" : payload.rolesBlob(), 512);
			buf.method_10788(payload.preferredAgency() == null ? "" : payload.preferredAgency(), 32);
			buf.method_10788(payload.preferredJobLabel() == null ? "" : payload.preferredJobLabel(), 96);
			buf.method_10788(payload.status() == null ? "" : payload.status(), 256);
			buf.method_10788(payload.lastSummary() == null ? "" : payload.lastSummary(), 256);
			buf.method_10788(payload.leaderboardAgency() == null ? "" : payload.leaderboardAgency(), 64);
			buf.method_10788(payload.leaderboardBlob() == null ? "" : payload.leaderboardBlob(), 512);
			buf.method_10788(payload.rankTitle() == null ? "" : payload.rankTitle(), 64);
			buf.method_53002(payload.rankPoints());
			buf.method_53002(payload.nextRankGoal());
		}
	};

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}
}
