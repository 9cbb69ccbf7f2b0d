/*
 * Tracks each on-duty player's work session and pays out items when a work flow is completed.
 * startDuty creates or resets a per-UUID Session, tickDutyPlayer is called repeatedly to update
 * the idle and HQ-counter counters, handleNextStep records one step per call, currentInfo reports
 * what comes next, and endDuty removes the session and returns its totals. For POLICE and JPJ with
 * kiosks stored in KioskStore a flow means visiting every kiosk of that job; all other cases walk
 * the step list from JobFlowPresets. Completion pays a RewardTier item chosen from the session's
 * running handled count, plus an overtime bonus.
 */
package com.obvevia.idjobm;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_3222;

public final class WorkTracker {
    /**
     * Both radii are passed to method_19771 against a kiosk's block position. AFK_SECONDS and the
     * credit interval are compared with counters that tickDutyPlayer raises by one per call, so
     * they are measured in calls and equal seconds only if it runs once a second.
     */
    private static final int KIOSK_VISIT_RADIUS = 12;
    private static final int HQ_COUNTER_RADIUS = 8;
    private static final int AFK_SECONDS = 120;
    private static final int HQ_COUNTER_CREDIT_INTERVAL_SECONDS = 60;

    /**
     * One Session per player UUID, created by startDuty and removed by endDuty; without one, the
     * other public methods do nothing, return null or report failure.
     */
    private final java.util.Map<java.util.UUID, Session> sessions = new java.util.HashMap<>();
    private final KioskStore kioskStore;

    public WorkTracker(KioskStore kioskStore) {
        this.kioskStore = kioskStore;
    }

    /**
     * An existing session is reused with every counter reset, so a second call restarts the count;
     * lastPos starts at the current position so the first tick does not count as movement.
     */
    public void startDuty(class_3222 player, JobType job) {
        Session session = sessions.computeIfAbsent(player.method_5667(), ignored -> new Session());
        session.job = job;
        session.handledCount = 0;
        session.completedFlows = 0;
        session.currentStep = 0;
        session.visitedKioskNames.clear();
        session.lastPos = player.method_24515();
        session.idleSeconds = 0;
        session.hqCounterSeconds = 0;
        session.hqCounterCredits = 0;
    }

    /**
     * Removing the session means further ticks and steps are ignored until startDuty; a player
     * without a session gets a CITIZEN summary of zeros.
     */
    public SessionSummary endDuty(class_3222 player) {
        Session session = sessions.remove(player.method_5667());
        if (session == null) {
            return new SessionSummary(JobType.CITIZEN, 0, 0, 0);
        }
        return new SessionSummary(session.job, session.handledCount, session.completedFlows, session.hqCounterCredits);
    }

    public void tickDutyPlayer(class_3222 player) {
        Session session = sessions.get(player.method_5667());
        if (session == null) {
            return;
        }

        net.minecraft.class_2338 now = player.method_24515();
        boolean atHqCounter = isAtHqCounter(player, session.job);
        // A missing last position is only recorded, and this call adds no idle or HQ time.
        if (session.lastPos == null) {
            session.lastPos = now;
            return;
        }

        // Any change of block position resets idle time. Standing still at the HQ counter neither
        // raises nor resets it, so a player idling there never reaches AFK_SECONDS while they
        // stay.
        boolean moved = !session.lastPos.equals(now);
        session.lastPos = now;
        if (moved) {
            session.idleSeconds = 0;
        } else if (!atHqCounter) {
            session.idleSeconds++;
        }

        // Each full interval spent at the HQ counter counts as one handled task.
        if (atHqCounter) {
            session.hqCounterSeconds++;
            // Credits land on each multiple of the interval of consecutive calls: the 60th and
            // 120th calls in a row at the counter each add one to handledCount and
            // hqCounterCredits, and leaving resets the count, so an interval cut short earns
            // nothing.
            if (session.hqCounterSeconds % HQ_COUNTER_CREDIT_INTERVAL_SECONDS == 0) {
                session.handledCount++;
                session.hqCounterCredits++;
            }
        } else {
            session.hqCounterSeconds = 0;
        }
    }

    /**
     * Fails without changing anything when the player has no session or is AFK. POLICE and JPJ go
     * to the kiosk flow first and fall through to the preset steps only when their job has no
     * kiosks stored.
     */
    public WorkStepResult handleNextStep(class_3222 player) {
        Session session = sessions.get(player.method_5667());
        if (session == null) {
            return WorkStepResult.notOk("Anda belum ON duty.");
        }
        if (isAfk(player, session)) {
            return WorkStepResult.notOk("AFK dikesan. Kerja tidak dikira sehingga anda aktif semula.");
        }

        if (session.job == JobType.POLICE || session.job == JobType.JPJ) {
            WorkStepResult kioskResult = tryHandleKioskVisit(player, session);
            if (kioskResult != null) {
                return kioskResult;
            }
        }

        java.util.List<String> steps = JobFlowPresets.stepsFor(session.job);
        // currentStep is clamped to the last index and reported plus one. With three steps, the
        // first call records index 0 and sets currentStep to 1; the third sets it to 3, which
        // completes the flow, resets it to 0 and pays out.
        int stepIndex = Math.min(session.currentStep, steps.size() - 1);
        String stepName = steps.get(stepIndex);

        session.currentStep++;
        session.handledCount++;

        boolean completed = session.currentStep >= steps.size();
        RewardGrant grant = null;
        if (completed) {
            session.currentStep = 0;
            session.completedFlows++;
            session.visitedKioskNames.clear();
            // handledCount is reset only by startDuty, not between flows, so later flows in one
            // session pay at a higher tier.
            grant = payoutForCompletion(player, session.handledCount);
        }

        return WorkStepResult.ok(completed ? "Flow selesai." : "Step direkod: " + stepName, stepName, session.job,
            session.handledCount, stepIndex + 1, steps.size(), completed, grant);
    }

    /**
     * Returns null only when the job has no kiosks, letting the caller use the preset steps; with
     * kiosks but none unvisited within reach it returns a failure. Visits are stored as
     * lower-cased names, and a flow completes once that set is as large as the kiosk list, so with
     * three kiosks the third visit pays out and clears the set.
     */
    private WorkStepResult tryHandleKioskVisit(class_3222 player, Session session) {
        java.util.List<KioskStore.Kiosk> kiosks = kioskStore.list(session.job);
        if (kiosks.isEmpty()) {
            return null;
        }

        KioskStore.Kiosk nearby = findNearbyUnvisitedKiosk(player, kiosks, session.visitedKioskNames);
        if (nearby == null) {
            return WorkStepResult.notOk("Untuk " + session.job.display() + ", sila lawat kiosk dahulu.");
        }

        session.visitedKioskNames.add(nearby.name().toLowerCase());
        session.handledCount++;
        session.currentStep++;

        boolean completed = session.visitedKioskNames.size() >= kiosks.size();
        RewardGrant grant = null;
        if (completed) {
            session.currentStep = 0;
            session.completedFlows++;
            session.visitedKioskNames.clear();
            grant = payoutForCompletion(player, session.handledCount);
        }

        // The reported step number is currentStep capped at the kiosk count.
        return WorkStepResult.ok(completed ? "Semua kiosk selesai dilawati." : "Kiosk dilawati: " + nearby.name(),
            "Lawat kiosk " + nearby.name(), session.job, session.handledCount,
            Math.min(session.currentStep, kiosks.size()), kiosks.size(), completed, grant);
    }

    /**
     * Returns null without a session. For kiosk jobs the next step is the first kiosk in list
     * order whose lower-cased name is not yet visited, numbered as visits so far plus one and
     * capped at the total; otherwise it reports the preset step at the clamped currentStep, the
     * same one handleNextStep would record next.
     */
    public FlowInfo currentInfo(class_3222 player) {
        Session session = sessions.get(player.method_5667());
        if (session == null) {
            return null;
        }
        boolean atHq = isAtHqCounter(player, session.job);
        boolean afk = isAfk(player, session);

        java.util.List<KioskStore.Kiosk> kiosks = kioskStore.list(session.job);
        if ((session.job == JobType.POLICE || session.job == JobType.JPJ) && !kiosks.isEmpty()) {
            int done = session.visitedKioskNames.size();
            String nextKiosk = kiosks.stream()
                .filter(k -> !session.visitedKioskNames.contains(k.name().toLowerCase()))
                .map(KioskStore.Kiosk::name)
                .findFirst()
                .orElse("Semua kiosk selesai");
            return new FlowInfo(session.job, "Lawat kiosk: " + nextKiosk, Math.min(done + 1, kiosks.size()),
                kiosks.size(), session.handledCount, session.completedFlows, afk, atHq);
        }

        java.util.List<String> steps = JobFlowPresets.stepsFor(session.job);
        int nextIndex = Math.min(session.currentStep, steps.size() - 1);
        return new FlowInfo(session.job, steps.get(nextIndex), nextIndex + 1, steps.size(), session.handledCount,
            session.completedFlows, afk, atHq);
    }

    /**
     * Returns the first kiosk in list order that is unvisited, in the player's dimension by string
     * comparison, and within method_19771 of KIOSK_VISIT_RADIUS, so when several are in reach the
     * list order decides which one counts.
     */
    private KioskStore.Kiosk findNearbyUnvisitedKiosk(class_3222 player, java.util.List<KioskStore.Kiosk> kiosks,
                                                      java.util.Set<String> visited) {
        String playerDim = player.method_37908().method_27983().method_29177().toString();
        net.minecraft.class_2338 p = player.method_24515();
        for (KioskStore.Kiosk kiosk : kiosks) {
            if (visited.contains(kiosk.name().toLowerCase())) {
                continue;
            }
            if (!kiosk.dimensionId().equals(playerDim)) {
                continue;
            }
            net.minecraft.class_2338 target = new net.minecraft.class_2338(kiosk.x(), kiosk.y(), kiosk.z());
            if (target.method_19771(p, KIOSK_VISIT_RADIUS)) {
                return kiosk;
            }
        }
        return null;
    }

    /**
     * Any kiosk of the job whose name contains "hq" in any letter case counts, for example "Main
     * HQ" or "hq-2", provided it is in the player's dimension and within method_19771 of
     * HQ_COUNTER_RADIUS.
     */
    private boolean isAtHqCounter(class_3222 player, JobType job) {
        java.util.List<KioskStore.Kiosk> kiosks = kioskStore.list(job);
        if (kiosks.isEmpty()) {
            return false;
        }
        String playerDim = player.method_37908().method_27983().method_29177().toString();
        net.minecraft.class_2338 p = player.method_24515();
        // Kiosks whose name contains "hq" act as the HQ counter.
        for (KioskStore.Kiosk kiosk : kiosks) {
            String name = kiosk.name().toLowerCase();
            if (!name.contains("hq")) {
                continue;
            }
            if (!kiosk.dimensionId().equals(playerDim)) {
                continue;
            }
            net.minecraft.class_2338 target = new net.minecraft.class_2338(kiosk.x(), kiosk.y(), kiosk.z());
            if (target.method_19771(p, HQ_COUNTER_RADIUS)) {
                return true;
            }
        }
        return false;
    }

    /**
     * AFK needs idle time of at least AFK_SECONDS and the player not being at the HQ counter at
     * the moment of the check.
     */
    private boolean isAfk(class_3222 player, Session session) {
        if (session.idleSeconds < AFK_SECONDS) {
            return false;
        }
        return !isAtHqCounter(player, session.job);
    }

    /**
     * Pays 5 of the tier's item plus the overtime bonus: a handledCount of 12 gives DIAMOND with
     * bonus 3, so 8 items. If method_7394 returns false or pay does not report method_7960
     * afterwards, pay is passed to method_7328.
     */
    private RewardGrant payoutForCompletion(class_3222 player, int handledCount) {
        RewardTier tier = RewardTier.fromHandledCount(handledCount);
        int bonus = overtimeBonus(handledCount);
        int total = 5 + bonus;
        class_1799 pay = new class_1799(tier.item(), total);

        boolean added = player.method_31548().method_7394(pay);
        if (!added || !pay.method_7960()) {
            player.method_7328(pay, false);
        }

        return new RewardGrant(tier, total, bonus);
    }

    /**
     * Thresholds are checked from the top: 20 or more gives 5, 12 to 19 gives 3, anything lower
     * gives 0.
     */
    private int overtimeBonus(int handledCount) {
        if (handledCount >= 20) {
            return 5;
        }
        if (handledCount >= 12) {
            return 3;
        }
        return 0;
    }

    public record SessionSummary(JobType job, int handledCount, int completedFlows, int hqCounterCredits) {
    }

    public record FlowInfo(JobType job, String nextStep, int nextStepNo, int totalSteps, int handledCount,
                           int completedFlows, boolean afk, boolean atHqCounter) {
    }

    public record RewardGrant(RewardTier tier, int amount, int overtimeBonus) {
    }

    public record WorkStepResult(boolean ok, String message, String stepName, JobType job, int handledCount,
                                 int stepNo, int stepMax, boolean completedFlow, RewardGrant rewardGrant) {
        /**
         * A failure carries null step, job and grant and zero counts, so only ok and message hold
         * meaning.
         */
        public static WorkStepResult notOk(String message) {
            return new WorkStepResult(false, message, null, null, 0, 0, 0, false, null);
        }

        public static WorkStepResult ok(String message, String stepName, JobType job, int handledCount, int stepNo,
                                         int stepMax, boolean completedFlow, RewardGrant rewardGrant) {
            return new WorkStepResult(true, message, stepName, job, handledCount, stepNo, stepMax, completedFlow, rewardGrant);
        }
    }

    public enum RewardTier {
        COPPER("Pangkat Copper", class_1802.field_27022, "minecraft:copper_ingot"),
        IRON("Pangkat Iron", class_1802.field_8620, "minecraft:iron_ingot"),
        GOLD("Pangkat Gold", class_1802.field_8695, "minecraft:gold_ingot"),
        DIAMOND("Pangkat Diamond", class_1802.field_8477, "minecraft:diamond");

        private final String rankName;
        private final class_1792 item;
        private final String itemId;

        RewardTier(String rankName, class_1792 item, String itemId) {
            this.rankName = rankName;
            this.item = item;
            this.itemId = itemId;
        }

        public String rankName() {
            return rankName;
        }

        public class_1792 item() {
            return item;
        }

        public String itemId() {
            return itemId;
        }

        /**
         * For example 1 gives COPPER, 3 gives IRON, 7 gives GOLD and 8 or more gives DIAMOND; the
         * count includes HQ counter credits and steps from earlier flows of the session.
         */
        public static RewardTier fromHandledCount(int handledCount) {
            if (handledCount >= 8) {
                return DIAMOND;
            }
            if (handledCount >= 4) {
                return GOLD;
            }
            if (handledCount >= 2) {
                return IRON;
            }
            return COPPER;
        }
    }

    /**
     * Per-player state read and written by this tracker's methods; idleSeconds and
     * hqCounterSeconds count tickDutyPlayer calls, and visitedKioskNames holds lower-cased kiosk
     * names.
     */
    private static final class Session {
        JobType job = JobType.CITIZEN;
        int handledCount;
        int completedFlows;
        int currentStep;
        java.util.Set<String> visitedKioskNames = new java.util.HashSet<>();
        net.minecraft.class_2338 lastPos;
        int idleSeconds;
        int hqCounterSeconds;
        int hqCounterCredits;
    }
}
