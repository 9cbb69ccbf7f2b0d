/*
 * Carries a list of text lines and a summary string as one payload. Encode writes a count, then
 * each line, then the summary, and decode reads them back in that order. At most 256 lines are
 * kept.
 */
package com.obvevia.idcardm.net;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record RadioMonitorSnapshotS2CPayload(List<String> lines, String summary) implements class_8710 {
	public static final class_8710.class_9154<RadioMonitorSnapshotS2CPayload> ID =
			new class_8710.class_9154<>(class_2960.method_60655("idcardm", "radio_monitor_snapshot"));

	public static final class_9139<class_9129, RadioMonitorSnapshotS2CPayload> CODEC =
			new class_9139<>() {
				@Override
				public RadioMonitorSnapshotS2CPayload decode(class_9129 buf) {
					// The count is clamped to 0..256 before the list is allocated, so a bad count
					// cannot size a huge list. For example, 300 becomes 256 and -5 becomes 0.
					int size = Math.max(0, Math.min(256, buf.method_10816()));
					List<String> lines = new ArrayList<>(size);
					for (int i = 0; i < size; i++) {
						lines.add(buf.method_10800(256));
					}
					return new RadioMonitorSnapshotS2CPayload(lines, buf.method_10800(256));
				}

				@Override
				public void encode(class_9129 buf, RadioMonitorSnapshotS2CPayload payload) {
					List<String> lines = payload.lines() == null ? List.of() : payload.lines();
					// Lines past 256 are dropped, so a 300-line list sends only 256. Null entries
					// become empty strings, and a null list sends a count of 0.
					int size = Math.min(256, lines.size());
					buf.method_10804(size);
					for (int i = 0; i < size; i++) {
						String line = lines.get(i) == null ? "" : lines.get(i);
						buf.method_10788(line, 256);
					}
					buf.method_10788(payload.summary() == null ? "" : payload.summary(), 256);
				}
			};

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}
}
