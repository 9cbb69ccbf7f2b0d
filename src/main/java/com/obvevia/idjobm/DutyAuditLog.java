/*
 * Each public method builds its own key=value tail and passes it to append. append adds the
 * timestamp, player name, UUID and job id and writes one line. Every call opens the file anew and
 * appends to its end; no copy is kept in memory.
 */
package com.obvevia.idjobm;

import com.obvevia.idcardm.config.ConfigPathUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;

import net.minecraft.class_3222;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Append-only duty log: one timestamped line per duty event, as
 * "[time] action=<a> player=<name> uuid=<uuid> job=<id> k=v ...". Failures are logged only.
 */
public final class DutyAuditLog {
    private static final Logger LOGGER = LoggerFactory.getLogger("IDCardM/IDJobM/DutyAuditLog");
    private final Path file;

    public DutyAuditLog() {
        this.file = ConfigPathUtil.resolve("idjobm", "duty_audit.log");
    }

    public void dutyOn(class_3222 p, JobType job) {
        // With an empty extra, the line ends at job=<id>.
        this.append("duty_on", p, job, "");
    }

    public void dutyOff(class_3222 p, JobType job, int handledCount, int completedFlows) {
        // Each extra starts with a space so append can join it straight after the job id.
        this.append("duty_off", p, job, " handled=" + handledCount + " flows=" + completedFlows);
    }

    public void handleStep(class_3222 p, JobType job, String stepName, int handledCount, int stepNo, int stepMax) {
        // Step position is written as no=2/5 for stepNo 2 of stepMax 5. Only the step name goes
        // through clean; the numbers never contain spaces.
        this.append("step", p, job, " step=" + clean(stepName) + " no=" + stepNo + "/" + stepMax + " handled=" + handledCount);
    }

    public void flowComplete(class_3222 p, JobType job, WorkTracker.RewardTier tier, int amount, int overtimeBonus) {
        // A null tier writes '-' for both rank and item, giving "tier=- reward=0x-" when amount is
        // 0.
        String rank = tier == null ? "-" : clean(tier.rankName());
        String item = tier == null ? "-" : tier.itemId();
        this.append("flow_complete", p, job, " tier=" + rank + " reward=" + amount + "x" + item + " overtime=" + overtimeBonus);
    }

    private void append(String action, class_3222 p, JobType job, String extra) {
        try {
            String name = p == null ? "-" : clean(p.method_5477().getString());
            String uuid = p == null ? "-" : p.method_5667().toString();
            // The timestamp is LocalDateTime's ISO form with nanos zeroed, so no fractional
            // seconds appear; at an exact minute the seconds are left out too. The line ends with
            // the platform line separator.
            String line = "[" + LocalDateTime.now().withNano(0) + "] action=" + action + " player=" + name + " uuid=" + uuid
                + " job=" + (job == null ? "-" : job.id()) + extra + System.lineSeparator();
            // CREATE with APPEND lets the first write create the file and later writes add to its
            // end; writeString without a charset uses UTF-8.
            Files.writeString(this.file, line, StandardOpenOption.CREATE, StandardOpenOption.APPEND, StandardOpenOption.WRITE);
        } catch (Exception e) {
            LOGGER.warn("Failed to write duty audit log {}", this.file, e);
        }
    }

    // Values end at the first space, so spaces inside them become '_'.
    private static String clean(String value) {
        // Null or blank becomes '-', so every key always has a value.
        return value == null || value.isBlank() ? "-" : value.trim().replaceAll("\\s+", "_");
    }
}
