/*
 * Smoke tests that a fresh host answers a player command, shows an ID card overlay and opens a
 * tablet menu, and that an uncaught exception in a worker thread still reaches standard error.
 */
package com.obvevia.idcardm;

import host.Host;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The program's start: the entrypoints load through fabric.mod.json and a player runs commands. */
class StartTest {
	@Test
	void guideCommandRepliesToAPlayer() {
		Host host = HostSupport.start("");
		host.run("join Ali");
		String out = host.exec("Ali /idcardm guide");
		assertTrue(out.contains("[Ali] chat: === IDCardM Guide (Page 1/6) ==="), out);
	}

	@Test
	void cardOverlayAndTabletMenuFromTheStart() {
		Host host = HostSupport.start("");
		host.run("join Siti", "op Siti 4", "Siti /idcardm give Siti id", "Siti hotbar 1", "Siti use");
		String hud = host.exec("hud");
		assertTrue(hud.contains("NAMA : SITI"), hud);
		host.run("Siti /idcardm give Siti idm_tablet", "Siti use idcardm:idm_tablet");
		String screen = host.exec("screen");
		assertTrue(screen.contains("screen \"Agency Database\""), screen);
		assertTrue(screen.contains("[Real Estate (House Card)]"), screen);
	}

	@Test
	void anUncaughtErrorIsStillPrintedWithTheStatusWebhookOff() throws InterruptedException {
		HostSupport.start("");
		PrintStream err = System.err;
		ByteArrayOutputStream seen = new ByteArrayOutputStream();
		// Autoflush makes each printed line reach the buffer at once.
		System.setErr(new PrintStream(seen, true));
		try {
			Thread worker = new Thread(() -> {
				throw new IllegalStateException("worker failed");
			}, "worker");
			worker.start();
			// join returns only after the thread has died, so its uncaught exception has been
			// printed by then.
			worker.join();
		} finally {
			// System.err is restored even if join is interrupted, so later tests print normally.
			System.setErr(err);
		}
		assertTrue(seen.toString().contains("IllegalStateException: worker failed"), seen.toString());
	}
}
