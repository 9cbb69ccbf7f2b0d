package com.obvevia.idcardm;
import com.obvevia.idcardm.audit.AuditLogger;
import com.obvevia.idcardm.config.RuntimeConfigStore;
import com.obvevia.idcardm.store.BankVaultStore;
import com.obvevia.idcardm.store.BountyPopupPreferenceStore;
import com.obvevia.idcardm.store.DiscordWebhookStore;
import com.obvevia.idcardm.store.PresidentialElectionStore;
import com.obvevia.idcardm.store.TaxSeasonStore;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.lang.reflect.Method;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mod entry point holding election ticking, tax commands and bounty state. All bounty state lives
 * in instance fields, so it is not persisted by this class and starts empty on each load.
 */
public class IDCardM implements ModInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger("IDCardM");
    /**
     * Counts ticks so the election store is checked once every 20 ticks, about once a second.
     */
    private int electionTick = 0;
    private long nextCobblemonBountyTick = -1L;
    private long nextPlayerBountyTick = -1L;
    private CobblemonBountyState activeCobblemonBounty;
    private PlayerBountyState activePlayerBounty;
    private boolean cobblemonCaptureHookRegistered = false;
    private final Map<UUID, Long> playerBountyTargetCooldownUntilTick = new HashMap<>();
    /**
     * Read as the number of other players' wins still needed before this player's bounty cooldown
     * ends. A missing entry is treated as 0.
     */
    private final Map<UUID, Integer> bountyRewardCooldownOtherWinsLeft = new HashMap<>();

    /**
     * Whole seconds, with negatives clamped to 0. Example: 3,725,000 ms becomes 3725 s, shown as
     * "1j 2m", with seconds dropped once hours appear. 59,900 ms shows "59s".
     */
    private String formatElectionRemaining(long remainingMs) {
        long seconds = Math.max(0L, remainingMs / 1000L);
        long hours = seconds / 3600L;
        long minutes = (seconds % 3600L) / 60L;
        long secs = seconds % 60L;
        if (hours > 0L) return hours + "j " + minutes + "m";
        if (minutes > 0L) return minutes + "m " + secs + "s";
        return secs + "s";
    }

    /**
     * Timing uses wall-clock milliseconds, not server ticks, so election phases keep advancing
     * with real time even if the server lags.
     */
    private void tickPresidentialElection(MinecraftServer server) {
        electionTick++;
        if (electionTick < 20) return;
        electionTick = 0;
        PresidentialElectionStore.TransitionResult transition = PresidentialElectionStore
                .advanceByTime(System.currentTimeMillis());
        // A message is broadcast only when the phase actually changed and there is text to show.
        if (transition.changed() && !transition.message().isBlank()) {
            broadcastElectionMessage(server, "[ELECTION] " + transition.message());
        }
    }

    private void broadcastElectionMessage(MinecraftServer server, String text) {
        if (server == null || text == null || text.isBlank())
            return;
        // The stored public notice drops the 11-character "[ELECTION] " tag. The chat message
        // keeps it.
        String publicNotice = text.startsWith("[ELECTION] ") ? text.substring(11).trim() : text.trim();
        PresidentialElectionStore.setPublicNotice(publicNotice);
        net.minecraft.class_2561 message = net.minecraft.class_2561.method_43470(text);
        for (class_3222 online : server.method_3760().method_14571()) {
            if (online == null)
                continue;
            online.method_43496(message);
        }
    }

    private int executeTaxStatus(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_3222 player = ctx.getSource().method_9207();
        TaxSeasonStore.TaxStatus status = TaxSeasonStore.status(player.method_5667(), LocalDate.now());
        player.method_43496(
                net.minecraft.class_2561.method_43470("[TAX] Income kitaran 3 hari semasa: "
                        + formatCopperValue(status.currentWeekIncomeCopper())));
        if (status.outstandingCopper() <= 0L) {
            player.method_43496(net.minecraft.class_2561.method_43470("[TAX] Tiada tunggakan cukai."));
            return 1;
        }
        player.method_43496(
                net.minecraft.class_2561
                        .method_43470("[TAX] Tunggakan: " + formatCopperValue(status.outstandingCopper()) + " | Due: "
                                + status.dueDate() + (status.overdue() ? " | OVERDUE " + status.overdueDays() + " hari" : "")));
        player.method_43496(net.minecraft.class_2561.method_43470("[TAX] Bayar: /idcardm tax pay [amount]"));
        return 1;
    }

    private int executeTaxPayAll(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        return executeTaxPay(ctx, -1);
    }

    private int executeTaxPayAmount(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        return executeTaxPay(ctx, IntegerArgumentType.getInteger(ctx, "amount"));
    }

    /**
     * Takes coins first, then records the payment. If the store rejects it, the exact amount taken
     * is refunded, so a failure leaves the player's coins unchanged.
     */
    private int executeTaxPay(CommandContext<class_2168> ctx, int requestedAmount) throws CommandSyntaxException {
        class_3222 player = ctx.getSource().method_9207();
        TaxSeasonStore.TaxStatus status = TaxSeasonStore.status(player.method_5667(), LocalDate.now());
        if (status.outstandingCopper() <= 0L) {
            player.method_43496(net.minecraft.class_2561.method_43470("[TAX] Tiada tunggakan cukai."));
            return 0;
        }

        // A non-positive amount means paying the whole outstanding balance.
        int targetPay = requestedAmount <= 0
                ? (int) Math.min(Integer.MAX_VALUE, status.outstandingCopper())
                : Math.min(requestedAmount, (int) Math.min(Integer.MAX_VALUE, status.outstandingCopper()));
        // The amount actually taken, not targetPay, is what gets recorded. Zero or less means
        // nothing was taken, so nothing is recorded.
        int consumed = takeTaxPaymentValue(player, targetPay);
        if (consumed <= 0) {
            player.method_43496(net.minecraft.class_2561
                    .method_43470("[TAX] Duit syiling tidak mencukupi untuk bayar cukai."));
            return 0;
        }

        TaxSeasonStore.PayResult result = TaxSeasonStore.pay(player.method_5667(), consumed);
        if (!result.ok()) {
            refundTaxPaymentValue(player, consumed);
            player.method_43496(net.minecraft.class_2561.method_43470("[TAX] Bayaran gagal diproses."));
            return 0;
        }

        player.method_43496(net.minecraft.class_2561
                .method_43470("[TAX] Bayaran diterima: " + formatCopperValue(result.paidCopper()) + " | Baki: "
                        + formatCopperValue(result.remainingCopper())));
        // Funds are credited only after the store accepted the payment, using the amount the store
        // reports as paid.
        BankVaultStore.depositSystemFunds("Bank Simpanan Nasional RK", result.paidCopper(), "tax_payment",
                player.method_5477().getString() + " bayar tax");
        player.method_43496(net.minecraft.class_2561
                .method_43470("[TAX] Dana tax dikreditkan ke Bank Simpanan Nasional RK."));
        AuditLogger.log("tax_payment", player.method_5477().getString(), player.method_5477().getString(),
                "paid=" + result.paidCopper() + ";remaining=" + result.remainingCopper());
        if (DiscordWebhookStore.sendTaxEvents()) {
            sendDiscordWebhook("[LHDN] Bayaran Tax Diterima\nPlayer: " + player.method_5477().getString()
                    + "\nBayar: " + formatCopperValue(result.paidCopper())
                    + "\nBaki: " + formatCopperValue(result.remainingCopper())
                    + "\nAkaun: Bank Simpanan Nasional RK");
        }
        return 1;
    }

    private int executeBountyStatus(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_3222 player = ctx.getSource().method_9207();
        long now = ctx.getSource().method_9211().method_3780();

        if (activeCobblemonBounty != null) {
            // Remaining ticks over 20 gives seconds, clamped at 0. Example: 1,210 ticks left shows
            // 60s.
            int left = (int) Math.max(0L, (activeCobblemonBounty.expireTick() - now) / 20L);
            player.method_43496(net.minecraft.class_2561.method_43470(
                    "[BOUNTY][COBBLEMON] Target: " + activeCobblemonBounty.species()
                            + " | masa baki: " + left + "s | auto reward bila tangkap."));
            player.method_43496(net.minecraft.class_2561.method_43470(
                    "[BOUNTY][COBBLEMON] Reward auto diberi pada penangkap species yang tepat."));
        } else {
            player.method_43496(net.minecraft.class_2561.method_43470("[BOUNTY][COBBLEMON] Tiada tugasan aktif untuk anda."));
        }

        if (activePlayerBounty != null) {
            int left = (int) Math.max(0L, (activePlayerBounty.expireTick() - now) / 20L);
            if (player.method_5667().equals(activePlayerBounty.targetId())) {
                player.method_43496(net.minecraft.class_2561.method_43470(
                        "[BOUNTY][PLAYER] Anda target bounty | masa baki: " + left + "s"));
                String failLabel = activePlayerBounty.goldReward() ? "gold coin" : "copper coin";
                player.method_43496(net.minecraft.class_2561.method_43470(
                        "[BOUNTY][PLAYER] Reward jika selamat sampai tamat: " + activePlayerBounty.targetFailRewardCount()
                                + " " + failLabel + "."));
            } else {
                boolean payoutGold = !isBountyRewardOnCooldown(player.method_5667());
                // A hunter on reward cooldown is shown a flat 1,000 copper instead of the bounty's
                // gold amount.
                int payoutCount = payoutGold ? activePlayerBounty.hunterRewardCount() : 1_000;
                String reward = payoutCount + " " + (payoutGold ? "gold coin" : "copper coin");
                player.method_43496(net.minecraft.class_2561.method_43470(
                        "[BOUNTY][PLAYER] Target: " + activePlayerBounty.targetName()
                                + " | reward: " + reward
                                + " | masa baki: " + left + "s"));
                player.method_43496(net.minecraft.class_2561.method_43470(
                        "[BOUNTY][PLAYER] Cara tangkap: right-click target sambil pegang bounty rope di main hand."));
            }
        } else {
            player.method_43496(net.minecraft.class_2561.method_43470("[BOUNTY][PLAYER] Tiada tugasan aktif untuk anda."));
        }
        return 1;
    }

    private int executeBountyUiStatus(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_3222 player = ctx.getSource().method_9207();
        boolean disabled = BountyPopupPreferenceStore.isPopupDisabled(player.method_5667());
        player.method_43496(net.minecraft.class_2561.method_43470("[BOUNTY] Popup UI: " + (disabled ? "OFF" : "ON") + "."));
        return 1;
    }

    /**
     * Disabling clears the popup and stops any struggle quicktime now. Enabling pushes the popup
     * immediately instead of waiting for the next 20-tick refresh.
     */
    private int executeBountyUiToggle(CommandContext<class_2168> ctx, boolean enabled) throws CommandSyntaxException {
        class_3222 player = ctx.getSource().method_9207();
        boolean disabled = !enabled;
        BountyPopupPreferenceStore.setPopupDisabled(player.method_5667(), disabled);
        if (disabled) {
            clearBountyPopup(player);
            sendStruggleQuicktimeStop(player);
        } else {
            pushBountyPopupForPlayer(player, ctx.getSource().method_9211().method_3780());
        }
        player.method_43496(net.minecraft.class_2561.method_43470("[BOUNTY] Popup UI " + (enabled ? "ON" : "OFF") + "."));
        return 1;
    }

    /**
     * Manual claim path. Both names are normalised the same way before comparing, so case or
     * formatting differences in the typed species do not block a match.
     */
    private int executeCobblemonBountySubmit(CommandContext<class_2168> ctx) throws CommandSyntaxException {
        class_3222 hunter = ctx.getSource().method_9207();
        String speciesRaw = StringArgumentType.getString(ctx, "species");
        if (activeCobblemonBounty == null) {
            hunter.method_43496(net.minecraft.class_2561.method_43470("[BOUNTY] Tiada cobblemon bounty aktif."));
            return 0;
        }
        String submitted = normalizeSpeciesName(speciesRaw);
        String required = normalizeSpeciesName(activeCobblemonBounty.species());
        if (!submitted.equals(required)) {
            hunter.method_43496(net.minecraft.class_2561
                    .method_43470("[BOUNTY] Species tak padan. Diperlukan: " + activeCobblemonBounty.species()));
            return 0;
        }
        boolean done = completeActiveCobblemonBounty(hunter);
        if (!done) {
            hunter.method_43496(net.minecraft.class_2561.method_43470("[BOUNTY] Bounty sudah tamat atau claim oleh orang lain."));
            return 0;
        }
        return 1;
    }

    /**
     * Registers the capture listener at most once, and only when Cobblemon is loaded. Three field
     * names are tried for the event. Subscription is tried as subscribe(Priority, Consumer), then
     * register(Consumer), then subscribe(Consumer). On any failure the flag stays false, so a
     * later call can try again.
     */
    private void initCobblemonCaptureHook() {
        if (cobblemonCaptureHookRegistered)
            return;
        if (!FabricLoader.getInstance().isModLoaded("cobblemon"))
            return;
        try {
            // Cobblemon is optional, so its capture event is looked up reflectively.
            Class<?> eventsClass = Class.forName("com.cobblemon.mod.common.api.events.CobblemonEvents");
            Object observable = getStaticFieldValue(eventsClass, "POKEMON_CAPTURED");
            if (observable == null)
                observable = getStaticFieldValue(eventsClass, "POKEMON_CAPTURE");
            if (observable == null)
                observable = getStaticFieldValue(eventsClass, "POKEMON_CAPTURED_EVENT");
            if (observable == null)
                return;

            Consumer<Object> consumer = this::handleCobblemonCapturedEvent;
            if (trySubscribeCobblemonObservable(observable, consumer)) {
                cobblemonCaptureHookRegistered = true;
                LOGGER.info("[BOUNTY] Cobblemon capture hook registered.");
                return;
            }

            Method subscribe = findMethod(observable.getClass(), "register", Consumer.class);
            if (subscribe != null) {
                subscribe.invoke(observable, consumer);
                cobblemonCaptureHookRegistered = true;
                LOGGER.info("[BOUNTY] Cobblemon capture hook registered via register(Consumer).");
                return;
            }
            subscribe = findMethod(observable.getClass(), "subscribe", Consumer.class);
            if (subscribe != null) {
                subscribe.invoke(observable, consumer);
                cobblemonCaptureHookRegistered = true;
                LOGGER.info("[BOUNTY] Cobblemon capture hook registered via subscribe(Consumer).");
                return;
            }
            LOGGER.warn("[BOUNTY] Cobblemon capture observable has no subscribe/register(Consumer) method.");
        } catch (Throwable t) {
            LOGGER.warn("[BOUNTY] Failed to register Cobblemon capture hook: {}", t.toString());
        }
    }

    /**
     * Returns false instead of throwing, so the caller can fall back to the other subscribe forms.
     * NORMAL is looked up first as a static field, then as an enum constant matched by name
     * ignoring case.
     */
    private boolean trySubscribeCobblemonObservable(Object observable, Consumer<Object> consumer) {
        if (observable == null || consumer == null)
            return false;
        try {
            Class<?> priorityClass = Class.forName("com.cobblemon.mod.common.api.Priority");
            Object priorityNormal = getStaticFieldValue(priorityClass, "NORMAL");
            if (priorityNormal == null && priorityClass.isEnum()) {
                Object[] constants = priorityClass.getEnumConstants();
                if (constants != null) {
                    for (Object constant : constants) {
                        if (constant != null && "NORMAL".equalsIgnoreCase(String.valueOf(constant))) {
                            priorityNormal = constant;
                            break;
                        }
                    }
                }
            }
            if (priorityNormal == null)
                return false;
            Method subscribeWithPriority = findMethod(observable.getClass(), "subscribe", priorityClass, Consumer.class);
            if (subscribeWithPriority == null)
                return false;
            subscribeWithPriority.invoke(observable, priorityNormal, consumer);
            LOGGER.info("[BOUNTY] Cobblemon capture hook using subscribe(Priority, Consumer).");
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Every lookup here is reflective, and any throwable is swallowed so it never reaches
     * Cobblemon's event dispatch. Only overworld, non-raid captures by a server player of the
     * exact required species complete the bounty.
     */
    private void handleCobblemonCapturedEvent(Object eventObj) {
        if (eventObj == null || activeCobblemonBounty == null)
            return;
        try {
            Object playerObj = invokeNoArgAny(eventObj, "getPlayer", "player");
            if (!(playerObj instanceof class_3222 hunter))
                return;

            Object pokemonObj = invokeNoArgAny(eventObj, "getPokemon", "pokemon");
            if (pokemonObj == null)
                return;
            if (isCobblemonRaidCapture(eventObj, pokemonObj)) {
                return;
            }
            if (!isCobblemonCaptureFromOverworld(eventObj, pokemonObj)) {
                return;
            }

            Object speciesObj = invokeNoArgAny(pokemonObj, "getSpecies", "species");
            if (speciesObj == null)
                return;
            String caughtSpecies = normalizeSpeciesName(extractCobblemonSpeciesToken(speciesObj));
            String required = normalizeSpeciesName(activeCobblemonBounty.species());
            // A species that normalises to blank is rejected, so a capture whose species cannot be
            // read never matches.
            if (caughtSpecies.isBlank())
                return;
            if (!caughtSpecies.equals(required))
                return;
            completeActiveCobblemonBounty(hunter);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Checks the event, the Pokémon, any attached battle or encounter, and any raid data. Any one
     * of them carrying a raid marker excludes the capture.
     */
    private boolean isCobblemonRaidCapture(Object eventObj, Object pokemonObj) {
        if (hasRaidMarker(eventObj)) return true;
        if (hasRaidMarker(pokemonObj)) return true;

        Object battleObj = invokeNoArgAny(eventObj, "getRaidBattle", "raidBattle", "getBattle", "battle", "getEncounter", "encounter");
        if (hasRaidMarker(battleObj)) return true;

        Object raidData = invokeNoArgAny(pokemonObj, "getRaidData", "raidData", "getRaid", "raid");
        return hasRaidMarker(raidData);
    }

    private boolean hasRaidMarker(Object obj) {
        if (obj == null) return false;

        Object directFlag = invokeNoArgAny(obj, "isRaid", "raid", "isRaidPokemon", "raidPokemon", "isFromRaid", "fromRaid", "isRaidBoss", "raidBoss");
        if (directFlag instanceof Boolean b && b) return true;

        // Without an explicit flag, a class name mentioning "raid" counts as a raid marker.
        String typeName = obj.getClass().getName().toLowerCase(Locale.ROOT);
        return typeName.contains("raid");
    }

    /**
     * If no level can be resolved, the capture counts as not from the overworld and is ignored.
     */
    private boolean isCobblemonCaptureFromOverworld(Object eventObj, Object pokemonObj) {
        class_3218 level = resolveCobblemonCaptureLevel(eventObj, pokemonObj);
        return level != null && class_1937.field_25179.equals(level.method_27983());
    }

    /**
     * The level is looked up from the event, then the Pokémon, then its entity, then the event's
     * world. The first server level found wins.
     */
    private class_3218 resolveCobblemonCaptureLevel(Object eventObj, Object pokemonObj) {
        for (Object source : List.of(eventObj, pokemonObj)) {
            class_3218 level = resolveServerLevelFromCobblemonObject(source);
            if (level != null) return level;
        }

        Object entityObj = invokeNoArgAny(pokemonObj, "getEntity", "entity", "getPokemonEntity", "pokemonEntity");
        class_3218 level = resolveServerLevelFromCobblemonObject(entityObj);
        if (level != null) return level;

        Object worldObj = invokeNoArgAny(eventObj, "getWorld", "world", "getLevel", "level");
        return resolveServerLevelFromCobblemonObject(worldObj);
    }

    private class_3218 resolveServerLevelFromCobblemonObject(Object obj) {
        if (obj == null) return null;
        if (obj instanceof class_3218 serverLevel) return serverLevel;

        Object levelObj = invokeNoArgAny(obj, "level", "getLevel", "getWorld", "world");
        if (levelObj instanceof class_3218 serverLevel) return serverLevel;
        return null;
    }

    /**
     * Pays the hunter and closes the active Cobblemon bounty. Returns false, with nothing paid,
     * when there is no bounty or no server. A hunter on cooldown gets only 1 gold coin and is not
     * registered as a new win, so their cooldown is not refreshed.
     */
    private boolean completeActiveCobblemonBounty(class_3222 hunter) {
        if (hunter == null || activeCobblemonBounty == null)
            return false;
        MinecraftServer server = hunter.method_51469().method_8503();
        if (server == null)
            return false;

        long nowTick = server.method_3780();
        String rewardInfo;
        if (isBountyRewardOnCooldown(hunter.method_5667())) {
            int left = bountyRewardCooldownOtherWinsLeft.getOrDefault(hunter.method_5667(), 0);
            giveShopItem(hunter, "bsroleplay:gold_coin", 1);
            rewardInfo = "1 gold coin (cooldown aktif, tunggu " + left + " kemenangan player lain)";
            hunter.method_43496(net.minecraft.class_2561.method_43470(
                    "[BOUNTY] Tangkapan sah semasa cooldown. Reward minima: 1 gold coin. Baki cooldown "
                            + left + " kemenangan player lain."));
        } else {
            rewardInfo = giveCobblemonRareReward(hunter);
            hunter.method_43496(net.minecraft.class_2561.method_43470("[BOUNTY] Selesai! Reward: " + rewardInfo));
            registerBountyRewardWin(hunter);
        }
        for (class_3222 p : server.method_3760().method_14571()) {
            if (p == null) continue;
            clearBountyPopup(p);
        }
        // The broadcast and the audit log both read the bounty's species, so they must run before
        // the field is cleared below.
        server.method_3760().method_43514(net.minecraft.class_2561
                .method_43470("[BOUNTY][COBBLEMON] " + hunter.method_5477().getString() + " berjaya tangkap "
                        + activeCobblemonBounty.species() + " dan claim reward."),
                false);
        AuditLogger.log("bounty_cobblemon_complete", hunter.method_5477().getString(), activeCobblemonBounty.species(),
                "reward=" + rewardInfo);
        // Clearing the bounty here makes a second capture or submit in the same tick return false.
        activeCobblemonBounty = null;
        // Next Cobblemon bounty is 12,000 to 21,600 ticks away, which is 10 to 18 minutes at 20
        // ticks per second.
        nextCobblemonBountyTick = server.method_3780() + randomBetween(12_000, 21_600);
        return true;
    }

    /**
     * Per-tick bounty driver. The order matters: prune cooldowns, schedule the first events,
     * expire or advance active bounties, refresh popups, then start new events. Starting last
     * means a bounty that just expired cannot be replaced in the same tick before its expiry is
     * handled.
     */
    private void tickBountyEvents(MinecraftServer server) {
        if (server == null)
            return;
        long now = server.method_3780();
        RuntimeConfigStore.Snapshot cfg = RuntimeConfigStore.snapshot();

        if (now % 20L == 0L) {
            // Runs once every 20 ticks. Entries whose end tick has passed, or whose value is null,
            // are dropped so the map does not grow without bound.
            playerBountyTargetCooldownUntilTick.entrySet().removeIf(e -> e.getValue() == null || e.getValue() <= now);
        }

        // -1 means not yet scheduled. The first tick picks a random delay, so events never fire
        // immediately on server start.
        if (nextCobblemonBountyTick < 0L)
            nextCobblemonBountyTick = now + randomBetween(12_000, 21_600);
        if (nextPlayerBountyTick < 0L)
            nextPlayerBountyTick = now + randomBetween(18_000, 30_000);

        if (activeCobblemonBounty != null && now >= activeCobblemonBounty.expireTick()) {
            handleCobblemonBountyExpired(server);
        }
        if (activePlayerBounty != null) {
            tickActivePlayerBountyCapture(server, now);
            // Re-checked for null because the capture step above may already have ended the player
            // bounty this tick.
            if (activePlayerBounty != null && now >= activePlayerBounty.expireTick()) {
                handlePlayerBountyExpired(server);
            }
        }

        if (now % 20L == 0L) {
            pushBountyPopupUpdates(server, now);
        }

        // While disabled, any active event is stopped and the next start keeps being pushed 12,000
        // to 21,600 ticks ahead. Re-enabling therefore waits a full interval instead of starting
        // at once.
        if (!cfg.enableCobblemonBountyEvents()) {
            stopActiveCobblemonBounty(server);
            nextCobblemonBountyTick = now + randomBetween(12_000, 21_600);
        } else if (activeCobblemonBounty == null && now >= nextCobblemonBountyTick) {
            boolean started = startCobblemonBounty(server);
            // A failed start retries after 2,400 ticks, which is 2 minutes at 20 ticks per second,
            // rather than a full interval.
            nextCobblemonBountyTick = now + (started ? randomBetween(12_000, 21_600) : 2_400);
        }

        if (!cfg.enablePlayerBountyEvents()) {
            stopActivePlayerBounty(server);
            nextPlayerBountyTick = now + randomBetween(18_000, 30_000);
        } else if (activePlayerBounty == null && now >= nextPlayerBountyTick) {
            boolean started = startPlayerBounty(server);
            // A failed player bounty start retries after 6,000 ticks, which is 5 minutes at 20
            // ticks per second.
            nextPlayerBountyTick = now + (started ? randomBetween(18_000, 30_000) : 6_000);
        }
    }

}
