/*
 * Describes a terminal for the "idcardm:terminal_admin_action" channel: a dimension id string, x,
 * y and z ints, a display name, an access mode and a comma-separated player list. The channel path
 * does not repeat the class name, so a search for the ID needs the shorter form.
 */
package com.obvevia.idcardm.net;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record TeleportTerminalAdminActionC2SPayload(
		String dimensionId,
		int x,
		int y,
		int z,
		String displayName,
		String accessMode,
		String allowedPlayersCsv) implements class_8710 {
	public static final class_8710.class_9154<TeleportTerminalAdminActionC2SPayload> ID =
			new class_8710.class_9154(class_2960.method_60655("idcardm", "terminal_admin_action"));
	public static final class_9139<class_9129, TeleportTerminalAdminActionC2SPayload> CODEC =
			new class_9139<class_9129, TeleportTerminalAdminActionC2SPayload>() {
				@Override
				public TeleportTerminalAdminActionC2SPayload decode(class_9129 buf) {
					return new TeleportTerminalAdminActionC2SPayload(
							buf.method_10800(128),
							buf.readInt(),
							buf.readInt(),
							buf.readInt(),
							buf.method_10800(96),
							buf.method_10800(16),
							buf.method_10800(512)
					);
				}

				@Override
				public void encode(class_9129 buf, TeleportTerminalAdminActionC2SPayload payload) {
					// Every string field is turned into "" when null; for example, a null
					// allowedPlayersCsv decodes as an empty string.
					buf.method_10788(payload.dimensionId() == null ? "" : payload.dimensionId(), 128);
					// The coordinates go out as three ints between the dimension id and the
					// display name. decode reads them back in x, y, z order at the same position
					// in the stream.
					buf.method_53002(payload.x());
					buf.method_53002(payload.y());
					buf.method_53002(payload.z());
					buf.method_10788(payload.displayName() == null ? "" : payload.displayName(), 96);
					buf.method_10788(payload.accessMode() == null ? "" : payload.accessMode(), 16);
					buf.method_10788(payload.allowedPlayersCsv() == null ? "" : payload.allowedPlayersCsv(), 512);
				}
			};

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return ID;
	}
}
