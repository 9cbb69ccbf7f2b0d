package com.obvevia.idcardm;

import host.Host;
import org.junit.jupiter.api.Test;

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
}
