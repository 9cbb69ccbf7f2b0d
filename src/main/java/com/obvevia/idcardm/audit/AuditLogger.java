package com.obvevia.idcardm.audit;

import com.obvevia.idcardm.config.ConfigPathUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Append-only audit log, one line per event:
 * "[yyyy-MM-dd HH:mm:ss] action=a actor=b target=c details=d". Values never hold whitespace, because
 * readers end each value at the next space. The newest lines are also kept in memory for the
 * queries. Nothing here throws.
 */
public final class AuditLogger {
    private static final Logger LOGGER = LoggerFactory.getLogger("IDCardM/AuditLogger");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final int MAX_TAIL = 5000;

    private static Path FILE;
    private static final ArrayDeque<String> TAIL = new ArrayDeque<>();

    private AuditLogger() {
    }

    /**
     * Resolves the file and reloads its last MAX_TAIL lines, so queries see earlier runs.
     */
    public static synchronized void init() {
        try {
            List<String> pending = FILE == null ? new ArrayList<>(TAIL) : new ArrayList<>();
            FILE = ConfigPathUtil.resolveWithLegacy("idcardm", "audit.log", "idcardm_audit.log");
            for (String line : pending) {
                Files.writeString(FILE, line + "\n", StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            TAIL.clear();
            if (Files.exists(FILE)) {
                for (String line : Files.readAllLines(FILE, StandardCharsets.UTF_8)) {
                    if (!line.isBlank()) remember(line);
                }
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to load audit log from {}", FILE, e);
        }
    }

    public static synchronized void log(String action, String actor, String target, String details) {
        try {
            String line = "[" + LocalDateTime.now().format(TIME) + "]"
                    + " action=" + clean(action)
                    + " actor=" + clean(actor)
                    + " target=" + clean(target)
                    + " details=" + clean(details);
            remember(line);
            // Before init there is no file yet; the line stays in memory until init writes it out.
            if (FILE != null) {
                Files.writeString(FILE, line + "\n", StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to write audit line for {}", action, e);
        }
    }

    /**
     * Same filter as queryRecent, so the two agree on totals.
     */
    public static synchronized int countRecent(List<String> actions, String contains) {
        return matches(actions, contains).size();
    }

    /**
     * Lines whose action is in actions and that hold every whitespace-separated token of contains
     * (any case), newest first. page is 1-based; a page past the end is empty.
     */
    public static synchronized List<String> queryRecent(List<String> actions, String contains, int page, int pageSize) {
        List<String> all = matches(actions, contains);
        int size = Math.max(1, pageSize);
        int from = (Math.max(1, page) - 1) * size;
        if (from >= all.size()) return new ArrayList<>();
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    private static List<String> matches(List<String> actions, String contains) {
        List<String> out = new ArrayList<>();
        try {
            String[] tokens = contains == null || contains.isBlank()
                    ? new String[0] : contains.trim().toLowerCase(Locale.ROOT).split("\\s+");
            for (Iterator<String> it = TAIL.descendingIterator(); it.hasNext(); ) {
                String line = it.next();
                if (actions != null && !actions.isEmpty() && !actions.contains(field(line, "action="))) continue;
                String lower = line.toLowerCase(Locale.ROOT);
                boolean ok = true;
                for (String token : tokens) {
                    if (!lower.contains(token)) {
                        ok = false;
                        break;
                    }
                }
                if (ok) out.add(line);
            }
        } catch (Exception e) {
            LOGGER.warn("Audit query failed", e);
        }
        return out;
    }

    private static void remember(String line) {
        TAIL.addLast(line);
        while (TAIL.size() > MAX_TAIL) TAIL.removeFirst();
    }

    // Value after key up to the next space, the same rule the readers in IDCardM use.
    private static String field(String line, String key) {
        int idx = line.indexOf(key);
        if (idx < 0) return "";
        int start = idx + key.length();
        int end = line.indexOf(' ', start);
        return line.substring(start, end < 0 ? line.length() : end);
    }

    // Null becomes "", whitespace runs become '_', so "Berita Baru" is stored as "Berita_Baru".
    private static String clean(String value) {
        return value == null ? "" : value.trim().replaceAll("\\s+", "_");
    }
}
