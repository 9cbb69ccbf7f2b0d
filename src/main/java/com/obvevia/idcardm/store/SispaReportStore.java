/*
 * Stores reports in a JSON-backed list, alongside per-reporter queues of notice lines waiting to
 * be delivered. create assigns the next sequential id and opens an entry, close marks an entry
 * closed once, and query pages through copies sorted newest first. Every method that reads or
 * changes the shared Data is synchronized on the class and saves the whole state after each
 * change. init has to run first to set the file path and load it.
 */
package com.obvevia.idcardm.store;

import com.obvevia.idcardm.config.ConfigPathUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SispaReportStore {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final Logger LOGGER = LoggerFactory.getLogger("IDCardM/SispaReportStore");
	/**
	 * Formats in the JVM's default time zone as day/month/year with 24-hour time.
	 */
	private static final DateTimeFormatter TS_FMT = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm").withLocale(Locale.ROOT).withZone(ZoneId.systemDefault());

	private static Path FILE;
	private static Data DATA = new Data();

	private SispaReportStore() {}

	public static synchronized void init() {
		FILE = ConfigPathUtil.resolveWithLegacy("idcardm", "sispa_reports.json", "idcardm_sispa_reports.json");
		load();
	}

	/**
	 * Each text field is trimmed and cut to its length limit, so a 500 character message keeps its
	 * first 400. nextId is taken and then incremented, so ids grow by one per report.
	 */
	public static synchronized Entry create(String reporterName, String reporterUuid, String message, String world, String location, long nowMs) {
		Entry e = new Entry();
		e.id = DATA.nextId++;
		e.reporterName = safe(reporterName, 64);
		e.reporterUuid = safe(reporterUuid, 64);
		e.message = safe(message, 400);
		e.world = safe(world, 64);
		e.location = safe(location, 96);
		e.timestampMs = nowMs;
		e.status = "open";
		DATA.entries.add(e);
		save();
		return e;
	}

	/**
	 * Closes the entry with this id and returns a copy of it. An already closed entry and an
	 * unknown id both give ok false with a null entry, so the result does not tell the two cases
	 * apart.
	 */
	public static synchronized CloseResult close(int id, String officerName) {
		for (Entry e : DATA.entries) {
			if (e.id != id) continue;
			if ("closed".equalsIgnoreCase(e.status)) {
				return new CloseResult(false, null);
			}
			e.status = "closed";
			e.closedBy = safe(officerName, 64);
			e.closedAtMs = System.currentTimeMillis();
			save();
			return new CloseResult(true, copy(e));
		}
		return new CloseResult(false, null);
	}

	/**
	 * A blank reporter id or line is dropped without saving; lines longer than 220 characters are
	 * cut.
	 */
	public static synchronized void addPendingNotice(String reporterUuid, String line) {
		String key = safe(reporterUuid, 64);
		if (key.isBlank()) return;
		String msg = safe(line, 220);
		if (msg.isBlank()) return;
		DATA.pendingNoticesByReporterUuid.computeIfAbsent(key, k -> new ArrayList<>()).add(msg);
		save();
	}

	/**
	 * Removes and returns all queued lines for the reporter, so each line is handed out at most
	 * once; it saves even when nothing was queued.
	 */
	public static synchronized List<String> consumePendingNotices(String reporterUuid) {
		String key = safe(reporterUuid, 64);
		if (key.isBlank()) return List.of();
		List<String> lines = DATA.pendingNoticesByReporterUuid.remove(key);
		save();
		if (lines == null) return List.of();
		return List.copyOf(lines);
	}

	/**
	 * Page and size below 1 become 1. With 23 matching entries and size 10 there are 3 pages: page
	 * 3 covers indexes 20 to 22, and page 4 starts at 30, so it returns an empty list while still
	 * reporting page 4. With no entries there is still 1 total page.
	 */
	public static synchronized QueryResult query(boolean openOnly, int page, int pageSize) {
		int safePage = Math.max(1, page);
		int size = Math.max(1, pageSize);

		List<Entry> pool = new ArrayList<>();
		for (Entry e : DATA.entries) {
			if (openOnly && !"open".equalsIgnoreCase(e.status)) continue;
			// Copies keep callers from changing stored entries.
			pool.add(copy(e));
		}
		pool.sort(Comparator.comparingLong((Entry e) -> e.timestampMs).reversed());

		int total = pool.size();
		int totalPages = Math.max(1, (int) Math.ceil((double) total / (double) size));
		int start = (safePage - 1) * size;
		if (start >= total) {
			return new QueryResult(safePage, totalPages, total, List.of());
		}
		int end = Math.min(total, start + size);
		List<Entry> pageItems = pool.subList(start, end);
		return new QueryResult(safePage, totalPages, total, pageItems);
	}

	/**
	 * Any formatting failure yields a dash instead of throwing.
	 */
	public static String fmtTs(long ms) {
		try {
			return TS_FMT.format(Instant.ofEpochMilli(ms));
		} catch (Exception ignored) {
			return "-";
		}
	}

	private static void load() {
		try {
			if (!Files.exists(FILE)) {
				save();
				return;
			}
			Data loaded = GSON.fromJson(Files.readString(FILE), Data.class);
			DATA = loaded == null ? new Data() : loaded;
			// Null collections from the file become empty, and a nextId below 1 restarts at 1.
			if (DATA.entries == null) DATA.entries = new ArrayList<>();
			if (DATA.pendingNoticesByReporterUuid == null) DATA.pendingNoticesByReporterUuid = new HashMap<>();
			if (DATA.nextId < 1) DATA.nextId = 1;
		} catch (Exception e) {
			LOGGER.warn("Failed to load SISPA report store from {}", FILE, e);
			ConfigPathUtil.keepUnreadable(FILE);
			DATA = new Data();
		}
	}

	private static void save() {
		if (!ConfigPathUtil.writeAtomically(FILE, GSON.toJson(DATA))) {
			LOGGER.warn("Failed to save SISPA report store to {}", FILE);
		}
	}

	/**
	 * Null becomes empty; anything else is trimmed and cut to max characters.
	 */
	private static String safe(String input, int max) {
		if (input == null) return "";
		String v = input.trim();
		return v.length() <= max ? v : v.substring(0, max);
	}

	private static Entry copy(Entry e) {
		Entry c = new Entry();
		c.id = e.id;
		c.reporterName = e.reporterName;
		c.reporterUuid = e.reporterUuid;
		c.message = e.message;
		c.world = e.world;
		c.location = e.location;
		c.timestampMs = e.timestampMs;
		c.status = e.status;
		c.closedBy = e.closedBy;
		c.closedAtMs = e.closedAtMs;
		return c;
	}

	public static final class Entry {
		public int id;
		public String reporterName = "";
		public String reporterUuid = "";
		public String message = "";
		public String world = "";
		public String location = "";
		public long timestampMs;
		public String status = "open";
		public String closedBy = "";
		public long closedAtMs;
	}

	private static final class Data {
		int nextId = 1;
		List<Entry> entries = new ArrayList<>();
		Map<String, List<String>> pendingNoticesByReporterUuid = new HashMap<>();
	}

	public record QueryResult(int page, int totalPages, int total, List<Entry> entries) {}
	public record CloseResult(boolean ok, Entry entry) {}
}
