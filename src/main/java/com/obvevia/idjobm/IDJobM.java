/*
 * Registers the mod's wearable items, counter block and cosmetic tab when the class loads, then
 * onInitialize wires network payload types, three command trees and server events to the
 * per-instance services held in fields. Commands and events share those services: job and leader
 * assignments, duty state, work-flow tracking, kiosks, cosmetics and payroll budgets are all read
 * and written through them, with a player's job taken from the bridge when it answers. A duty
 * session is closed through finishDutySession, which can record a worked day, and worked days
 * later decide each worker's salary band. Payroll moves units from a leader or HR budget either
 * into items for online workers or into pending salary paid out as coins on the worker's next
 * join. Cosmetic changes, whether from commands or from using a uniform item, are re-sent to every
 * online player.
 */
package com.obvevia.idjobm;

import com.obvevia.idjobm.net.CosmeticPresetS2CPayload;
import com.obvevia.idjobm.net.OpenCosmeticGuiS2CPayload;
import com.obvevia.idjobm.payroll.PayrollMenu;
import com.obvevia.idjobm.payroll.PayrollStore;
import com.obvevia.idloginm.IDLoginM;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.time.LocalDate;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroup;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1271;
import net.minecraft.class_1747;
import net.minecraft.class_1761;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2248;
import net.minecraft.class_2378;
import net.minecraft.class_2498;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3620;
import net.minecraft.class_4970;
import net.minecraft.class_747;
import net.minecraft.class_7706;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The service fields below are instance fields, so every command handler and event lambda
 * registered in onInitialize shares the state of this one object through method references and
 * captured this.
 */
public class IDJobM implements ModInitializer {
    /**
     * Namespace passed to every class_2960.method_60655 call in this class, so all items, the
     * block and the tab are registered under it.
     */
    public static final String MOD_ID = "idjobm";
    private static final Logger LOGGER = LoggerFactory.getLogger("IDJobM");
    /**
     * Units requested from payrollStore.claimLeaderBudget on each daily leader claim, together
     * with today's date; the caller treats a result of zero or less as already claimed today and
     * refuses the claim.
     */
    private static final int LEADER_DAILY_PAYROLL_CLAIM = 5000;

    /**
     * Static field initialisers run when the class loads, before onInitialize, so every
     * registration in this block is done by the time the event hooks are added. JOB_BADGE is the
     * only item built with this pattern that presetForItem maps to no preset, so using it changes
     * nothing.
     */
    public static final class_1792 JOB_BADGE = class_2378.method_10230(
            class_7923.field_41178,
            class_2960.method_60655(MOD_ID, "job_badge"),
            new class_1792(new class_1792.class_1793().method_7889(1))
    );

    /**
     * All four night patrol pieces map to CosmeticPreset.NIGHT_PATROL in presetForItem; which
     * piece is used makes no difference to the preset chosen.
     */
    public static final class_1792 NIGHT_PATROL_HELMET = class_2378.method_10230(
            class_7923.field_41178,
            class_2960.method_60655(MOD_ID, "night_patrol_helmet"),
            new class_1792(new class_1792.class_1793().method_7889(1))
    );
    public static final class_1792 NIGHT_PATROL_CHESTPLATE = class_2378.method_10230(
            class_7923.field_41178,
            class_2960.method_60655(MOD_ID, "night_patrol_chestplate"),
            new class_1792(new class_1792.class_1793().method_7889(1))
    );
    public static final class_1792 NIGHT_PATROL_LEGGINGS = class_2378.method_10230(
            class_7923.field_41178,
            class_2960.method_60655(MOD_ID, "night_patrol_leggings"),
            new class_1792(new class_1792.class_1793().method_7889(1))
    );
    public static final class_1792 NIGHT_PATROL_BOOTS = class_2378.method_10230(
            class_7923.field_41178,
            class_2960.method_60655(MOD_ID, "night_patrol_boots"),
            new class_1792(new class_1792.class_1793().method_7889(1))
    );
    /**
     * The four JKR pieces together map to CosmeticPreset.JKR; as with the other sets, each piece
     * alone is enough to select the preset.
     */
    public static final class_1792 JKR_HELMET = class_2378.method_10230(
            class_7923.field_41178,
            class_2960.method_60655(MOD_ID, "jkr_helmet"),
            new class_1792(new class_1792.class_1793().method_7889(1))
    );
    public static final class_1792 JKR_CHESTPLATE = class_2378.method_10230(
            class_7923.field_41178,
            class_2960.method_60655(MOD_ID, "jkr_chestplate"),
            new class_1792(new class_1792.class_1793().method_7889(1))
    );
    public static final class_1792 JKR_LEGGINGS = class_2378.method_10230(
            class_7923.field_41178,
            class_2960.method_60655(MOD_ID, "jkr_leggings"),
            new class_1792(new class_1792.class_1793().method_7889(1))
    );
    public static final class_1792 JKR_BOOTS = class_2378.method_10230(
            class_7923.field_41178,
            class_2960.method_60655(MOD_ID, "jkr_boots"),
            new class_1792(new class_1792.class_1793().method_7889(1))
    );
    /**
     * The four medic pieces map to CosmeticPreset.MEDIC in presetForItem.
     */
    public static final class_1792 MEDIC_HELMET = class_2378.method_10230(
            class_7923.field_41178,
            class_2960.method_60655(MOD_ID, "medic_helmet"),
            new class_1792(new class_1792.class_1793().method_7889(1))
    );
    public static final class_1792 MEDIC_CHESTPLATE = class_2378.method_10230(
            class_7923.field_41178,
            class_2960.method_60655(MOD_ID, "medic_chestplate"),
            new class_1792(new class_1792.class_1793().method_7889(1))
    );
    public static final class_1792 MEDIC_LEGGINGS = class_2378.method_10230(
            class_7923.field_41178,
            class_2960.method_60655(MOD_ID, "medic_leggings"),
            new class_1792(new class_1792.class_1793().method_7889(1))
    );
    public static final class_1792 MEDIC_BOOTS = class_2378.method_10230(
            class_7923.field_41178,
            class_2960.method_60655(MOD_ID, "medic_boots"),
            new class_1792(new class_1792.class_1793().method_7889(1))
    );
    /**
     * The four formal polis pieces map to CosmeticPreset.POLIS; the helmet also serves as the icon
     * of COSMETIC_TAB.
     */
    public static final class_1792 UNIFORM_POLIS_FORMAL_HELMET = class_2378.method_10230(
            class_7923.field_41178,
            class_2960.method_60655(MOD_ID, "uniform_polis_formal_helmet"),
            new class_1792(new class_1792.class_1793().method_7889(1))
    );
    public static final class_1792 UNIFORM_POLIS_FORMAL_CHESTPLATE = class_2378.method_10230(
            class_7923.field_41178,
            class_2960.method_60655(MOD_ID, "uniform_polis_formal_chestplate"),
            new class_1792(new class_1792.class_1793().method_7889(1))
    );
    public static final class_1792 UNIFORM_POLIS_FORMAL_LEGGINGS = class_2378.method_10230(
            class_7923.field_41178,
            class_2960.method_60655(MOD_ID, "uniform_polis_formal_leggings"),
            new class_1792(new class_1792.class_1793().method_7889(1))
    );
    public static final class_1792 UNIFORM_POLIS_FORMAL_BOOTS = class_2378.method_10230(
            class_7923.field_41178,
            class_2960.method_60655(MOD_ID, "uniform_polis_formal_boots"),
            new class_1792(new class_1792.class_1793().method_7889(1))
    );

    /**
     * Shares the id hq_counter with HQ_COUNTER_ITEM; the two method_10230 calls pass different
     * first arguments (field_41175 here, the field_41178 used by every item), which is what lets
     * one id serve both.
     */
    public static final class_2248 HQ_COUNTER_BLOCK = class_2378.method_10230(
            class_7923.field_41175,
            class_2960.method_60655(MOD_ID, "hq_counter"),
            new class_2248(class_4970.class_2251.method_9637()
                    .method_31710(class_3620.field_15978)
                    .method_9632(3.0f)
                    .method_9626(class_2498.field_11533))
    );

    /**
     * Must stay declared after HQ_COUNTER_BLOCK: static fields initialise in textual order, so
     * moving it above would hand class_1747 a null block.
     */
    public static final class_1792 HQ_COUNTER_ITEM = class_2378.method_10230(
            class_7923.field_41178,
            class_2960.method_60655(MOD_ID, "hq_counter"),
            new class_1747(HQ_COUNTER_BLOCK, new class_1792.class_1793())
    );

    /**
     * The icon is given as a lambda, so its stack is built only when the supplier is called, not
     * at registration. Entries are listed polis set first and badge last, an order that differs
     * from the onInitialize hook, and this tab does not contain HQ_COUNTER_ITEM.
     */
    public static final class_1761 COSMETIC_TAB = class_2378.method_10230(
            class_7923.field_44687,
            class_2960.method_60655(MOD_ID, "cosmetic"),
            FabricItemGroup.builder()
                    .method_47321(class_2561.method_43471("itemGroup.idjobm.cosmetic"))
                    .method_47320(() -> new class_1799(UNIFORM_POLIS_FORMAL_HELMET))
                    .method_47317((parameters, output) -> {
                        output.method_45421(UNIFORM_POLIS_FORMAL_HELMET);
                        output.method_45421(UNIFORM_POLIS_FORMAL_CHESTPLATE);
                        output.method_45421(UNIFORM_POLIS_FORMAL_LEGGINGS);
                        output.method_45421(UNIFORM_POLIS_FORMAL_BOOTS);
                        output.method_45421(JKR_HELMET);
                        output.method_45421(JKR_CHESTPLATE);
                        output.method_45421(JKR_LEGGINGS);
                        output.method_45421(JKR_BOOTS);
                        output.method_45421(MEDIC_HELMET);
                        output.method_45421(MEDIC_CHESTPLATE);
                        output.method_45421(MEDIC_LEGGINGS);
                        output.method_45421(MEDIC_BOOTS);
                        output.method_45421(NIGHT_PATROL_HELMET);
                        output.method_45421(NIGHT_PATROL_CHESTPLATE);
                        output.method_45421(NIGHT_PATROL_LEGGINGS);
                        output.method_45421(NIGHT_PATROL_BOOTS);
                        output.method_45421(JOB_BADGE);
                    })
                    .method_47324()
    );

    /**
     * Local job assignment per player UUID and one leader UUID per job; read by most commands, by
     * salaryBandFor and by payroll member listing.
     */
    private final JobStore jobStore = new JobStore();
    /**
     * Duty on or off per player UUID; isOnDuty gates the tick work, duty toggles, job switches and
     * disconnect cleanup.
     */
    private final UniformService uniformService = new UniformService();
    /**
     * Bridge consulted for jobs and heights; a null job from resolveJob means the bridge gave no
     * answer, and callers then fall back to jobStore.
     */
    private final IdcardmBridge idcardmBridge = new IdcardmBridge();
    /**
     * Only written to from this class: duty on and off, each handled step and each completed flow.
     */
    private final DutyAuditLog auditLog = new DutyAuditLog();
    private final KioskStore kioskStore = new KioskStore();
    /**
     * Built with the same kioskStore instance that the kiosk commands edit, so kiosks added at
     * runtime reach the tracker with no extra wiring.
     */
    private final WorkTracker workTracker = new WorkTracker(kioskStore);
    /**
     * Per-player preset and height-scale flag; read back by broadcastCosmeticState every time a
     * payload is built.
     */
    private final CosmeticService cosmeticService = new CosmeticService();
    /**
     * Receives join, disconnect, respawn and tick events plus every /idloginm command.
     */
    private final IDLoginM idLoginModule = new IDLoginM();
    /**
     * Leader and HR budgets per job, worked-day counts, dummy workers, HR managers and pending
     * salary all live here; every payroll path goes through it.
     */
    private final PayrollStore payrollStore = new PayrollStore();
    /**
     * Counts server ticks between work-tracker updates; it is reset to 0 when it reaches 20, so
     * tickDutyPlayer runs once every 20 ticks.
     */
    private int tickCounter = 0;

    @Override
    public void onInitialize() {
        // Both payload types are registered first in onInitialize, before any
        // ServerPlayNetworking.send of them can happen; the earliest send is on player join.
        PayloadTypeRegistry.playS2C().register(
            CosmeticPresetS2CPayload.ID,
            CosmeticPresetS2CPayload.CODEC
        );
        PayloadTypeRegistry.playS2C().register(
            OpenCosmeticGuiS2CPayload.ID,
            OpenCosmeticGuiS2CPayload.CODEC
        );
        // Adds all 18 items declared in this class to the class_7706.field_41060 group;
        // HQ_COUNTER_ITEM is also added to field_40197 just below, so it appears in two groups.
        ItemGroupEvents.modifyEntriesEvent(class_7706.field_41060).register(entries -> {
            entries.method_45421(JOB_BADGE);
            entries.method_45421(NIGHT_PATROL_HELMET);
            entries.method_45421(NIGHT_PATROL_CHESTPLATE);
            entries.method_45421(NIGHT_PATROL_LEGGINGS);
            entries.method_45421(NIGHT_PATROL_BOOTS);
            entries.method_45421(JKR_HELMET);
            entries.method_45421(JKR_CHESTPLATE);
            entries.method_45421(JKR_LEGGINGS);
            entries.method_45421(JKR_BOOTS);
            entries.method_45421(MEDIC_HELMET);
            entries.method_45421(MEDIC_CHESTPLATE);
            entries.method_45421(MEDIC_LEGGINGS);
            entries.method_45421(MEDIC_BOOTS);
            entries.method_45421(UNIFORM_POLIS_FORMAL_HELMET);
            entries.method_45421(UNIFORM_POLIS_FORMAL_CHESTPLATE);
            entries.method_45421(UNIFORM_POLIS_FORMAL_LEGGINGS);
            entries.method_45421(UNIFORM_POLIS_FORMAL_BOOTS);
            entries.method_45421(HQ_COUNTER_ITEM);
        });
        ItemGroupEvents.modifyEntriesEvent(class_7706.field_40197)
                .register(entries -> entries.method_45421(HQ_COUNTER_ITEM));

        // No node of /cosmetic has a permission requirement, so any player may open the GUI, pick
        // a preset or change height scaling, and each handler acts only on the player behind the
        // command source.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> dispatcher.register(
                class_2170.method_9247("cosmetic")
                        .then(class_2170.method_9247("gui")
                                .executes(this::openCosmeticGui))
                        .then(class_2170.method_9247("set")
                                .then(class_2170.method_9244("preset", StringArgumentType.word())
                                        .suggests(this::suggestCosmeticPresets)
                                        .executes(ctx -> setCosmeticPreset(ctx, StringArgumentType.getString(ctx, "preset")))))
                        .then(class_2170.method_9247("scaleheight")
                                .then(class_2170.method_9247("on")
                                        .executes(ctx -> setCosmeticHeightScale(ctx, true)))
                                .then(class_2170.method_9247("off")
                                        .executes(ctx -> setCosmeticHeightScale(ctx, false)))
                                .then(class_2170.method_9247("toggle")
                                        .executes(this::toggleCosmeticHeightScale))
                                .then(class_2170.method_9247("status")
                                        .executes(this::showCosmeticHeightScaleStatus)))
        ));
        // Nodes guarded by requires(src.method_9259(2)) are hidden from and refused to sources
        // that fail the check: targeting another player in setjob and job, leader set and clear,
        // the whole payroll hr branch, test and kiosk. payroll status <job> and payroll gui <job>
        // also admit sources passing canUseHrPayroll, while claim, own status and own gui have no
        // node guard and check inside their handlers.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> dispatcher.register(
                class_2170.method_9247("idjobm")
                        .then(class_2170.method_9247("setjob")
                                .then(class_2170.method_9244("job", StringArgumentType.word())
                                        .suggests(this::suggestJobs)
                                        .executes(ctx -> setOwnJob(ctx, StringArgumentType.getString(ctx, "job")))
                                        .then(class_2170.method_9244("target", class_2186.method_9305())
                                                .requires(src -> src.method_9259(2))
                                                .executes(ctx -> setTargetJob(
                                                        ctx,
                                                        StringArgumentType.getString(ctx, "job"),
                                                        class_2186.method_9315(ctx, "target")
                                                )))))
                        .then(class_2170.method_9247("job")
                                .executes(this::showOwnJob)
                                .then(class_2170.method_9244("target", class_2186.method_9305())
                                        .requires(src -> src.method_9259(2))
                                        .executes(ctx -> showJob(ctx, class_2186.method_9315(ctx, "target")))))
                        .then(class_2170.method_9247("listjobs")
                                .executes(this::listJobs))
                        .then(class_2170.method_9247("categories")
                                .executes(this::showCategoryOverview))
                        .then(class_2170.method_9247("leader")
                                .then(class_2170.method_9247("set")
                                        .requires(src -> src.method_9259(2))
                                        .then(class_2170.method_9244("job", StringArgumentType.word())
                                                .suggests(this::suggestJobs)
                                                .then(class_2170.method_9244("target", class_2186.method_9305())
                                                        .executes(ctx -> setLeader(
                                                                ctx,
                                                                StringArgumentType.getString(ctx, "job"),
                                                                class_2186.method_9315(ctx, "target")
                                                        )))))
                                .then(class_2170.method_9247("clear")
                                        .requires(src -> src.method_9259(2))
                                        .then(class_2170.method_9244("job", StringArgumentType.word())
                                                .suggests(this::suggestJobs)
                                                .executes(ctx -> clearLeader(
                                                        ctx,
                                                        StringArgumentType.getString(ctx, "job")
                                                ))))
                                .then(class_2170.method_9247("show")
                                        .then(class_2170.method_9244("job", StringArgumentType.word())
                                                .suggests(this::suggestJobs)
                                                .executes(ctx -> showLeader(
                                                        ctx,
                                                        StringArgumentType.getString(ctx, "job")
                                                ))))
                                .then(class_2170.method_9247("list")
                                        .executes(this::listLeaders)))
                        .then(class_2170.method_9247("payroll")
                                .then(class_2170.method_9247("claim")
                                        .executes(this::claimLeaderPayrollFund)
                                        .then(class_2170.method_9244("job", StringArgumentType.word())
                                                .suggests(this::suggestJobs)
                                                .executes(ctx -> claimLeaderPayrollFund(
                                                        ctx,
                                                        StringArgumentType.getString(ctx, "job")
                                                ))))
                                .then(class_2170.method_9247("status")
                                        .executes(this::showOwnPayrollStatus)
                                        .then(class_2170.method_9244("job", StringArgumentType.word())
                                                .suggests(this::suggestJobs)
                                                .requires(src -> src.method_9259(2) || canUseHrPayroll(src))
                                                .executes(ctx -> showPayrollStatusForJob(
                                                        ctx,
                                                        StringArgumentType.getString(ctx, "job")
                                                ))))
                                .then(class_2170.method_9247("gui")
                                        .executes(this::openOwnPayrollGui)
                                        .then(class_2170.method_9244("job", StringArgumentType.word())
                                                .suggests(this::suggestJobs)
                                                .requires(src -> src.method_9259(2) || canUseHrPayroll(src))
                                                .executes(ctx -> openHrPayrollGui(
                                                        ctx,
                                                        StringArgumentType.getString(ctx, "job")
                                                ))))
                                .then(class_2170.method_9247("hr")
                                        .requires(src -> src.method_9259(2))
                                        .then(class_2170.method_9247("add")
                                                .then(class_2170.method_9244("target", class_2186.method_9305())
                                                        .executes(ctx -> setHrManager(
                                                                ctx,
                                                                class_2186.method_9315(ctx, "target"),
                                                                true
                                                        ))))
                                        .then(class_2170.method_9247("remove")
                                                .then(class_2170.method_9244("target", class_2186.method_9305())
                                                        .executes(ctx -> setHrManager(
                                                                ctx,
                                                                class_2186.method_9315(ctx, "target"),
                                                                false
                                                        ))))
                                        .then(class_2170.method_9247("list")
                                                .executes(this::listHrManagers))
                                        .then(class_2170.method_9247("fund")
                                                .then(class_2170.method_9247("add")
                                                        .then(class_2170.method_9244("job", StringArgumentType.word())
                                                                .suggests(this::suggestJobs)
                                                                .then(class_2170.method_9244("amount", IntegerArgumentType.integer(1))
                                                                        .executes(ctx -> addHrFund(
                                                                                ctx,
                                                                                StringArgumentType.getString(ctx, "job"),
                                                                                IntegerArgumentType.getInteger(ctx, "amount")
                                                                        )))))
                                                .then(class_2170.method_9247("status")
                                                        .then(class_2170.method_9244("job", StringArgumentType.word())
                                                                .suggests(this::suggestJobs)
                                                                .executes(ctx -> showPayrollStatusForJob(
                                                                        ctx,
                                                                        StringArgumentType.getString(ctx, "job")
                                                                ))))))
                        )
                        .then(class_2170.method_9247("test")
                                .requires(src -> src.method_9259(2))
                                .then(class_2170.method_9247("dummy")
                                        .then(class_2170.method_9247("add")
                                                .then(class_2170.method_9244("job", StringArgumentType.word())
                                                        .suggests(this::suggestJobs)
                                                        .then(class_2170.method_9244("name", StringArgumentType.greedyString())
                                                                .executes(ctx -> addDummyWorker(
                                                                        ctx,
                                                                        StringArgumentType.getString(ctx, "job"),
                                                                        StringArgumentType.getString(ctx, "name")
                                                                )))))
                                        .then(class_2170.method_9247("clear")
                                                .then(class_2170.method_9244("job", StringArgumentType.word())
                                                        .suggests(this::suggestJobs)
                                                        .executes(ctx -> clearDummyWorkers(
                                                                ctx,
                                                                StringArgumentType.getString(ctx, "job")
                                                        ))))
                                        .then(class_2170.method_9247("list")
                                                .then(class_2170.method_9244("job", StringArgumentType.word())
                                                        .suggests(this::suggestJobs)
                                                        .executes(ctx -> listDummyWorkers(
                                                                ctx,
                                                                StringArgumentType.getString(ctx, "job")
                                                        ))))))
                        .then(class_2170.method_9247("kiosk")
                                .requires(src -> src.method_9259(2))
                                .then(class_2170.method_9247("add")
                                        .then(class_2170.method_9244("job", StringArgumentType.word())
                                                .suggests(this::suggestJobs)
                                                .then(class_2170.method_9244("name", StringArgumentType.greedyString())
                                                        .executes(ctx -> addKiosk(
                                                                ctx,
                                                                StringArgumentType.getString(ctx, "job"),
                                                                StringArgumentType.getString(ctx, "name")
                                                        )))))
                                .then(class_2170.method_9247("list")
                                        .then(class_2170.method_9244("job", StringArgumentType.word())
                                                .suggests(this::suggestJobs)
                                                .executes(ctx -> listKiosks(
                                                        ctx,
                                                        StringArgumentType.getString(ctx, "job")
                                                ))))
                                .then(class_2170.method_9247("clear")
                                        .then(class_2170.method_9244("job", StringArgumentType.word())
                                                .suggests(this::suggestJobs)
                                                .executes(ctx -> clearKiosks(
                                                        ctx,
                                                        StringArgumentType.getString(ctx, "job")
                                                )))))
        ));
        // Each /idloginm node hands the context straight to an IDLoginM method; nothing is wrapped
        // around those calls here.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> dispatcher.register(
                class_2170.method_9247("idloginm")
                        .then(class_2170.method_9247("menu")
                                .executes(idLoginModule::openHubMenuNow))
                        .then(class_2170.method_9247("daily")
                                .then(class_2170.method_9247("claim")
                                        .executes(idLoginModule::claimDailyReward))
                                .then(class_2170.method_9247("status")
                                        .executes(idLoginModule::showDailyStatus)))
                        .then(class_2170.method_9247("session")
                                .then(class_2170.method_9247("menu")
                                        .executes(idLoginModule::openLoginChoiceMenuNow)))
        ));

        // Pending salary is paid out first, then the login module runs, then leader claim
        // reminders. Finally every online player's cosmetic state is re-broadcast to everyone, so
        // the newcomer learns existing presets and others learn the newcomer's. With 10 players
        // online that is 10 broadcasts of 10 sends each, 100 payloads per join.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            class_3222 player = handler.field_14140;
            deliverPendingSalary(player);
            idLoginModule.onPlayerJoin(player);
            notifyLeaderPayrollClaim(player);
            for (class_3222 online : server.method_3760().method_14571()) {
                broadcastCosmeticState(server, online.method_5667());
            }
        });
        // An open duty session is closed on disconnect so its work can still be recorded through
        // finishDutySession before uniformService forgets the player; clearPlayer runs for every
        // disconnecting player, on duty or not.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            class_3222 player = handler.field_14140;
            idLoginModule.onPlayerDisconnect(player);
            if (uniformService.isOnDuty(player.method_5667())) {
                uniformService.disableDuty(player);
                finishDutySession(player);
            }
            uniformService.clearPlayer(player.method_5667());
        });
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> idLoginModule.onPlayerRespawn(newPlayer, alive));

        // idLoginModule.tick runs on every server tick, ahead of the gate; only duty work tracking
        // is throttled. The counter climbs 1 to 19 with early returns, and on the 20th tick it
        // resets to 0 and each on-duty online player gets one tickDutyPlayer call.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            idLoginModule.tick(server);
            tickCounter++;
            if (tickCounter < 20) {
                return;
            }
            tickCounter = 0;
            for (class_3222 player : server.method_3760().method_14571()) {
                if (uniformService.isOnDuty(player.method_5667())) {
                    workTracker.tickDutyPlayer(player);
                }
            }
        });
        // Using any of the 16 uniform pieces sets the user's cosmetic preset; every other item,
        // JOB_BADGE and HQ_COUNTER_ITEM included, returns method_22430(held) untouched.
        UseItemCallback.EVENT.register((player, world, hand) -> {
            class_1799 held = player.method_5998(hand);
            CosmeticPreset preset = presetForItem(held);
            if (preset == CosmeticPreset.NONE) {
                return class_1271.method_22430(held);
            }
            // State changes only when world.method_8608() is false and the user is a class_3222;
            // otherwise a uniform item still returns method_22427 but nothing is stored or
            // broadcast.
            if (!world.method_8608() && player instanceof class_3222 sp) {
                cosmeticService.set(sp.method_5667(), preset);
                sp.method_7353(class_2561.method_43470("[IDJobM] Wearable cosmetic equipped: " + preset.id()), true);
                broadcastCosmeticState(sp.method_51469().method_8503(), sp.method_5667());
            }
            return class_1271.method_22427(held);
        });
        // isAvailable is read once here, only to pick the startup log line; the later bridge calls
        // in this class do not check it.
        if (idcardmBridge.isAvailable()) {
            LOGGER.info("IDCardM detected: AgencyPermissionStore bridge enabled.");
        } else {
            LOGGER.info("IDCardM not detected: running in standalone RP mode.");
        }
    }

    /**
     * Moves a player straight into another duty job. An open session is closed first because
     * setDutyState(on) returns early for a player already on duty, and closing it records the old
     * session's work under its old job. The stored job is overwritten only after the access check
     * passes.
     */
    private int dutyWithJob(CommandContext<class_2168> ctx, String rawJob) throws CommandSyntaxException {
        class_3222 player = ctx.getSource().method_9207();
        JobType requestedJob = JobType.fromId(rawJob);
        // A denied request changes nothing: no job write and no duty change, and the result 0
        // marks the command as failed.
        if (!canUseDutyJob(player, requestedJob)) {
            player.method_43496(class_2561.method_43470("[IDJobM] Access denied untuk duty job: " + requestedJob.display()));
            return 0;
        }
        if (uniformService.isOnDuty(player.method_5667())) {
            uniformService.disableDuty(player);
            finishDutySession(player);
        }
        jobStore.setJob(player.method_5667(), requestedJob);

        setDutyState(player, true, requestedJob);
        player.method_43496(class_2561.method_43470("[IDJobM] Uniform switch: " + requestedJob.display()));
        return 1;
    }

    /**
     * DutyMenu gets four callbacks bound to this player: duty on with the job picked by
     * resolveDutyJob, duty off, a current-job readout through resolveJob, and one flow step.
     * Because the readout is bridge-first and duty-on is local-first, the two can name different
     * jobs for the same player.
     */
    private int openDutyGui(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_3222 player = ctx.getSource().method_9207();
        player.method_17355(
                new class_747(
                        (syncId, inventory, p) -> new DutyMenu(
                                syncId,
                                inventory,
                                () -> setDutyState(player, true),
                                () -> setDutyState(player, false),
                                () -> {
                                    JobType job = resolveJob(player);
                                    player.method_43496(class_2561.method_43470("[IDJobM] Job semasa: " + job.display()));
                                },
                                () -> handleNextStepFor(player)
                        ),
                        class_2561.method_43470("IDJobM Duty")
                )
        );
        return 1;
    }

    /**
     * Only tells the player's client to open its cosmetic screen; no server state changes here.
     */
    private int openCosmeticGui(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_3222 player = ctx.getSource().method_9207();
        ServerPlayNetworking.send(player, new OpenCosmeticGuiS2CPayload());
        return 1;
    }

    /**
     * The raw text goes through CosmeticPreset.fromId, and the reply echoes preset.id(), so it
     * shows the preset actually stored rather than what was typed.
     */
    private int setCosmeticPreset(CommandContext<class_2168> ctx, String rawPreset) throws CommandSyntaxException {
        class_3222 player = ctx.getSource().method_9207();
        CosmeticPreset preset = CosmeticPreset.fromId(rawPreset);
        cosmeticService.set(player.method_5667(), preset);
        player.method_7353(class_2561.method_43470("[IDJobM] Cosmetic preset: " + preset.id()), true);
        broadcastCosmeticState(player.method_51469().method_8503(), player.method_5667());
        return 1;
    }

    /**
     * The flag is stored before broadcastCosmeticState, which reads it back from cosmeticService;
     * the scale in the reply comes from the passed flag. Locale.ROOT keeps a dot as decimal
     * separator whatever the server locale, so a scale of 1.0706 prints as x1.07.
     */
    private int setCosmeticHeightScale(CommandContext<class_2168> ctx, boolean enabled) throws CommandSyntaxException {
        class_3222 player = ctx.getSource().method_9207();
        cosmeticService.setHeightScaleEnabled(player.method_5667(), enabled);
        float scale = resolveHeightScaleFor(player, enabled);
        String status = enabled ? "ON" : "OFF";
        player.method_7353(class_2561.method_43470("[IDJobM] Height scale: " + status + " (x" + String.format(Locale.ROOT, "%.2f", scale) + ")"), true);
        broadcastCosmeticState(player.method_51469().method_8503(), player.method_5667());
        return 1;
    }

    /**
     * Reads the stored flag and passes its negation on, so the reply and the broadcast both come
     * from setCosmeticHeightScale.
     */
    private int toggleCosmeticHeightScale(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_3222 player = ctx.getSource().method_9207();
        boolean current = cosmeticService.isHeightScaleEnabled(player.method_5667());
        return setCosmeticHeightScale(ctx, !current);
    }

    /**
     * Read-only: shows the same scale calculation as the setter but sends no broadcast.
     */
    private int showCosmeticHeightScaleStatus(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_3222 player = ctx.getSource().method_9207();
        boolean enabled = cosmeticService.isHeightScaleEnabled(player.method_5667());
        float scale = resolveHeightScaleFor(player, enabled);
        String status = enabled ? "ON" : "OFF";
        player.method_7353(class_2561.method_43470("[IDJobM] Height scale status: " + status + " (x" + String.format(Locale.ROOT, "%.2f", scale) + ")"), true);
        return 1;
    }

    /**
     * Suggests every CosmeticPreset id, NONE included, in declaration order.
     */
    private CompletableFuture<Suggestions> suggestCosmeticPresets(CommandContext<class_2168> context, SuggestionsBuilder builder) {
        for (CosmeticPreset preset : CosmeticPreset.values()) {
            builder.suggest(preset.id());
        }
        return builder.buildFuture();
    }

    /**
     * One payload is built for the target and sent to every online player, the target included. If
     * the target is not online its stored preset and flag are still sent, but the scale falls back
     * to 1.0 because no height can be read. A null server or id sends nothing.
     */
    private void broadcastCosmeticState(MinecraftServer server, java.util.UUID targetPlayerId) {
        if (server == null || targetPlayerId == null) {
            return;
        }
        CosmeticPreset preset = cosmeticService.get(targetPlayerId);
        class_3222 target = server.method_3760().method_14602(targetPlayerId);
        boolean heightScaleEnabled = cosmeticService.isHeightScaleEnabled(targetPlayerId);
        float heightScale = target == null ? 1.0f : resolveHeightScaleFor(target, heightScaleEnabled);
        CosmeticPresetS2CPayload payload = CosmeticPresetS2CPayload.of(targetPlayerId, preset, heightScale, heightScaleEnabled);
        for (class_3222 online : server.method_3760().method_14571()) {
            ServerPlayNetworking.send(online, payload);
        }
    }

    /**
     * Turns the bridge's height string into a scale around a 170 cm baseline: clamp to 80..260,
     * divide by 170, then clamp to 0.85..1.15. Examples: "182" gives 1.0706, "150" gives 0.882,
     * "100" gives 0.588 raised to 0.85, and "300" is cut to 260, giving 1.529 lowered to 1.15.
     * Disabled, null player, null or blank text all give 1.0.
     */
    private float resolveHeightScaleFor(class_3222 player, boolean enabled) {
        if (!enabled || player == null) {
            return 1.0f;
        }
        String rawHeight = idcardmBridge.getHeightCm(player);
        if (rawHeight == null || rawHeight.isBlank()) {
            return 1.0f;
        }
        try {
            // trim() lets " 175 " parse; text that is not an integer, such as "175.5", throws
            // NumberFormatException and the catch returns 1.0.
            int heightCm = Integer.parseInt(rawHeight.trim());
            heightCm = Math.max(80, Math.min(260, heightCm));
            float scale = heightCm / 170.0f;
            return Math.max(0.85f, Math.min(1.15f, scale));
        } catch (Exception ignored) {
            return 1.0f;
        }
    }

    /**
     * Compares against the static item instances by identity; the four pieces of each set share
     * one preset. A null stack, a stack for which method_7960() is true, or any other item gives
     * NONE.
     */
    private CosmeticPreset presetForItem(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return CosmeticPreset.NONE;
        }
        class_1792 item = stack.method_7909();
        if (item == UNIFORM_POLIS_FORMAL_HELMET
                || item == UNIFORM_POLIS_FORMAL_CHESTPLATE
                || item == UNIFORM_POLIS_FORMAL_LEGGINGS
                || item == UNIFORM_POLIS_FORMAL_BOOTS) {
            return CosmeticPreset.POLIS;
        }
        if (item == JKR_HELMET
                || item == JKR_CHESTPLATE
                || item == JKR_LEGGINGS
                || item == JKR_BOOTS) {
            return CosmeticPreset.JKR;
        }
        if (item == MEDIC_HELMET
                || item == MEDIC_CHESTPLATE
                || item == MEDIC_LEGGINGS
                || item == MEDIC_BOOTS) {
            return CosmeticPreset.MEDIC;
        }
        if (item == NIGHT_PATROL_HELMET
                || item == NIGHT_PATROL_CHESTPLATE
                || item == NIGHT_PATROL_LEGGINGS
                || item == NIGHT_PATROL_BOOTS) {
            return CosmeticPreset.NIGHT_PATROL;
        }
        return CosmeticPreset.NONE;
    }

    /**
     * No preferred job, so turning duty on picks the job through resolveDutyJob.
     */
    private void setDutyState(class_3222 player, boolean on) {
        setDutyState(player, on, null);
    }

    /**
     * Asking for the state the player already has only sends a notice. Turning on enables the
     * uniform, starts a tracker session and writes the audit entry, in that order; turning off
     * disables the uniform and then closes the session through finishDutySession, whose summary
     * feeds the reply.
     */
    private void setDutyState(class_3222 player, boolean on, JobType preferredJob) {
        if (on) {
            if (uniformService.isOnDuty(player.method_5667())) {
                player.method_43496(class_2561.method_43470("[IDJobM] Anda sudah ON duty."));
                return;
            }
            // An explicit job from dutyWithJob wins over resolveDutyJob's local-then-bridge
            // choice.
            JobType job = preferredJob == null ? resolveDutyJob(player) : preferredJob;
            uniformService.enableDuty(player, job);
            workTracker.startDuty(player, job);
            auditLog.dutyOn(player, job);
            player.method_43496(class_2561.method_43470("[IDJobM] Duty ON sebagai " + job.display() + "."));
            return;
        }
        if (!uniformService.isOnDuty(player.method_5667())) {
            player.method_43496(class_2561.method_43470("[IDJobM] Anda sudah OFF duty."));
            return;
        }
        uniformService.disableDuty(player);
        WorkTracker.SessionSummary summary = finishDutySession(player);
        player.method_43496(class_2561.method_43470("[IDJobM] Duty OFF. Total kerja: " + summary.handledCount()
                + ", flow siap: " + summary.completedFlows()
                + ", kredit HQ: " + summary.hqCounterCredits()));
    }

    /**
     * Shared close-out for duty off, job switch and disconnect. The summary from endDuty is
     * audited first; if didWorkToday accepts it, LocalDate.now(), in the JVM's default time zone,
     * is recorded as a worked day for that job. The band is looked up after that recording, and
     * the same summary is returned for the caller's reply.
     */
    private WorkTracker.SessionSummary finishDutySession(class_3222 player) {
        WorkTracker.SessionSummary summary = workTracker.endDuty(player);
        auditLog.dutyOff(player, summary.job(), summary.handledCount(), summary.completedFlows());
        if (didWorkToday(summary)) {
            int workedDays = payrollStore.recordWorkedDay(summary.job(), player.method_5667(), LocalDate.now());
            SalaryBand band = salaryBandFor(summary.job(), player.method_5667());
            player.method_7353(class_2561.method_43470("[IDJobM] Hari kerja direkod: " + workedDays
                    + " | Grade semasa: " + band.title()
                    + " | Gaji: " + band.display()), true);
        }
        return summary;
    }

    private boolean didWorkToday(WorkTracker.SessionSummary summary) {
        // A missing summary, a missing job or a CITIZEN session never counts as a worked day.
        if (summary == null || summary.job() == null || summary.job() == JobType.CITIZEN) {
            return false;
        }
        // Any single non-zero counter is enough: 0 handled, 0 flows and 1 HQ counter credit still
        // counts.
        return summary.handledCount() > 0 || summary.completedFlows() > 0 || summary.hqCounterCredits() > 0;
    }

    /**
     * Reports the tracker's view of the current flow; a null FlowInfo means the player has no
     * tracker session, and the result is then 0.
     */
    private int showFlowInfo(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_3222 player = ctx.getSource().method_9207();
        WorkTracker.FlowInfo info = workTracker.currentInfo(player);
        if (info == null) {
            player.method_43496(class_2561.method_43470("[IDJobM] Tiada sesi flow. ON duty dulu."));
            return 0;
        }
        player.method_43496(class_2561.method_43470("[IDJobM] Flow " + info.job().display()
                + ": step " + info.nextStepNo() + "/" + info.totalSteps() + " -> " + info.nextStep()));
        player.method_43496(class_2561.method_43470("[IDJobM] Rekod kerja: handled=" + info.handledCount()
                + ", flow selesai=" + info.completedFlows()));
        // The HQ counter check comes before AFK, so a player flagged both is reported as at the
        // counter.
        if (info.atHqCounter()) {
            player.method_43496(class_2561.method_43470("[IDJobM] Status: Jaga kaunter HQ (waktu kerja sedang dikira)."));
        } else if (info.afk()) {
            player.method_43496(class_2561.method_43470("[IDJobM] Status: AFK dikesan. Kerja tidak dikira."));
        } else {
            player.method_43496(class_2561.method_43470("[IDJobM] Status: Aktif."));
        }
        return 1;
    }

    /**
     * Restarts the flow by calling startDuty again for an on-duty player. It uses resolveJob,
     * bridge first, which can differ from the job the duty was started with by resolveDutyJob.
     */
    private int startFlowSession(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_3222 player = ctx.getSource().method_9207();
        if (!uniformService.isOnDuty(player.method_5667())) {
            player.method_43496(class_2561.method_43470("[IDJobM] ON duty dulu sebelum mula flow job."));
            return 0;
        }
        JobType job = resolveJob(player);
        workTracker.startDuty(player, job);
        player.method_43496(class_2561.method_43470("[IDJobM] Flow kerja reset untuk " + job.display() + "."));
        return 1;
    }

    private int handleNextFlowStep(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_3222 player = ctx.getSource().method_9207();
        return handleNextStepFor(player);
    }

    /**
     * Advances the flow and turns the result into an audit entry and a reply. Fallbacks keep
     * logging working when the tracker leaves fields empty: a null job falls back to resolveJob, a
     * stepMax of 0 or less to the preset step count for that job, and a missing reward grant to a
     * tier from handledCount with amount 5 and no overtime.
     */
    private int handleNextStepFor(class_3222 player) {
        WorkTracker.WorkStepResult result = workTracker.handleNextStep(player);
        if (!result.ok()) {
            player.method_43496(class_2561.method_43470("[IDJobM] " + result.message()));
            return 0;
        }
        JobType job = result.job() == null ? resolveJob(player) : result.job();
        List<String> steps = JobFlowPresets.stepsFor(job);
        // Example: stepMax 0 with a preset of five steps logs the step out of 5.
        int stepMaxForLog = result.stepMax() > 0 ? result.stepMax() : steps.size();
        auditLog.handleStep(player, job, result.stepName(), result.handledCount(), result.stepNo(), stepMaxForLog);
        if (result.completedFlow()) {
            WorkTracker.RewardGrant grant = result.rewardGrant();
            WorkTracker.RewardTier tier = grant == null
                    ? WorkTracker.RewardTier.fromHandledCount(result.handledCount())
                    : grant.tier();
            int amount = grant == null ? 5 : grant.amount();
            int overtime = grant == null ? 0 : grant.overtimeBonus();
            auditLog.flowComplete(player, job, tier, amount, overtime);
            // The overtime bonus is named in the reply only when it is positive; both replies show
            // the amount with the tier's item id and rank name.
            if (overtime > 0) {
                player.method_43496(class_2561.method_43470("[IDJobM] Flow selesai. Gaji: " + amount + " " + tier.itemId()
                        + " (" + tier.rankName() + ", Overtime +" + overtime + ")"));
            } else {
                player.method_43496(class_2561.method_43470("[IDJobM] Flow selesai. Gaji: " + amount + " " + tier.itemId()
                        + " (" + tier.rankName() + ")"));
            }
        } else {
            // Recomputed with the same rule as stepMaxForLog so the reply and the audit agree on
            // the step total.
            int max = result.stepMax() > 0 ? result.stepMax() : steps.size();
            player.method_43496(class_2561.method_43470("[IDJobM] Step selesai: " + result.stepName()
                    + " (" + result.stepNo() + "/" + max + ")"));
        }
        return 1;
    }

    /**
     * Stores the kiosk with values taken from the executing player at the moment of the command,
     * the same values listKiosks later prints as dimension and x, y, z.
     */
    private int addKiosk(CommandContext<class_2168> ctx, String rawJob, String name) throws CommandSyntaxException {
        class_3222 player = ctx.getSource().method_9207();
        // Kiosk commands parse with JobType.fromId, not parseJobStrict, so this path has no
        // invalid-job reply; what an unmatched id becomes is decided by fromId.
        JobType job = JobType.fromId(rawJob);
        kioskStore.add(job, name, player.method_37908().method_27983(), player.method_24515());
        ctx.getSource().method_9226(() -> class_2561.method_43470("[IDJobM] Kiosk ditambah untuk " + job.display() + ": " + name), false);
        return 1;
    }

    /**
     * An empty list is not a failure: the reply says so and the result is still 1.
     */
    private int listKiosks(CommandContext<class_2168> ctx, String rawJob) {
        JobType job = JobType.fromId(rawJob);
        java.util.List<KioskStore.Kiosk> list = kioskStore.list(job);
        if (list.isEmpty()) {
            ctx.getSource().method_9226(() -> class_2561.method_43470("[IDJobM] Tiada kiosk untuk " + job.display()), false);
            return 1;
        }
        ctx.getSource().method_9226(() -> class_2561.method_43470("[IDJobM] Kiosk " + job.display() + " (" + list.size() + "):"), false);
        for (KioskStore.Kiosk k : list) {
            ctx.getSource().method_9226(() -> class_2561.method_43470("- " + k.name() + " @ " + k.dimensionId()
                    + " [" + k.x() + ", " + k.y() + ", " + k.z() + "]"), false);
        }
        return 1;
    }

    /**
     * Removes every kiosk for the job in one call, with no confirmation step.
     */
    private int clearKiosks(CommandContext<class_2168> ctx, String rawJob) {
        JobType job = JobType.fromId(rawJob);
        kioskStore.clear(job);
        ctx.getSource().method_9226(() -> class_2561.method_43470("[IDJobM] Semua kiosk untuk " + job.display() + " dipadam."), false);
        return 1;
    }

    /**
     * Writes only jobStore. When the bridge answers for this player, resolveJob keeps returning
     * the bridge job, so the change may not show in /idjobm job.
     */
    private int setOwnJob(CommandContext<class_2168> ctx, String rawJob) throws CommandSyntaxException {
        class_3222 player = ctx.getSource().method_9207();
        JobType job = JobType.fromId(rawJob);
        jobStore.setJob(player.method_5667(), job);
        player.method_43496(class_2561.method_43470("[IDJobM] Job RP anda diset ke: " + job.display()));
        return 1;
    }

    /**
     * Same write as setOwnJob but for a chosen target; the source receives a summary and the
     * target a notice.
     */
    private int setTargetJob(CommandContext<class_2168> ctx, String rawJob, class_3222 target) {
        JobType job = JobType.fromId(rawJob);
        jobStore.setJob(target.method_5667(), job);
        ctx.getSource().method_9226(() -> class_2561.method_43470("[IDJobM] Job " + target.method_5477().getString() + " -> " + job.display()), false);
        target.method_43496(class_2561.method_43470("[IDJobM] Job RP anda diset ke: " + job.display()));
        return 1;
    }

    private int showOwnJob(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        return showJob(ctx, ctx.getSource().method_9207());
    }

    /**
     * The bridge is asked twice, once here to pick the source label and again inside resolveJob; a
     * non-null bridge job means the effective job came from the bridge. The leader mark compares
     * the effective job's stored leader with the target's UUID.
     */
    private int showJob(CommandContext<class_2168> ctx, class_3222 target) {
        JobType bridgeJob = idcardmBridge.resolveJob(target);
        JobType effective = resolveJob(target);
        java.util.UUID leaderId = jobStore.getLeader(effective);
        boolean isLeader = leaderId != null && leaderId.equals(target.method_5667());
        String leaderLabel = formatLeaderLabel(ctx.getSource().method_9211(), effective);
        String roleLabel = isLeader ? " | KETUA" : "";
        String leaderInfo = " | Ketua " + effective.display() + ": " + leaderLabel;
        if (bridgeJob != null) {
            ctx.getSource().method_9226(() -> class_2561.method_43470("[IDJobM] Job " + target.method_5477().getString() + ": "
                    + effective.display() + roleLabel + " (source: IDCardM)" + leaderInfo), false);
        } else {
            ctx.getSource().method_9226(() -> class_2561.method_43470("[IDJobM] Job " + target.method_5477().getString() + ": "
                    + effective.display() + roleLabel + " (source: standalone)" + leaderInfo), false);
        }
        return 1;
    }

    /**
     * reduce joins the ids with ", "; orElse("-") would only apply if JobType had no constants.
     * Each following line resolves that job's leader separately through formatLeaderLabel.
     */
    private int listJobs(CommandContext<class_2168> ctx) {
        String jobs = java.util.Arrays.stream(JobType.values())
                .map(JobType::id)
                .reduce((a, b) -> a + ", " + b)
                .orElse("-");
        ctx.getSource().method_9226(() -> class_2561.method_43470("[IDJobM] Job tersedia: " + jobs), false);
        for (JobType job : JobType.values()) {
            String leaderLabel = formatLeaderLabel(ctx.getSource().method_9211(), job);
            ctx.getSource().method_9226(() -> class_2561.method_43470("- " + job.id() + " (" + job.display() + ") | Ketua: " + leaderLabel), false);
        }
        return 1;
    }

    /**
     * Static help text with no state involved; it lists /idjobm groups and the /idloginm commands.
     */
    private int showCategoryOverview(CommandContext<class_2168> ctx) {
        ctx.getSource().method_9226(() -> class_2561.method_43470("[IDJobM] Categories: job | leader | payroll | kiosk"), false);
        ctx.getSource().method_9226(() -> class_2561.method_43470("job: /idjobm setjob, /idjobm job, /idjobm listjobs"), false);
        ctx.getSource().method_9226(() -> class_2561.method_43470("leader: /idjobm leader set|clear|show|list"), false);
        ctx.getSource().method_9226(() -> class_2561.method_43470("payroll: /idjobm payroll claim|status|gui"), false);
        ctx.getSource().method_9226(() -> class_2561.method_43470("payroll hr: /idjobm payroll hr fund ..."), false);
        ctx.getSource().method_9226(() -> class_2561.method_43470("test: /idjobm test dummy add|list|clear"), false);
        ctx.getSource().method_9226(() -> class_2561.method_43470("kiosk: /idjobm kiosk add|list|clear"), false);
        ctx.getSource().method_9226(() -> class_2561.method_43470("login module: /idloginm menu | /idloginm daily claim|status | /idloginm session menu"), false);
        return 1;
    }

    /**
     * Strict parsing rejects unknown ids with a reply and the result 0. jobStore keeps a single
     * leader UUID per job, and only the new leader gets a notice.
     */
    private int setLeader(CommandContext<class_2168> ctx, String rawJob, class_3222 target) {
        JobType job = parseJobStrict(rawJob);
        if (job == null) {
            ctx.getSource().method_9226(() -> class_2561.method_43470("[IDJobM] Job tidak sah: " + rawJob), false);
            return 0;
        }
        jobStore.setLeader(job, target.method_5667());
        ctx.getSource().method_9226(() -> class_2561.method_43470("[IDJobM] Ketua " + job.display() + " ditetapkan: " + target.method_5477().getString()), false);
        target.method_43496(class_2561.method_43470("[IDJobM] Anda kini KETUA untuk job " + job.display() + "."));
        return 1;
    }

    /**
     * The previous label is captured before setLeader(job, null); read afterwards, it would always
     * be the no-leader text.
     */
    private int clearLeader(CommandContext<class_2168> ctx, String rawJob) {
        JobType job = parseJobStrict(rawJob);
        if (job == null) {
            ctx.getSource().method_9226(() -> class_2561.method_43470("[IDJobM] Job tidak sah: " + rawJob), false);
            return 0;
        }
        String previous = formatLeaderLabel(ctx.getSource().method_9211(), job);
        jobStore.setLeader(job, null);
        ctx.getSource().method_9226(() -> class_2561.method_43470("[IDJobM] Ketua " + job.display() + " dibuang. Sebelum ini: " + previous), false);
        return 1;
    }

    /**
     * Read-only; uses the same strict parsing and leader label as the other leader commands.
     */
    private int showLeader(CommandContext<class_2168> ctx, String rawJob) {
        JobType job = parseJobStrict(rawJob);
        if (job == null) {
            ctx.getSource().method_9226(() -> class_2561.method_43470("[IDJobM] Job tidak sah: " + rawJob), false);
            return 0;
        }
        String leaderLabel = formatLeaderLabel(ctx.getSource().method_9211(), job);
        ctx.getSource().method_9226(() -> class_2561.method_43470("[IDJobM] Ketua " + job.display() + ": " + leaderLabel), false);
        return 1;
    }

    /**
     * One line per JobType constant, each resolved separately, so a job without a leader is listed
     * too.
     */
    private int listLeaders(CommandContext<class_2168> ctx) {
        ctx.getSource().method_9226(() -> class_2561.method_43470("[IDJobM] Senarai ketua job:"), false);
        for (JobType job : JobType.values()) {
            String leaderLabel = formatLeaderLabel(ctx.getSource().method_9211(), job);
            ctx.getSource().method_9226(() -> class_2561.method_43470("- " + job.display() + ": " + leaderLabel), false);
        }
        return 1;
    }

    /**
     * A player leading several jobs gets one reminder per job not yet claimed today; jobs already
     * claimed produce nothing.
     */
    private void notifyLeaderPayrollClaim(class_3222 player) {
        LocalDate today = LocalDate.now();
        for (JobType job : JobType.values()) {
            if (!jobStore.isLeader(job, player.method_5667())) {
                continue;
            }
            if (!payrollStore.hasLeaderClaimedToday(job, today)) {
                player.method_7353(class_2561.method_43470("[IDJobM] Anda ketua " + job.display()
                        + ". Claim payroll harian: /idjobm payroll claim"), true);
            }
        }
    }

    /**
     * The form without an argument claims for the job resolveJob gives, bridge first.
     */
    private int claimLeaderPayrollFund(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_3222 player = ctx.getSource().method_9207();
        JobType job = resolveJob(player);
        return claimLeaderPayrollFund(ctx, player, job);
    }

    /**
     * With an argument, an unknown id is refused before any permission check runs.
     */
    private int claimLeaderPayrollFund(CommandContext<class_2168> ctx, String rawJob) throws CommandSyntaxException {
        class_3222 player = ctx.getSource().method_9207();
        JobType job = parseJobStrict(rawJob);
        if (job == null) {
            player.method_43496(class_2561.method_43470("[IDJobM] Job tidak sah: " + rawJob));
            return 0;
        }
        return claimLeaderPayrollFund(ctx, player, job);
    }

    /**
     * CITIZEN can never claim. A player passing method_5687(2) may claim for any job, anyone else
     * only for a job they lead. A result of zero or less from claimLeaderBudget means today's
     * claim for that job is already used; a positive result, such as 5000, is reported with the
     * budget read back afterwards.
     */
    private int claimLeaderPayrollFund(CommandContext<class_2168> ctx, class_3222 player, JobType job) {
        if (job == JobType.CITIZEN) {
            player.method_7353(class_2561.method_43470("[IDJobM] Anda tiada job rasmi untuk claim payroll."), true);
            return 0;
        }
        if (!player.method_5687(2) && !jobStore.isLeader(job, player.method_5667())) {
            player.method_7353(class_2561.method_43470("[IDJobM] Hanya KETUA job boleh claim payroll harian."), true);
            return 0;
        }
        int claimed = payrollStore.claimLeaderBudget(job, LocalDate.now(), LEADER_DAILY_PAYROLL_CLAIM);
        if (claimed <= 0) {
            player.method_7353(class_2561.method_43470("[IDJobM] Payroll harian job " + job.display() + " sudah di-claim hari ini."), true);
            return 0;
        }
        int current = payrollStore.getLeaderBudget(job);
        player.method_7353(class_2561.method_43470("[IDJobM] Claim berjaya +" + claimed + " unit payroll untuk " + job.display()
                + ". Baki budget: " + current), true);
        return 1;
    }

    /**
     * No access check: any player may see the payroll of their resolved job, CITIZEN included.
     */
    private int showOwnPayrollStatus(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_3222 player = ctx.getSource().method_9207();
        JobType job = resolveJob(player);
        return sendPayrollStatus(ctx.getSource(), job);
    }

    /**
     * The node is gated by method_9259(2) or canUseHrPayroll, and the hr fund status node reuses
     * this handler.
     */
    private int showPayrollStatusForJob(CommandContext<class_2168> ctx, String rawJob) {
        JobType job = parseJobStrict(rawJob);
        if (job == null) {
            ctx.getSource().method_9226(() -> class_2561.method_43470("[IDJobM] Job tidak sah: " + rawJob), false);
            return 0;
        }
        return sendPayrollStatus(ctx.getSource(), job);
    }

    /**
     * Reads both budgets and the leader label; nothing is changed.
     */
    private int sendPayrollStatus(class_2168 source, JobType job) {
        int leaderBudget = payrollStore.getLeaderBudget(job);
        int hrBudget = payrollStore.getHrBudget(job);
        String leader = formatLeaderLabel(source.method_9211(), job);
        source.method_9226(() -> class_2561.method_43470("[IDJobM] Payroll " + job.display()
                + " | Ketua: " + leader
                + " | Leader budget: " + leaderBudget
                + " | HR budget: " + hrBudget), false);
        return 1;
    }

    /**
     * Leader-fund GUI for the player's own resolved job; players passing method_5687(2) get in
     * without being leader.
     */
    private int openOwnPayrollGui(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_3222 player = ctx.getSource().method_9207();
        JobType job = resolveJob(player);
        if (!player.method_5687(2) && !jobStore.isLeader(job, player.method_5667())) {
            player.method_7353(class_2561.method_43470("[IDJobM] Hanya ketua job boleh buka payroll GUI sendiri."), true);
            return 0;
        }
        openPayrollGui(player, job, false);
        return 1;
    }

    /**
     * The command node already requires method_9259(2) or canUseHrPayroll; the handler checks
     * again with the player's method_5687(2) or canUseHrPayroll before opening the HR-fund GUI.
     */
    private int openHrPayrollGui(CommandContext<class_2168> ctx, String rawJob) throws CommandSyntaxException {
        class_3222 player = ctx.getSource().method_9207();
        JobType job = parseJobStrict(rawJob);
        if (job == null) {
            player.method_7353(class_2561.method_43470("[IDJobM] Job tidak sah: " + rawJob), true);
            return 0;
        }
        if (!player.method_5687(2) && !canUseHrPayroll(ctx.getSource())) {
            player.method_7353(class_2561.method_43470("[IDJobM] Akses HR payroll ditolak."), true);
            return 0;
        }
        openPayrollGui(player, job, true);
        return 1;
    }

    /**
     * The snapshot is passed as a supplier, so the menu can rebuild members and budget each time
     * it asks rather than holding values from opening time. Payments go through
     * executePayrollPayment with the viewer as payer, and the mode stays the one chosen when the
     * GUI opened.
     */
    private void openPayrollGui(class_3222 viewer, JobType job, boolean hrMode) {
        String mode = hrMode ? "HR Fund" : "Leader Fund";
        viewer.method_17355(
                new class_747(
                        (syncId, inventory, player) -> new PayrollMenu(
                                syncId,
                                inventory,
                                () -> buildPayrollSnapshot(viewer.method_51469().method_8503(), job, mode, hrMode),
                                selection -> executePayrollPayment(viewer, job, hrMode, selection)
                        ),
                        class_2561.method_43470("Payroll " + job.display() + " (" + mode + ")")
                )
        );
    }

    /**
     * Workers listed are the union of stored job members, dummy workers and online players whose
     * resolveJob equals the job; the HashSet drops duplicates, so an online stored member appears
     * once. Each label starts with the resolved name, then worked days, grade and pay, and rows
     * sort by WorkerEntry::name ignoring case.
     */
    private PayrollMenu.PayrollSnapshot buildPayrollSnapshot(MinecraftServer server, JobType job, String mode, boolean hrMode) {
        Set<UUID> members = new HashSet<>(jobStore.listMembers(job));
        members.addAll(payrollStore.listDummyWorkers(job).keySet());
        // Without a server only stored members and dummies are listed, and every row is marked
        // offline by isOnline.
        if (server != null) {
            for (class_3222 online : server.method_3760().method_14571()) {
                if (resolveJob(online) == job) {
                    members.add(online.method_5667());
                }
            }
        }

        List<PayrollMenu.WorkerEntry> rows = members.stream()
                .map(id -> {
                    SalaryBand band = salaryBandFor(job, id);
                    int workedDays = payrollStore.getWorkedDays(job, id);
                    String label = resolvePlayerName(server, id)
                            + " | " + workedDays + " hari"
                            + " | " + band.title()
                            + " | " + band.display();
                    return new PayrollMenu.WorkerEntry(id, label, isOnline(server, id));
                })
                .sorted(Comparator.comparing(PayrollMenu.WorkerEntry::name, String.CASE_INSENSITIVE_ORDER))
                .toList();

        // The budget shown follows the mode: HR budget in HR mode, leader budget otherwise.
        int budget = hrMode ? payrollStore.getHrBudget(job) : payrollStore.getLeaderBudget(job);
        return new PayrollMenu.PayrollSnapshot(job.display(), mode, budget, rows);
    }

    /**
     * Pays the selected workers from one budget in a single spend. Bands are computed once and
     * kept in a LinkedHashMap, so delivery uses the band that was charged. Example: a Staff Grade
     * 2 worker (100 units) and a Leader Grade 1 worker (500 units) total 600; with 550 left, the
     * spend fails, the reply shows 550 and nobody is paid.
     */
    private PayrollMenu.PayrollRefreshResult executePayrollPayment(
            class_3222 source,
            JobType job,
            boolean hrMode,
            PayrollMenu.PayrollSelection selection
    ) {
        Set<UUID> selected = selection.playerIds();
        if (selected == null || selected.isEmpty()) {
            return new PayrollMenu.PayrollRefreshResult(false, "[IDJobM] Tiada pekerja dipilih.");
        }

        Map<UUID, SalaryBand> salaryByWorker = new LinkedHashMap<>();
        int total = 0;
        for (UUID workerId : selected) {
            SalaryBand band = salaryBandFor(job, workerId);
            salaryByWorker.put(workerId, band);
            total += band.units();
        }
        // Guard before spending, so a charge of zero units never reaches the budget.
        if (total <= 0) {
            return new PayrollMenu.PayrollRefreshResult(false, "[IDJobM] Tiada gaji automatik yang sah untuk pekerja dipilih.");
        }

        // The whole total is charged first; items and pending salary are handed out only after a
        // successful spend.
        boolean ok = hrMode ? payrollStore.spendHrBudget(job, total) : payrollStore.spendLeaderBudget(job, total);
        if (!ok) {
            int budget = hrMode ? payrollStore.getHrBudget(job) : payrollStore.getLeaderBudget(job);
            return new PayrollMenu.PayrollRefreshResult(false, "[IDJobM] Budget tak cukup. Baki: " + budget);
        }

        int onlineCount = 0;
        int offlineCount = 0;
        MinecraftServer server = source.method_51469().method_8503();
        // Dummy workers count as offline but receive nothing and get no pending salary, although
        // their units were part of the charge. Online workers get the band's items now; other
        // workers get the band's units added to pending salary, paid as coins on their next join.
        for (UUID workerId : selected) {
            if (workerId == null) {
                continue;
            }
            SalaryBand band = salaryByWorker.get(workerId);
            if (band == null || band.units() <= 0) {
                continue;
            }
            if (payrollStore.isDummyWorker(job, workerId)) {
                offlineCount++;
                continue;
            }
            class_3222 online = server.method_3760().method_14602(workerId);
            if (online != null) {
                giveSalaryBand(online, band);
                online.method_7353(class_2561.method_43470("[IDJobM] Gaji diterima " + band.display() + " (" + job.display() + ")"), true);
                onlineCount++;
            } else {
                payrollStore.addPendingSalary(workerId, band.units());
                offlineCount++;
            }
        }

        // selected.size() counts every selected id, including any the loop above skipped, so it
        // can be larger than online plus offline.
        String summary = "[IDJobM] Gaji dibayar: " + selected.size() + " pekerja"
                + " | online " + onlineCount
                + " | offline " + offlineCount
                + " | jumlah unit " + total;
        return new PayrollMenu.PayrollRefreshResult(true, summary);
    }

    /**
     * One call both adds and removes, driven by the enabled flag from the add or remove node.
     */
    private int setHrManager(CommandContext<class_2168> ctx, class_3222 target, boolean enabled) {
        payrollStore.setHrManager(target.method_5667(), enabled);
        ctx.getSource().method_9226(() -> class_2561.method_43470("[IDJobM] HR payroll manager "
                + (enabled ? "ditambah: " : "dibuang: ") + target.method_5477().getString()), false);
        return 1;
    }

    /**
     * Names come from resolvePlayerName, so an offline manager is shown by the first 8 characters
     * of the UUID.
     */
    private int listHrManagers(CommandContext<class_2168> ctx) {
        Set<UUID> managers = payrollStore.listHrManagers();
        if (managers.isEmpty()) {
            ctx.getSource().method_9226(() -> class_2561.method_43470("[IDJobM] Tiada HR payroll manager."), false);
            return 1;
        }
        ctx.getSource().method_9226(() -> class_2561.method_43470("[IDJobM] HR payroll managers:"), false);
        MinecraftServer server = ctx.getSource().method_9211();
        for (UUID id : managers) {
            String name = resolvePlayerName(server, id);
            ctx.getSource().method_9226(() -> class_2561.method_43470("- " + name), false);
        }
        return 1;
    }

    /**
     * amount is at least 1 because its argument is IntegerArgumentType.integer(1); the balance is
     * read back after adding.
     */
    private int addHrFund(CommandContext<class_2168> ctx, String rawJob, int amount) {
        JobType job = parseJobStrict(rawJob);
        if (job == null) {
            ctx.getSource().method_9226(() -> class_2561.method_43470("[IDJobM] Job tidak sah: " + rawJob), false);
            return 0;
        }
        payrollStore.addHrBudget(job, amount);
        int current = payrollStore.getHrBudget(job);
        ctx.getSource().method_9226(() -> class_2561.method_43470("[IDJobM] HR fund +" + amount + " untuk " + job.display()
                + ". Baki: " + current), false);
        return 1;
    }

    /**
     * A dummy gets a fresh random UUID and appears in payroll lists like a member; the reply shows
     * the first 8 characters of that UUID, the block before the first dash.
     */
    private int addDummyWorker(CommandContext<class_2168> ctx, String rawJob, String name) {
        JobType job = parseJobStrict(rawJob);
        if (job == null) {
            ctx.getSource().method_9226(() -> class_2561.method_43470("[IDJobM] Job tidak sah: " + rawJob), false);
            return 0;
        }
        // The greedy name is trimmed; text that is blank after trimming is refused with the result
        // 0.
        String label = name == null ? "" : name.trim();
        if (label.isBlank()) {
            ctx.getSource().method_9226(() -> class_2561.method_43470("[IDJobM] Nama dummy wajib isi."), false);
            return 0;
        }
        java.util.UUID id = java.util.UUID.randomUUID();
        payrollStore.addDummyWorker(job, id, label);
        ctx.getSource().method_9226(() -> class_2561.method_43470("[IDJobM] Dummy worker ditambah: " + label
                + " (" + id.toString().substring(0, 8) + ") untuk " + job.display()), false);
        return 1;
    }

    private int clearDummyWorkers(CommandContext<class_2168> ctx, String rawJob) {
        JobType job = parseJobStrict(rawJob);
        if (job == null) {
            ctx.getSource().method_9226(() -> class_2561.method_43470("[IDJobM] Job tidak sah: " + rawJob), false);
            return 0;
        }
        payrollStore.clearDummyWorkers(job);
        ctx.getSource().method_9226(() -> class_2561.method_43470("[IDJobM] Semua dummy worker dibuang untuk " + job.display()), false);
        return 1;
    }

    /**
     * An empty map is not a failure and still returns 1.
     */
    private int listDummyWorkers(CommandContext<class_2168> ctx, String rawJob) {
        JobType job = parseJobStrict(rawJob);
        if (job == null) {
            ctx.getSource().method_9226(() -> class_2561.method_43470("[IDJobM] Job tidak sah: " + rawJob), false);
            return 0;
        }
        Map<java.util.UUID, String> map = payrollStore.listDummyWorkers(job);
        if (map.isEmpty()) {
            ctx.getSource().method_9226(() -> class_2561.method_43470("[IDJobM] Tiada dummy worker untuk " + job.display()), false);
            return 1;
        }
        ctx.getSource().method_9226(() -> class_2561.method_43470("[IDJobM] Dummy worker " + job.display() + ":"), false);
        for (Map.Entry<java.util.UUID, String> e : map.entrySet()) {
            // A dummy with a null or blank name is listed by its UUID prefix.
            String label = e.getValue() == null || e.getValue().isBlank()
                    ? e.getKey().toString().substring(0, 8)
                    : e.getValue();
            ctx.getSource().method_9226(() -> class_2561.method_43470("- " + label + " (" + e.getKey().toString().substring(0, 8) + ")"), false);
        }
        return 1;
    }

    /**
     * Grants HR payroll access to sources passing method_9259(2), to HR managers, and to players
     * whose bridge job is JPN; for JPN the local jobStore job is not consulted. A non-player
     * source below that level gets false.
     */
    private boolean canUseHrPayroll(class_2168 source) {
        if (source == null) {
            return false;
        }
        if (source.method_9259(2)) {
            return true;
        }
        if (source.method_9228() instanceof class_3222 player) {
            return payrollStore.isHrManager(player.method_5667()) || idcardmBridge.resolveJob(player) == JobType.JPN;
        }
        return false;
    }

    /**
     * The amount is paid as coins through giveSalaryCurrency, not as the band items the payment
     * was priced in; zero or less pays nothing and sends no message. Example: 1000 pending units
     * pay 10 amethyst coins and are described as "10 amethyst coin".
     */
    private void deliverPendingSalary(class_3222 player) {
        int pending = payrollStore.consumePendingSalary(player.method_5667());
        if (pending <= 0) {
            return;
        }
        giveSalaryCurrency(player, pending);
        player.method_7353(class_2561.method_43470("[IDJobM] Gaji tertunda diterima: " + describeSalaryUnits(pending) + "."), true);
    }

    /**
     * Splits units into coin items, largest value first, each step passing its remainder on.
     * Example: 1234 gives 12 amethyst coins (100 each, 34 left), 3 gold (10 each, 4 left) and 4
     * copper (0 left). When a coin id does not resolve, its units pass down unchanged, so without
     * amethyst coins 1234 becomes 123 gold and 4 copper.
     */
    private void giveSalaryCurrency(class_3222 target, int units) {
        int remaining = Math.max(0, units);
        remaining = giveSalaryItem(target, remaining, "bsroleplay:amethyst_coin", 100);
        remaining = giveSalaryItem(target, remaining, "bsroleplay:gold_coin", 10);
        remaining = giveSalaryItem(target, remaining, "bsroleplay:copper_coin", 1);
        // Value 1 like copper, so it takes whatever copper could not, since an unresolved copper
        // id passes every remaining unit on.
        remaining = giveSalaryItem(target, remaining, "idcardm:bs_coin", 1);

        // Reached only if all four coin ids fail to resolve; the rest is given as
        // class_1802.field_8687 in stacks of at most 64, so 150 units become 64, 64 and 22.
        while (remaining > 0) {
            int stack = Math.min(64, remaining);
            class_1799 pay = new class_1799(class_1802.field_8687, stack);
            boolean added = target.method_31548().method_7394(pay);
            // Whatever method_7394 did not take, a false return or a stack not in the method_7960
            // state, is passed to method_7328; the same pattern repeats in the two methods below.
            if (!added || !pay.method_7960()) {
                target.method_7328(pay, false);
            }
            remaining -= stack;
        }
    }

    /**
     * Pays the band's own item and count, e.g. 15 amethyst coins for Leader Grade 3, in stacks
     * capped by item.method_7882(). If the item id does not resolve, the band's units are paid as
     * coins instead.
     */
    private void giveSalaryBand(class_3222 target, SalaryBand band) {
        if (target == null || band == null || band.itemCount() <= 0) {
            return;
        }
        class_1792 item = itemById(band.itemId());
        if (item == null) {
            giveSalaryCurrency(target, band.units());
            return;
        }
        int remaining = band.itemCount();
        while (remaining > 0) {
            int stackSize = Math.min(remaining, item.method_7882());
            class_1799 pay = new class_1799(item, stackSize);
            boolean added = target.method_31548().method_7394(pay);
            if (!added || !pay.method_7960()) {
                target.method_7328(pay, false);
            }
            remaining -= stackSize;
        }
    }

    /**
     * Gives units / valuePerItem items and returns units % valuePerItem. Fewer units than one
     * item, 95 at value 100, or an unresolved id, returns the units unchanged so the next
     * denomination can use them.
     */
    private int giveSalaryItem(class_3222 target, int units, String itemId, int valuePerItem) {
        if (units < valuePerItem) {
            return units;
        }
        class_1792 item = itemById(itemId);
        if (item == null) {
            return units;
        }
        int count = units / valuePerItem;
        while (count > 0) {
            int stackSize = Math.min(count, item.method_7882());
            class_1799 pay = new class_1799(item, stackSize);
            boolean added = target.method_31548().method_7394(pay);
            if (!added || !pay.method_7960()) {
                target.method_7328(pay, false);
            }
            count -= stackSize;
        }
        return units % valuePerItem;
    }

    /**
     * Picks a band from worked days for this job, with days clamped to at least 1 so a new worker
     * starts at grade 1. Leadership is checked first and overrides the staff ladder.
     */
    private SalaryBand salaryBandFor(JobType job, UUID workerId) {
        int workedDays = payrollStore.getWorkedDays(job, workerId);
        boolean leader = jobStore.isLeader(job, workerId);
        if (leader) {
            // Leaders stop at grade 3: 7 worked days gives min(7, 3) = 3, Leader Grade 3, 1500
            // units as 15 amethyst coins.
            return switch (Math.min(Math.max(workedDays, 1), 3)) {
                case 1 -> new SalaryBand("Leader Grade 1", 500, "5 amethyst coin", "bsroleplay:amethyst_coin", 5);
                case 2 -> new SalaryBand("Leader Grade 2", 1000, "10 amethyst coin", "bsroleplay:amethyst_coin", 10);
                default -> new SalaryBand("Leader Grade 3", 1500, "15 amethyst coin", "bsroleplay:amethyst_coin", 15);
            };
        }
        // Staff clamp at 4: 0 days maps to Staff Grade 1 (50 units), 2 days to Staff Grade 2, and
        // 4 or more days fall to the default band, 100 units as 1 amethyst coin.
        return switch (Math.min(Math.max(workedDays, 1), 4)) {
            case 1 -> new SalaryBand("Staff Grade 1", 50, "5 gold coin", "bsroleplay:gold_coin", 5);
            case 2 -> new SalaryBand("Staff Grade 2", 100, "10 gold coin", "bsroleplay:gold_coin", 10);
            case 3 -> new SalaryBand("Staff Grade 3", 150, "15 gold coin", "bsroleplay:gold_coin", 15);
            default -> new SalaryBand("Pegawai Kelas 1", 100, "1 amethyst coin", "bsroleplay:amethyst_coin", 1);
        };
    }

    /**
     * Describes units with the same 100, 10 and 1 split as giveSalaryCurrency, whichever items
     * were actually given. Example: 1234 becomes "12 amethyst coin + 3 gold coin + 4 copper coin";
     * zero or less gives "0 unit".
     */
    private String describeSalaryUnits(int units) {
        if (units <= 0) {
            return "0 unit";
        }
        int remaining = units;
        StringBuilder out = new StringBuilder();
        remaining = appendSalaryPart(out, remaining, 100, "amethyst coin");
        remaining = appendSalaryPart(out, remaining, 10, "gold coin");
        remaining = appendSalaryPart(out, remaining, 1, "copper coin");
        return out.toString();
    }

    /**
     * Parts with a zero count are left out, and " + " is added only after an existing part, so
     * 1000 reads "10 amethyst coin" without separators.
     */
    private int appendSalaryPart(StringBuilder out, int units, int valuePerItem, String label) {
        int count = units / valuePerItem;
        if (count > 0) {
            if (out.length() > 0) {
                out.append(" + ");
            }
            out.append(count).append(' ').append(label);
        }
        return units % valuePerItem;
    }

    /**
     * Returns null for an id that method_12829 cannot parse, or when the lookup returns
     * class_1802.field_8162, which callers treat as not found and answer with a fallback.
     */
    private class_1792 itemById(String rawId) {
        class_2960 id = class_2960.method_12829(rawId);
        if (id == null) {
            return null;
        }
        class_1792 item = class_7923.field_41178.method_10223(id);
        if (item == class_1802.field_8162) {
            return null;
        }
        return item;
    }

    /**
     * Null-tolerant: no server or no id counts as offline.
     */
    private boolean isOnline(MinecraftServer server, UUID playerId) {
        return server != null && playerId != null && server.method_3760().method_14602(playerId) != null;
    }

    /**
     * Dummy workers are checked first, across every job: a named dummy shows "name [dummy]", an
     * unnamed one "dummy-" plus its UUID prefix. Then an online player's name; otherwise the first
     * 8 characters of the UUID.
     */
    private String resolvePlayerName(MinecraftServer server, UUID playerId) {
        if (playerId == null) {
            return "-";
        }
        for (JobType job : JobType.values()) {
            if (payrollStore.isDummyWorker(job, playerId)) {
                String dummy = payrollStore.getDummyWorkerName(job, playerId);
                if (dummy != null && !dummy.isBlank()) {
                    return dummy + " [dummy]";
                }
                return "dummy-" + playerId.toString().substring(0, 8);
            }
        }
        if (server != null) {
            class_3222 online = server.method_3760().method_14602(playerId);
            if (online != null) {
                return online.method_5477().getString();
            }
        }
        String raw = playerId.toString();
        return raw.length() > 8 ? raw.substring(0, 8) : raw;
    }

    /**
     * Suggests every JobType id in declaration order; typed text is not filtered here.
     */
    private CompletableFuture<Suggestions> suggestJobs(CommandContext<class_2168> context, SuggestionsBuilder builder) {
        for (JobType job : JobType.values()) {
            builder.suggest(job.id());
        }
        return builder.buildFuture();
    }

    /**
     * Matches ids ignoring case after trimming, so " ABC " matches a job whose id is "abc"; null,
     * blank or unmatched text gives null, which callers answer with an invalid-job reply.
     */
    private JobType parseJobStrict(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        for (JobType job : JobType.values()) {
            if (job.id().equalsIgnoreCase(raw.trim())) {
                return job;
            }
        }
        return null;
    }

    /**
     * No leader gives the fixed label "Tiada"; an online leader shows by name, an offline one by
     * the full UUID string.
     */
    private String formatLeaderLabel(MinecraftServer server, JobType job) {
        UUID leaderId = jobStore.getLeader(job);
        if (leaderId == null) {
            return "Tiada";
        }
        if (server != null) {
            class_3222 online = server.method_3760().method_14602(leaderId);
            if (online != null) {
                return online.method_5477().getString();
            }
        }
        return leaderId.toString();
    }

    /**
     * Bridge first: when the bridge reports a job, the local jobStore entry is ignored.
     */
    private JobType resolveJob(class_3222 player) {
        JobType bridgeJob = idcardmBridge.resolveJob(player);
        if (bridgeJob != null) {
            return bridgeJob;
        }
        return jobStore.getJob(player.method_5667());
    }

    /**
     * Local first, the reverse of resolveJob: a stored job other than CITIZEN wins, then the
     * bridge, then CITIZEN. Example: stored CITIZEN with a bridge job set returns the bridge job,
     * while any other stored job returns that job even when the bridge disagrees.
     */
    private JobType resolveDutyJob(class_3222 player) {
        JobType local = jobStore.getJob(player.method_5667());
        if (local != null && local != JobType.CITIZEN) {
            return local;
        }
        JobType bridgeJob = idcardmBridge.resolveJob(player);
        if (bridgeJob != null) {
            return bridgeJob;
        }
        return local == null ? JobType.CITIZEN : local;
    }

    /**
     * Players passing method_5687(2) may take any job and anyone may take CITIZEN. Otherwise the
     * requested job must match either the bridge job or the stored local job; with no bridge
     * answer only the stored job counts.
     */
    private boolean canUseDutyJob(class_3222 player, JobType requestedJob) {
        if (player == null || requestedJob == null) {
            return false;
        }
        if (player.method_5687(2)) {
            return true;
        }
        if (requestedJob == JobType.CITIZEN) {
            return true;
        }
        JobType bridged = idcardmBridge.resolveJob(player);
        if (bridged != null) {
            return bridged == requestedJob || jobStore.getJob(player.method_5667()) == requestedJob;
        }
        return jobStore.getJob(player.method_5667()) == requestedJob;
    }

    /**
     * units is the budget cost and the value pending salary adds; itemId and itemCount are what
     * giveSalaryBand hands out online; title and display are only shown in messages and payroll
     * rows.
     */
    private record SalaryBand(String title, int units, String display, String itemId, int itemCount) {
    }
}
