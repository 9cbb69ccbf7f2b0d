package com.obvevia.idcardm;

import host.Host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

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
}
