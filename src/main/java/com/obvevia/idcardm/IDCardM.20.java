package com.obvevia.idcardm;
import com.obvevia.idcardm.agency.ShiftStore;
import com.obvevia.idcardm.audit.AuditLogger;
import com.obvevia.idcardm.integration.DiscordWebhookClient;
import com.obvevia.idcardm.net.PolisReportsS2CPayload;
import com.obvevia.idcardm.net.RkstarNewsImageUploadC2SPayload;
import com.obvevia.idcardm.net.RkstarNewsSubmitC2SPayload;
import com.obvevia.idcardm.perm.AgencyPermissionStore;
import com.obvevia.idcardm.store.DiscordWebhookStore;
import com.obvevia.idcardm.store.PdrkReportStore;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public class IDCardM implements ModInitializer {
	private static final Map<UUID, Long> LAST_REPORT_AT = new HashMap<>();
	private static volatile boolean SERVER_STATUS_SHUTDOWN_HOOK_INSTALLED = false;
	private static volatile boolean SERVER_STATUS_STOPPING = false;
	private static volatile boolean SERVER_STATUS_STOPPED = false;
	private static volatile String SERVER_STATUS_LAST_KNOWN_NAME = "Minecraft Server";

	/**
	 * Null or blank messages after trimming are dropped; nothing is sent when the webhook is
	 * disabled.
	 */
	private void sendDiscordWebhook(String message) {
		String content = message == null ? "" : message.trim();
		if (content.isBlank()) return;
		if (!DiscordWebhookStore.enabled()) return;
		DiscordWebhookClient.send(DiscordWebhookStore.webhookUrl(), "IDCardM", content);
	}

	/**
	 * Same rules as sendDiscordWebhook, plus a skip when the agency has no webhook URL. The sender
	 * name is "IDCardM-" followed by the agency's display name.
	 */
	private void sendDiscordWebhookByAgency(String agency, String message) {
		String content = message == null ? "" : message.trim();
		if (content.isBlank()) return;
		if (!DiscordWebhookStore.enabledForAgency(agency)) return;
		String webhookUrl = DiscordWebhookStore.webhookUrlForAgency(agency);
		if (webhookUrl == null || webhookUrl.isBlank()) return;
		DiscordWebhookClient.send(webhookUrl, "IDCardM-" + ShiftStore.displayAgencyName(agency), content);
	}

	private void sendDiscordWebhookByAgencyWithImage(String agency, String message, String imageUrl, String footerText) {
		String content = message == null ? "" : message.trim();
		if (content.isBlank()) return;
		if (!DiscordWebhookStore.enabledForAgency(agency)) return;
		String webhookUrl = DiscordWebhookStore.webhookUrlForAgency(agency);
		if (webhookUrl == null || webhookUrl.isBlank()) return;
		DiscordWebhookClient.sendWithImageFooter(
				webhookUrl,
				"IDCardM-" + ShiftStore.displayAgencyName(agency),
				content,
				footerText,
				imageUrl
		);
	}

	private void sendDiscordWebhookByAgencyWithAttachment(
			String agency,
			String message,
			String footerText,
			String fileName,
			byte[] imageBytes,
			String contentType
	) {
		String content = message == null ? "" : message.trim();
		if (content.isBlank()) return;
		if (!DiscordWebhookStore.enabledForAgency(agency)) return;
		String webhookUrl = DiscordWebhookStore.webhookUrlForAgency(agency);
		if (webhookUrl == null || webhookUrl.isBlank()) return;
		DiscordWebhookClient.sendImageAttachment(
				webhookUrl,
				"IDCardM-" + ShiftStore.displayAgencyName(agency),
				content,
				footerText,
				fileName,
				imageBytes,
				contentType
		);
	}

	/**
	 * Installs at most once per process. Both hooks must stay static because they run without an
	 * instance.
	 */
	private static void installServerStatusWebhookHooks() {
		if (SERVER_STATUS_SHUTDOWN_HOOK_INSTALLED) return;
		SERVER_STATUS_SHUTDOWN_HOOK_INSTALLED = true;

		// This replaces the JVM-wide default handler, so it covers every thread that has no
		// handler of its own. Failures while reporting are swallowed so the handler itself never
		// throws.
		Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
			try {
				sendServerStatusWebhook(
						"[SERVER] CRASH\n" +
						"Server: " + SERVER_STATUS_LAST_KNOWN_NAME + "\n" +
						"Thread: " + (thread == null ? "unknown" : thread.getName()) + "\n" +
						"Error: " + summarizeThrowable(throwable)
				);
			} catch (Exception ignored) {
			}
		});

		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			// A shutdown is only reported when neither stop flag was set, meaning no graceful stop
			// was recorded first.
			if (SERVER_STATUS_STOPPING || SERVER_STATUS_STOPPED) return;
			sendServerStatusWebhook(
					"[SERVER] SHUTDOWN DETECTED\n" +
					"Server: " + SERVER_STATUS_LAST_KNOWN_NAME + "\n" +
					"Status: process ended without graceful stop hook"
			);
		}, "idcardm-server-status-hook"));
	}

	private static void sendServerStatusWebhook(String message) {
		String content = message == null ? "" : message.trim();
		if (content.isBlank()) return;
		if (!DiscordWebhookStore.enabledForServerStatus()) return;
		DiscordWebhookClient.send(DiscordWebhookStore.serverStatusWebhookUrl(), "IDCardM-Server", content);
	}

	private static String serverName(MinecraftServer server) {
		// A null server reuses the cached name. A blank MOTD falls back to the fixed default, not
		// the cached name.
		if (server == null) return SERVER_STATUS_LAST_KNOWN_NAME;
		String motd = server.method_3818();
		if (motd != null && !motd.isBlank()) return motd.trim();
		return "Minecraft Server";
	}

	private static String summarizeThrowable(Throwable throwable) {
		if (throwable == null) return "unknown";
		String name = throwable.getClass().getSimpleName();
		String message = throwable.getMessage() == null ? "" : throwable.getMessage().trim();
		if (message.isBlank()) return name;
		// Long messages are cut to 220 characters plus "...", so a 300-character message becomes
		// 223.
		if (message.length() > 220) message = message.substring(0, 220) + "...";
		return name + ": " + message;
	}

	/**
	 * Posting needs a use or manage role in either "rkstar" or "media". Text must be at least 3
	 * characters for the headline and 5 for the body once passed through safeText.
	 */
	private void handleRkstarNewsSubmit(class_3222 reporter, RkstarNewsSubmitC2SPayload payload) {
		if (reporter == null || payload == null) return;
		boolean allowed = AgencyPermissionStore.canUseServiceAgency(reporter, "rkstar")
				|| AgencyPermissionStore.canManageServiceAgency(reporter, "rkstar")
				|| AgencyPermissionStore.canUseServiceAgency(reporter, "media")
				|| AgencyPermissionStore.canManageServiceAgency(reporter, "media");
		if (!allowed) {
			reporter.method_43496(class_2561.method_43470("[RKSTAR] Akses ditolak. Role RKStar/Media diperlukan."));
			AuditLogger.log("rkstar_news_denied", reporter.method_5477().getString(), "", "reason=no_role");
			return;
		}

		String headline = safeText(payload.headline());
		String body = safeText(payload.body());
		String imageUrl = safeText(payload.imageUrl());
		if (headline.length() < 3 || body.length() < 5) {
			reporter.method_43496(class_2561.method_43470("[RKSTAR] Headline/body tak lengkap."));
			AuditLogger.log("rkstar_news_denied", reporter.method_5477().getString(), "", "reason=invalid_input");
			return;
		}
		// The image URL is optional. A blank URL means a plain post, but a non-blank one must pass
		// isValidHttpUrl or the whole submission is rejected.
		if (!imageUrl.isBlank() && !isValidHttpUrl(imageUrl)) {
			reporter.method_43496(class_2561.method_43470("[RKSTAR] URL gambar tidak sah. Guna http:// atau https://"));
			AuditLogger.log("rkstar_news_denied", reporter.method_5477().getString(), "", "reason=invalid_image_url");
			return;
		}

		StringBuilder post = new StringBuilder();
		post.append("[RKSTAR NEWS]");
		post.append("\nHeadline: ").append(trimWords(headline, 18));
		post.append("\nBerita: ").append(trimWords(body, 120));
		if (!imageUrl.isBlank()) {
			String footer = "RKStar | by " + trimWords(reporter.method_5477().getString(), 2);
			// Only the Discord embed gets the possibly watermarked URL. The audit entry records
			// just whether an image was present.
			String embedImageUrl = resolveRkstarImageUrl(imageUrl, reporter.method_5477().getString());
			sendDiscordWebhookByAgencyWithImage("rkstar", post.toString(), embedImageUrl, footer);
		} else {
			sendDiscordWebhookByAgency("rkstar", post.toString());
		}
		pushAgencyInbox(
				reporter.method_51469().method_8503(),
				"rkstar",
				"[RKSTAR] Berita Dihantar",
				trimWords(headline, 12) + " | by " + reporter.method_5477().getString()
		);
		// The coin reward is tied to having an image, not to delivery. The webhook helpers return
		// silently when the agency is disabled or has no URL, and the reward is still given.
		if (!imageUrl.isBlank()) {
			giveShopItem(reporter, "bsroleplay:gold_coin", 5, "rkstar", "image_news_reward");
			reporter.method_43496(class_2561.method_43470("[RKSTAR] Berita dihantar ke Discord thread RKStar. Upah gambar: +5 gold coin."));
		}
		else reporter.method_43496(class_2561.method_43470("[RKSTAR] Berita dihantar ke Discord thread RKStar."));
		AuditLogger.log(
				"rkstar_news_submit",
				reporter.method_5477().getString(),
				"",
				"headline=" + trimWords(headline, 12) + ";has_image=" + !imageUrl.isBlank()
		);
	}

	private void handleRkstarNewsImageUpload(class_3222 reporter, RkstarNewsImageUploadC2SPayload payload) {
		if (reporter == null || payload == null) return;
		boolean allowed = AgencyPermissionStore.canUseServiceAgency(reporter, "rkstar")
				|| AgencyPermissionStore.canManageServiceAgency(reporter, "rkstar")
				|| AgencyPermissionStore.canUseServiceAgency(reporter, "media")
				|| AgencyPermissionStore.canManageServiceAgency(reporter, "media");
		if (!allowed) {
			reporter.method_43496(class_2561.method_43470("[RKSTAR] Akses ditolak. Role RKStar/Media diperlukan."));
			AuditLogger.log("rkstar_news_image_denied", reporter.method_5477().getString(), "", "reason=no_role");
			return;
		}

		String headline = safeText(payload.headline());
		String body = safeText(payload.body());
		String fileName = sanitizeUploadFileName(payload.fileName());
		// A null byte array becomes empty so the size check below rejects it instead of failing on
		// null.
		byte[] imageBytes = payload.imageBytes() == null ? new byte[0] : payload.imageBytes();
		if (headline.length() < 3 || body.length() < 5) {
			reporter.method_43496(class_2561.method_43470("[RKSTAR] Headline/body tak lengkap."));
			AuditLogger.log("rkstar_news_image_denied", reporter.method_5477().getString(), "", "reason=invalid_input");
			return;
		}
		// The accepted range is 1 to 1048576 bytes (1 MiB), inclusive.
		if (imageBytes.length <= 0 || imageBytes.length > 1048576) {
			reporter.method_43496(class_2561.method_43470("[RKSTAR] Saiz gambar tidak sah (max 5MB)."));
			AuditLogger.log("rkstar_news_image_denied", reporter.method_5477().getString(), "", "reason=invalid_size");
			return;
		}
		// The type comes from the file name's extension only; the bytes are not inspected.
		String mime = guessImageMimeType(fileName);
		if (mime.isBlank()) {
			reporter.method_43496(class_2561.method_43470("[RKSTAR] Format gambar tidak disokong. Guna png/jpg/webp."));
			AuditLogger.log("rkstar_news_image_denied", reporter.method_5477().getString(), "", "reason=invalid_type");
			return;
		}

		StringBuilder post = new StringBuilder();
		post.append("[RKSTAR NEWS]");
		post.append("\nHeadline: ").append(trimWords(headline, 18));
		post.append("\nBerita: ").append(trimWords(body, 120));

		String footer = "RKStar | by " + trimWords(reporter.method_5477().getString(), 2);
		sendDiscordWebhookByAgencyWithAttachment("rkstar", post.toString(), footer, fileName, imageBytes, mime);
		pushAgencyInbox(
				reporter.method_51469().method_8503(),
				"rkstar",
				"[RKSTAR] Berita Bergambar Dihantar",
				trimWords(headline, 12) + " | by " + reporter.method_5477().getString()
		);
		giveShopItem(reporter, "bsroleplay:gold_coin", 5, "rkstar", "image_news_reward");
		reporter.method_43496(class_2561.method_43470("[RKSTAR] Berita + gambar dihantar ke Discord thread RKStar. Upah gambar: +5 gold coin."));
		AuditLogger.log("rkstar_news_image_submit", reporter.method_5477().getString(), "", "headline=" + trimWords(headline, 12) + ";bytes=" + imageBytes.length);
	}

	private String sanitizeUploadFileName(String rawName) {
		String v = safeText(rawName);
		// A blank name falls back to a .png name, so a nameless upload is treated as image/png.
		if (v.isBlank()) return "rkstar_upload.png";
		// Each character outside letters, digits, '.', '_' and '-' becomes '_', e.g. "my
		// photo!.png" gives "my_photo_.png".
		v = v.replaceAll("[^a-zA-Z0-9._-]", "_");
		// Keeps the last 80 characters so the extension survives for guessImageMimeType.
		if (v.length() > 80) v = v.substring(v.length() - 80);
		return v.isBlank() ? "rkstar_upload.png" : v;
	}

	private String guessImageMimeType(String fileName) {
		String v = safeText(fileName).toLowerCase(Locale.ROOT);
		if (v.endsWith(".png")) return "image/png";
		if (v.endsWith(".jpg") || v.endsWith(".jpeg")) return "image/jpeg";
		if (v.endsWith(".webp")) return "image/webp";
		return "";
	}

	private String resolveRkstarImageUrl(String rawImageUrl, String reporterName) {
		String imageUrl = safeText(rawImageUrl);
		if (imageUrl.isBlank()) return imageUrl;
		// Any missing setting, or an encoding failure below, returns the original URL unchanged,
		// so a post never loses its image.
		if (!DiscordWebhookStore.rkstarWatermarkEnabled()) return imageUrl;

		String cloudName = DiscordWebhookStore.rkstarCloudName();
		if (cloudName.isBlank()) return imageUrl;

		String labelBase = DiscordWebhookStore.rkstarWatermarkLabel();
		String by = safeText(reporterName);
		String watermarkText = by.isBlank() ? labelBase : labelBase + " | by " + by;
		try {
			// Cloudinary text overlay: bold 26pt Arial, white, 72% opacity, bottom-right with
			// 18px/16px offsets.
			String overlay = "l_text:Arial_26_bold:" + cloudinaryTextEncode(watermarkText) + ",co_white,o_72,g_south_east,x_18,y_16";
			// URLEncoder writes spaces as '+' and a literal '+' as "%2B", so this replace only
			// turns spaces into "%20", e.g. "a b" becomes "a%20b".
			String source = URLEncoder.encode(imageUrl, StandardCharsets.UTF_8).replace("+", "%20");
			return "https://res.cloudinary.com/" + cloudName + "/image/fetch/" + overlay + "/" + source;
		} catch (Exception ignored) {
			return imageUrl;
		}
	}

	// Encodes overlay text; '|' ends up double-encoded.
	private String cloudinaryTextEncode(String text) {
		String encoded = URLEncoder.encode(safeText(text), StandardCharsets.UTF_8).replace("+", "%20");
		return encoded.replace("%7C", "%257C");
	}

	private void submitPolisReport(class_3222 reporter, String rawMessage, boolean fromCounter) {
		String message = rawMessage == null ? "" : rawMessage.trim();

		long now = System.currentTimeMillis();
		long last = LAST_REPORT_AT.getOrDefault(reporter.method_5667(), 0L);
		// The cooldown is 7 seconds per player UUID. A first report compares against 0 and always
		// passes.
		if (now - last < 7_000L) {
			reporter.method_43496(class_2561.method_43470("[PDRK] Tunggu sekejap sebelum hantar report seterusnya."));
			return;
		}
		if (message.length() < 5) {
			reporter.method_43496(class_2561.method_43470("[PDRK] Report terlalu pendek. Minimum 5 aksara."));
			return;
		}

		String world = reporter.method_37908().method_27983().method_29177().toString();
		class_2338 pos = reporter.method_24515();
		String location = pos.method_10263() + ", " + pos.method_10264() + ", " + pos.method_10260();
		// The cooldown is stamped only after the length check, so a too-short report does not
		// start it.
		LAST_REPORT_AT.put(reporter.method_5667(), now);

		PdrkReportStore.Entry entry = PdrkReportStore.create(
				reporter.method_5477().getString(),
				reporter.method_5667().toString(),
				message,
				world,
				location,
				now
		);

		// The agency inbox is updated whether or not any POLIS member is online; the flag only
		// changes the reporter's reply.
		boolean onlinePolis = notifyOnlinePolisAboutReport(reporter, entry);
		pushAgencyInbox(
				reporter.method_51469().method_8503(),
				"polis",
				"[POLIS] Report Baru",
				"#" + entry.id + " | " + reporter.method_5477().getString() + " | " + trimWords(message, 8)
		);
		if (onlinePolis) {
			reporter.method_43496(class_2561.method_43470("[PDRK] Report dihantar (ID #" + entry.id + "). POLIS online telah dimaklumkan."));
		}
		else {
			// Offline wording depends on whether the report came from a counter.
			String via = fromCounter ? "Kaunter" : "POLIS offline";
			reporter.method_43496(class_2561.method_43470("[PDRK] Report disimpan (ID #" + entry.id + "). " + via + ": akan diproses bila POLIS online."));
		}
		AuditLogger.log(
				"pdrk_report_submit",
				reporter.method_5477().getString(),
				reporter.method_5477().getString(),
				"id=" + entry.id + ";online_polis=" + onlinePolis + ";counter=" + fromCounter + ";world=" + world + ";pos=" + location
		);

		if (DiscordWebhookStore.sendPolisReports()) {
			sendDiscordWebhook("[PDRK] Report Baru #" + entry.id + "\n" +
					"Pelapor: " + reporter.method_5477().getString() + "\n" +
					"Lokasi: " + location + " @ " + world + "\n" +
					"Kaunter: " + (fromCounter ? "Ya" : "Tidak") + "\n" +
					"Mesej: " + trimWords(message, 32));
		}
	}

	private boolean notifyOnlinePolisAboutReport(class_3222 reporter, PdrkReportStore.Entry entry) {
		boolean found = false;
		// Every player with POLIS use rights is notified, including the reporter if they qualify.
		for (class_3222 p : reporter.method_51469().method_8503().method_3760().method_14571()) {
			if (!AgencyPermissionStore.canUsePolis(p)) continue;
			found = true;
			p.method_7353(class_2561.method_43470("[PDRK] Report baru #" + entry.id + " (semak tablet POLIS)"), true);
		}
		return found;
	}

	private void sendPolisReportsTo(class_3222 requester, boolean openOnly, int page) {
		// Pages start at 1 with 8 entries each. The summary shows the page the store returned.
		int safePage = Math.max(1, page);
		PdrkReportStore.QueryResult qr = PdrkReportStore.query(openOnly, safePage, 8);
		String mode = openOnly ? "OPEN" : "ALL";
		String summary = "[PDRK] " + mode + " page " + qr.page() + "/" + qr.totalPages() + " total=" + qr.total();
		StringBuilder entries = new StringBuilder();
		for (PdrkReportStore.Entry e : qr.entries()) {
			String line = "#" + e.id + " [" + e.status + "] " + e.reporterName + " @ " + e.location + " (" + PdrkReportStore.fmtTs(e.timestampMs) + ")" + " | " + e.message;
			if (!entries.isEmpty()) entries.append('\n');
			entries.append(line);
		}
		String status = qr.entries().isEmpty() ? "Tiada report pada page ini." : "Masukkan ID dan klik close untuk setel report.";
		ServerPlayNetworking.send(requester, new PolisReportsS2CPayload(true, summary, entries.toString(), status));
	}

	private void closePolisReport(class_3222 requester, int reportId) {
		// Non-positive IDs are rejected before the store is touched.
		if (reportId <= 0) {
			ServerPlayNetworking.send(requester, new PolisReportsS2CPayload(false, "", "", "[PDRK] ID report tidak sah."));
			return;
		}
		PdrkReportStore.CloseResult result = PdrkReportStore.close(reportId, requester.method_5477().getString());
		if (!result.ok() || result.entry() == null) {
			ServerPlayNetworking.send(requester, new PolisReportsS2CPayload(false, "", "", "[PDRK] Report tidak ditemui atau sudah ditutup."));
			return;
		}
		ServerPlayNetworking.send(requester, new PolisReportsS2CPayload(true, "", "", "[PDRK] Report #" + reportId + " ditutup."));

		PdrkReportStore.Entry closed = result.entry();
		String notice = "[PDRK] Report #" + closed.id + " telah selesai oleh " + requester.method_5477().getString() + ".";
		try {
			// An offline reporter, or a stored UUID that UUID.fromString cannot parse, gets the
			// notice queued instead of lost.
			class_3222 reporter = requester.method_51469().method_8503().method_3760().method_14602(UUID.fromString(closed.reporterUuid));
			if (reporter != null) reporter.method_43496(class_2561.method_43470(notice));
			else PdrkReportStore.addPendingNotice(closed.reporterUuid, notice);
		} catch (Exception ignored) {
			PdrkReportStore.addPendingNotice(closed.reporterUuid, notice);
		}
		AuditLogger.log("pdrk_report_close", requester.method_5477().getString(), requester.method_5477().getString(), "id=" + reportId);

		if (DiscordWebhookStore.sendPolisReports()) {
			sendDiscordWebhook("[PDRK] Report Selesai #" + closed.id + "\n" +
					"Ditutup oleh: " + requester.method_5477().getString() + "\n" +
					"Pelapor: " + closed.reporterName + "\n" +
					"Lokasi: " + closed.location + "\n" +
					"Mesej: " + trimWords(closed.message, 28));
		}
	}

}
