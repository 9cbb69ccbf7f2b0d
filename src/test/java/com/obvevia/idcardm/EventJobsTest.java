package com.obvevia.idcardm;

import host.Host;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Bounty hunts, BOMBA fire events, medic incidents and services, admin config screens (jobs J45-J48). */
class EventJobsTest {
	private static final String MODS = "cobblemon,bsroleplay";
	private static final Pattern PROMPT = Pattern.compile("\"Tekan: ([WASD]) ");

	private static String store(String file) throws IOException {
		return Files.readString(Path.of(System.getProperty("host.configDir"), "idcardm", file));
	}

	/** Presses the key the struggle overlay prompts for (read from the client's HUD). */
	private static String struggle(Host host) {
		String hud = host.exec("hud");
		Matcher m = PROMPT.matcher(hud);
		assertTrue(m.find(), hud);
		return host.exec("key " + m.group(1));
	}

	/** Ticks in steps until a line appears; returns everything printed. */
	private static String tickUntil(Host host, String line, int max) {
		StringBuilder sb = new StringBuilder();
		for (int t = 0; t < max && !sb.toString().contains(line); t += 100) sb.append(host.exec("tick 100"));
		assertTrue(sb.toString().contains(line), sb.toString());
		return sb.toString();
	}

	@Test
	void bountyHuntsCobblemonCaptureAndRopeCapture() throws IOException {
		Host host = HostSupport.start(MODS);
		host.run("join Ali", "join Bob", "join Cik", "op Ali 4", "as Cik", "Bob give idcardm:bounty_rope 2");
		assertTrue(host.exec("Bob /idcardm bounty hunter register").contains("[Bob] chat: [BOUNTY] Anda telah daftar sebagai Pokemon Hunter."));
		assertTrue(host.exec("Ali /idcardm bounty hunter list").contains("[Ali] chat: [BOUNTY] Hunter berdaftar: 1"));
		String out = host.exec("Ali /idcardm bounty admin start cobblemon pikachu");
		assertTrue(out.contains("[Cik] <- idcardm:bounty_notice") && out.contains("[Bob] chat: [BOUNTY][COBBLEMON] Target Pokemon: pikachu"), out);
		assertFalse(host.exec("capture Bob eevee").contains("berjaya tangkap"));
		out = host.exec("capture Bob pikachu");
		assertTrue(out.contains("[Cik] chat: [BOUNTY][COBBLEMON] Bob berjaya tangkap pikachu dan claim reward."), out);
		assertTrue(out.contains("[Bob] chat: [BOUNTY] Selesai! Reward: "), out);

		out = host.exec("Ali /idcardm bounty admin start player Cik");
		assertTrue(out.contains("[Bob] chat: [BOUNTY][PLAYER] WANTED: Cik") && out.contains("[Cik] <- idcardm:bounty_notice"), out);
		assertTrue(host.exec("hud").contains("\"08:00\""));
		host.run("Cik move 2.5 64 0.5", "Bob move 0.5 64 0.5 -90 0");
		out = host.exec("Bob useentity");
		assertTrue(out.contains("[Cik] <- idcardm:struggle_quicktime") && out.contains("[Bob] chat: [BOUNTY][PLAYER] Target berjaya diikat."), out);
		out = struggle(host);
		assertTrue(out.contains("[Cik] -> idcardm:struggle_quicktime_input") && out.contains("[Cik] chat: [BOUNTY][PLAYER] Quicktime berjaya. Lagi 3"), out);
		assertTrue(host.exec("hud").contains("\"Progress: 1/4\""));
		out = host.exec("tick 240");
		assertTrue(out.contains("[Bob] chat: [BOUNTY][PLAYER] Berjaya tangkap Cik! Reward: ") && out.contains("[Cik] chat: [BOUNTY][PLAYER] Anda telah ditangkap oleh Bob."), out);
		assertTrue(store("bounty_capture_leaderboard.json").contains("\"targetName\": \"Cik\""));
		host.run("as Bob", "Bob /idloginm menu", "slot 11");
		out = host.exec("menu");
		assertTrue(out.contains("Ranking"), out);
	}
}
