package com.obvevia.idcardm;

import host.Host;
import net.minecraft.class_1542;
import net.minecraft.class_1799;
import net.minecraft.class_238;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the host example for a test class: the mods load once per test JVM (surefire forks one per
 * class), on a fresh config folder, so every class begins with empty stores.
 */
public final class HostSupport {
	private HostSupport() {
	}

	public static Host start(String mods) {
		if (System.getProperty("host.configDir") == null) {
			try {
				System.setProperty("host.configDir", Files.createTempDirectory("idcardm-config").toString());
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return new Host(mods);
	}

	/** The y of the first printed screen line holding that text, e.g. y(screen, "widget 1:") for a widget's top. */
	public static int y(String screen, String text) {
		Matcher m = Pattern.compile("(?m)^.*" + Pattern.quote(text) + ".*@-?\\d+,(-?\\d+)").matcher(screen);
		if (!m.find()) throw new AssertionError("no \"" + text + "\" in " + screen);
		return Integer.parseInt(m.group(1));
	}

	/** How many of that item the player's inventory holds, e.g. count(host, "Eko", "minecraft:clock"). */
	public static int count(Host host, String player, String itemId) {
		class_3222 p = host.server.method_3760().method_14566(player);
		int n = 0;
		for (int i = 0; i < p.method_31548().method_5439(); i++) {
			class_1799 s = p.method_31548().method_5438(i);
			if (s.method_7909() == class_7923.field_41178.method_10223(class_2960.method_60654(itemId))) n += s.method_7947();
		}
		return n;
	}

	/** How many item stacks lie in the player's world, e.g. what the player's full inventory could not take. */
	public static int drops(Host host, String player) {
		class_3222 p = host.server.method_3760().method_14566(player);
		return p.method_51469().method_8333(null, new class_238(-1e4, -1e4, -1e4, 1e4, 1e4, 1e4), e -> e instanceof class_1542).size();
	}

	/** A store file as the mod wrote it under the config folder, e.g. store("idcardm", "cards.json"). */
	public static String store(String module, String file) throws IOException {
		return Files.readString(Path.of(System.getProperty("host.configDir"), module, file));
	}
}
