// The host example: a console program that plays the game's part and no more. It loads the mods' entrypoints from
// fabric.mod.json, builds the command tree, starts the stand-in server and runs one line of input at a time
// (join, op, commands, ticks, items, blocks and their renderers, entities, the client's screen and HUD, menus, voice, captures).
// Tests use it from Java: `Host host = new Host("cobblemon"); String out = host.exec("join Ali");`.
package host;

import com.cobblemon.mod.common.api.events.CobblemonEvents;
import de.maxhenkel.voicechat.api.HostVoicechat;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.impl.networking.HostNetwork;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.*;
import net.minecraft.server.MinecraftServer;
import org.lwjgl.glfw.GLFW;

public class Host {
    private static final PrintStream CONSOLE = System.out;
    private static final ByteArrayOutputStream CAPTURE = new ByteArrayOutputStream();
    private static final HostVoicechat VOICE = new HostVoicechat();
    private static boolean loaded;

    public final MinecraftServer server;
    private final class_310 client;
    private boolean stopped;

    // Loads the mods once per JVM (entrypoints are singletons), then starts a fresh server.
    public Host(String modsCsv) {
        if (modsCsv != null) System.setProperty("host.mods", modsCsv);
        synchronized (Host.class) {
            if (!loaded) {
                System.setOut(new PrintStream(new OutputStream() { // console and capture buffer alike
                    public void write(int b) { CONSOLE.write(b); CAPTURE.write(b); }
                    public void write(byte[] b, int off, int len) { CONSOLE.write(b, off, len); CAPTURE.write(b, off, len); }
                }, true, StandardCharsets.UTF_8));
                HostNetwork.out = s -> System.out.println(s);
                FabricLoader fl = FabricLoader.getInstance();
                class_2960 car = class_2960.method_60654("automobility:automobile");
                if (fl.isModLoaded("automobility") && !class_7923.field_41177.method_10235().contains(car))
                    class_1299.register("automobility:automobile", 1.4F, 0.7F);
                if (fl.isModLoaded("bsroleplay")) // BSRoleplay: nothing but its coin items, the mod's payment items
                    for (String c : new String[]{"copper", "gold", "amethyst", "netherite"})
                        for (String s : new String[]{"_coin", "_coin_stack"})
                            class_2378.method_10230(class_7923.field_41178, class_2960.method_60655("bsroleplay", c + s), new class_1792(new class_1792.class_1793()));
                for (ModInitializer m : fl.getEntrypoints("main", ModInitializer.class)) m.onInitialize();
                for (ClientModInitializer c : fl.getEntrypoints("client", ClientModInitializer.class)) c.onInitializeClient();
                for (VoicechatPlugin p : fl.getEntrypoints("voicechat", VoicechatPlugin.class)) VOICE.load(p);
                loaded = true;
            }
        }
        client = class_310.method_1551();
        client.disconnect();
        HostNetwork.setClientPlayer(null);
        server = new MinecraftServer();
        // The registration callback gets a null registry access and the ALL environment, whereas
        // the game passes a real registry access and either DEDICATED or INTEGRATED, so mods that
        // register commands only for one environment, or that read the registry access, behave
        // differently here.
        CommandRegistrationCallback.EVENT.invoker().register(server.method_3734().method_9235(), null, class_2170.class_5364.ALL);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        say("server started; config folder " + FabricLoader.getInstance().getConfigDir());
    }

    public Host() {
        this(null);
    }

    public static void main(String[] args) throws Exception {
        String mods = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--with") && i + 1 < args.length) mods = args[++i];
            else if (args[i].startsWith("--with=")) mods = args[i].substring(7);
        }
        Host host = new Host(mods);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !host.stopped; ) host.exec(line);
        host.stop();
    }

    // Runs lines in order and returns everything they printed.
    public String run(String... lines) {
        StringBuilder sb = new StringBuilder();
        for (String l : lines) sb.append(exec(l));
        return sb.toString();
    }

    // Runs one line and returns what was printed for it.
    public synchronized String exec(String line) {
        synchronized (CAPTURE) { CAPTURE.reset(); }
        line = line.strip();
        if (!line.isEmpty() && !line.startsWith("#")) {
            say("> " + line);
            class_437 before = client.field_1755;
            try {
                dispatch(line.split(" +"), line);
            } catch (Usage e) {
                say("error: " + e.getMessage());
            } catch (RuntimeException e) {
                say("error: " + e);
                e.printStackTrace();
            }
            syncClient();
            class_437 now = client.field_1755;
            if (now != before) say(now == null ? "[client] screen closed" : "[client] screen opened: " + title(now));
        }
        System.out.flush();
        synchronized (CAPTURE) { return CAPTURE.toString(StandardCharsets.UTF_8); }
    }

    // SERVER_STOPPING, every player disconnected, SERVER_STOPPED.
    public void stop() {
        if (stopped) return;
        stopped = true;
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        for (class_3222 p : new ArrayList<>(players())) leave(p.method_5820());
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
        say("server stopped");
    }

    // A line the host cannot carry out (no stack trace).
    static final class Usage extends RuntimeException {
        Usage(String message) {
            super(message);
        }
    }

    private static void say(String s) {
        System.out.println(s);
    }

    private List<class_3222> players() {
        return server.method_3760().method_14571();
    }

    private class_3222 player(String name) {
        class_3222 p = server.method_3760().method_14566(name);
        if (p == null) throw new Usage("no player " + name + " online");
        return p;
    }

    private class_3222 clientPlayer() {
        class_3222 p = HostNetwork.getClientPlayer();
        if (p == null) throw new Usage("no client player (join someone first)");
        return p;
    }

    private class_437 screen() {
        if (client.field_1755 == null) throw new Usage("no screen open");
        return client.field_1755;
    }

    private void dispatch(String[] a, String line) {
        String rest = a.length > 1 ? line.substring(line.indexOf(' ') + 1).strip() : "";
        switch (a[0].toLowerCase(Locale.ROOT)) {
            case "join" -> join(a[1]);
            case "leave" -> leave(a[1]);
            case "op" -> {
                server.setOpLevel(a[1], Integer.parseInt(a[2]));
                say(a[1] + " op level " + Integer.parseInt(a[2]));
            }
            case "tick" -> tick(a.length > 1 ? Integer.parseInt(a[1]) : 1);
            case "as" -> {
                class_3222 p = player(a[1]);
                HostNetwork.setClientPlayer(p);
                client.joinAs(p, players());
                say("client is now " + p.method_5820());
            }
            case "screen" -> printScreen();
            case "click" -> click(rest);
            case "type" -> type(Integer.parseInt(a[1]), a.length > 2 ? rest.substring(a[1].length()).strip() : "");
            case "key" -> key(rest);
            case "mouse" -> mouse(Double.parseDouble(a[1]), Double.parseDouble(a[2]));
            case "scroll" -> { // the mouse wheel at x,y: a negative amount scrolls down
                boolean used = screen().method_25401(Double.parseDouble(a[1]), Double.parseDouble(a[2]), 0, Double.parseDouble(a[3]));
                say("scroll " + a[3] + (used ? "" : ": nothing scrolled"));
            }
            case "close" -> close();
            case "hud" -> {
                class_332 ctx = new class_332(client);
                HudRenderCallback.EVENT.invoker().onHudRender(ctx, 1.0F);
                say("hud:" + (ctx.lines().isEmpty() ? " (nothing drawn)" : ""));
                ctx.lines().forEach(l -> say("  " + l));
            }
            case "render" -> render(pos(a, 1));
            case "menu" -> menu(clientPlayer());
            case "slot" -> slot(clientPlayer(), Integer.parseInt(a[1]));
            case "talk" -> {
                class_3222 p = player(a[1]);
                // The speaker starts from a fixed distance of 48 rather than any range the voice
                // chat server is configured with, and the printed figure is whatever the
                // registered VoiceDistanceEvent handlers leave after changing it.
                say("talk " + p.method_5820() + ": voice distance " + VOICE.fireVoiceDistance(p.method_5667(), 48.0F));
            }
            case "capture" -> {
                CobblemonEvents.fireCapture(player(a[1]), a[2]);
                say(a[1] + " captured " + a[2]);
            }
            case "quit" -> stop();
            default -> playerLine(player(a[0]), a, rest);
        }
    }

    private void playerLine(class_3222 p, String[] a, String rest) {
        if (rest.startsWith("/")) {
            say("result " + server.runCommand(p, rest));
            return;
        }
        class_3218 w = p.method_51469();
        switch (a[1].toLowerCase(Locale.ROOT)) {
            case "give" -> {
                class_2960 id = class_2960.method_60654(a[2]);
                if (!class_7923.field_41178.method_10235().contains(id)) throw new Usage("unknown item " + id);
                int count = a.length > 3 ? Integer.parseInt(a[3]) : 1;
                class_1799 stack = new class_1799(class_7923.field_41178.method_10223(id), count);
                String desc = stack.method_7947() + " x " + stack.method_7964().getString();
                p.method_31548().method_7398(stack);
                say(p.method_5820() + " got " + desc + " (" + id + ")");
            }
            case "hotbar" -> {
                p.method_31548().field_7545 = Integer.parseInt(a[2]) - 1;
                say(p.method_5820() + " holds " + (p.method_6047().method_7960() ? "nothing" : item(p.method_6047())));
            }
            case "use" -> {
                if (a.length > 2) { // first select the hotbar slot holding that item, as the number keys do
                    class_1792 want = class_7923.field_41178.method_10223(class_2960.method_60654(a[2]));
                    int i = 0;
                    while (i < 9 && p.method_31548().method_5438(i).method_7909() != want) i++;
                    if (i == 9) throw new Usage("no " + a[2] + " in " + p.method_5820() + "'s hotbar");
                    p.method_31548().field_7545 = i;
                }
                class_1268 hand = class_1268.field_5808;
                class_1799 held = p.method_5998(hand);
                class_1271<class_1799> r = UseItemCallback.EVENT.invoker().interact(p, w, hand);
                if (r.method_5467() == class_1269.field_5811 && !held.method_7960()) {
                    r = held.method_7909().method_7836(w, p, hand);
                }
                if (r.method_5466() != null && r.method_5466() != held) p.method_6122(hand, r.method_5466());
                String what = held.method_7960() ? "empty hand" : held.method_7964().getString();
                say(p.method_5820() + " used " + what + ": " + result(r.method_5467()));
            }
            case "place" -> {
                class_2960 id = class_2960.method_60654(a[2]);
                if (!class_7923.field_41175.method_10235().contains(id)) throw new Usage("unknown block " + id);
                class_2248 block = class_7923.field_41175.method_10223(id);
                class_2338 pos = pos(a, 3);
                class_1799 stack = p.method_5998(class_1268.field_5808);
                class_1750 ctx = new class_1750(new class_1838(w, p, class_1268.field_5808, stack, hit(pos)));
                class_2680 state = block.method_9605(ctx);
                if (state == null) throw new Usage(id + " cannot be placed at " + str(pos)); // the block refused the spot
                w.method_8652(pos, state, 3);
                block.method_9567(w, pos, w.method_8320(pos), p, stack);
                say("placed " + id + " at " + str(pos) + (w.method_8321(pos) != null ? " with block entity" : ""));
            }
            case "useblock" -> {
                class_2338 pos = pos(a, 2);
                class_3965 hit = hit(pos);
                class_1269 r = UseBlockCallback.EVENT.invoker().interact(p, w, class_1268.field_5808, hit);
                // The game checks for sneaking before it lets the block handle the use: a sneaking
                // player who holds an item skips the block and goes straight to the item. Here the
                // block is always asked once the callback passes, whether or not the player
                // sneaks.
                if (r == class_1269.field_5811) r = w.method_8320(pos).method_55781(w, p, hit);
                class_1799 held = p.method_5998(class_1268.field_5808);
                if (r == class_1269.field_5811 && !held.method_7960()) {
                    r = held.method_7909().method_7884(new class_1838(p, class_1268.field_5808, hit));
                }
                say(p.method_5820() + " used block " + blockId(w.method_8320(pos)) + " at " + str(pos) + ": " + result(r));
            }
            case "break" -> {
                class_2338 pos = pos(a, 2);
                class_2680 state = w.method_8320(pos);
                class_2586 be = w.method_8321(pos);
                if (!PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(w, p, pos, state, be)) {
                    say("break at " + str(pos) + " cancelled");
                    return;
                }
                // The block is only removed. Unlike the game's block breaking, there is no block
                // break hook, no drops and no tool damage; the only effects are the BEFORE and
                // AFTER events around the removal.
                w.method_8650(pos, false);
                PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(w, p, pos, state, be);
                say(p.method_5820() + " broke " + blockId(state) + " at " + str(pos));
            }
            case "spawn" -> {
                class_2960 id = class_2960.method_60654(a[2]);
                if (!class_7923.field_41177.method_10235().contains(id)) throw new Usage("unknown entity type " + id);
                class_1297 e = class_7923.field_41177.method_10223(id).method_5883(w);
                if (e == null) throw new Usage("entity type " + id + " cannot be spawned here");
                class_243 look = p.method_5720();
                class_243 h = new class_243(look.field_1352, 0, look.field_1350).method_1029();
                e.method_5808(p.method_23317() + h.field_1352 * 2, p.method_23318(), p.method_23321() + h.field_1350 * 2,
                        p.method_36454(), 0);
                w.method_8649(e);
                // ENTITY_LOAD is fired by hand right after the entity is added to the world. In
                // Fabric the world fires it when an entity loads, so handlers here see it only for
                // entities spawned through this line or through join.
                ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(e, w);
                say("spawned " + id + " at " + str(e.method_19538()) + " (" + e.method_5667() + ")");
            }
            case "useentity", "attack" -> {
                class_1297 e = front(p);
                if (e == null) throw new Usage("no entity in front of " + p.method_5820());
                class_3966 hit = new class_3966(e, e.method_19538());
                // Only the Fabric callback runs. In the game, a PASS from AttackEntityCallback
                // goes on to a real attack that deals damage, and a PASS from UseEntityCallback
                // goes on to the entity's own interaction. Here neither follow-up happens, so PASS
                // is printed and nothing else changes.
                class_1269 r = a[1].equalsIgnoreCase("attack")
                        ? AttackEntityCallback.EVENT.invoker().interact(p, w, class_1268.field_5808, e, hit)
                        : UseEntityCallback.EVENT.invoker().interact(p, w, class_1268.field_5808, e, hit);
                say(p.method_5820() + " " + a[1].toLowerCase(Locale.ROOT) + " " + e.method_5477().getString()
                        + " (" + e.method_5864() + "): " + result(r));
            }
            case "move" -> {
                float yaw = a.length > 5 ? Float.parseFloat(a[5]) : p.method_36454();
                float pitch = a.length > 6 ? Float.parseFloat(a[6]) : p.method_36455();
                p.method_14251(w, Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]), yaw, pitch);
                say(p.method_5820() + " at " + str(p.method_19538()) + " yaw " + yaw + " pitch " + pitch);
            }
            case "sneak" -> {
                p.method_5660(a[2].equalsIgnoreCase("on"));
                say(p.method_5820() + " sneaking " + p.method_5715());
            }
            case "menu" -> menu(p);
            case "slot" -> slot(p, Integer.parseInt(a[2]));
            case "respawn" -> { // dies and respawns at the overworld spawn, full health (the same player object here)
                class_2338 s = server.method_30002().method_43126();
                // No death takes place: nothing is dropped, no death event fires and health is
                // simply reset. AFTER_RESPAWN then gets the one object as both the old and the new
                // player, whereas the game builds a new player object on respawn, so handlers that
                // copy data from the old player to the new one copy it onto itself.
                p.method_7346();
                p.method_14251(server.method_30002(), s.method_10263() + 0.5, s.method_10264(), s.method_10260() + 0.5, 0, 0);
                p.method_6033(p.method_6063());
                say(p.method_5820() + " died and respawned at " + str(p.method_19538()));
                ServerPlayerEvents.AFTER_RESPAWN.invoker().afterRespawn(p, p, false);
            }
            case "health" -> say(p.method_5820() + " health " + p.method_6032() + "/" + p.method_6063());
            case "sign" -> { // NAME sign X Y Z LINE1|LINE2|LINE3|LINE4: writes the front of the sign there
                if (!(w.method_8321(pos(a, 2)) instanceof class_2625 sign)) throw new Usage("no sign at " + str(pos(a, 2)));
                String[] ls = (a.length > 5 ? rest.split(" +", 5)[4] : "").split("\\|", -1);
                class_8242 text = new class_8242();
                for (int i = 0; i < Math.min(4, ls.length); i++) text = text.method_49857(i, class_2561.method_43470(ls[i].strip()));
                sign.method_49840(text, true);
                say(p.method_5820() + " wrote the sign at " + str(pos(a, 2)));
            }
            default -> throw new Usage("unknown command: " + rest);
        }
    }

    private void join(String name) {
        if (server.method_3760().method_14566(name) != null) {
            say(name + " is already online");
            return;
        }
        class_3222 p = server.join(name);
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(p, p.method_51469());
        VOICE.connect(p);
        if (HostNetwork.getClientPlayer() == null) {
            HostNetwork.setClientPlayer(p);
            client.joinAs(p, players());
        } else if (client.networkHandler != null) {
            client.networkHandler.addPlayer(p.method_7334());
        }
        say(name + " joined at " + str(p.method_19538()) + (HostNetwork.isClientPlayer(p) ? " (client player)" : ""));
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(p.field_13987, pl -> ServerPlayNetworking.send(p, pl), server);
    }

    private void leave(String name) {
        class_3222 p = player(name);
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(p.field_13987, server);
        server.leave(name);
        VOICE.disconnect(p.method_5667());
        if (HostNetwork.isClientPlayer(p)) {
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(client.networkHandler, client);
            client.disconnect();
            HostNetwork.setClientPlayer(null);
        } else if (client.networkHandler != null) {
            client.networkHandler.removePlayer(p.method_5667());
        }
        say(name + " left");
    }

    private void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.tick();
            ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
            syncClient();
            client.method_1574();
        }
        say("ticked " + n + " (server tick " + server.method_3780() + ")");
    }

    // The client's local player follows its server player; the crosshair targets the entity in front.
    private void syncClient() {
        class_3222 p = HostNetwork.getClientPlayer();
        if (p == null || client.field_1724 == null) return;
        client.field_1724.mirror(p);
        class_1297 e = front(p);
        client.field_1692 = e;
        client.field_1765 = e == null ? null : new class_3966(e, e.method_19538());
    }

    // The nearest other entity within 5 blocks (not at the player's own spot) whose centre lies within 45 degrees of
    // where the player looks (horizontally).
    private static class_1297 front(class_3222 p) {
        class_243 look = p.method_5720(), eye = p.method_19538();
        class_243 h = new class_243(look.field_1352, 0, look.field_1350).method_1029();
        class_1297 best = null;
        double bestD = Double.MAX_VALUE;
        for (class_1297 e : p.method_51469().method_8333(p, p.method_5829().method_1014(5), null)) {
            class_243 d = e.method_19538().method_1020(eye);
            class_243 dh = new class_243(d.field_1352, 0, d.field_1350);
            double len = dh.method_1033();
            if (len > 5 || len < 0.01 || dh.method_1021(1 / len).method_1026(h) < 0.707) continue;
            if (len < bestD) { best = e; bestD = len; }
        }
        return best;
    }

    private static class_2338 pos(String[] a, int i) {
        return new class_2338(Integer.parseInt(a[i]), Integer.parseInt(a[i + 1]), Integer.parseInt(a[i + 2]));
    }

    private static class_3965 hit(class_2338 pos) {
        class_243 top = new class_243(pos.method_10263() + 0.5, pos.method_10264() + 1, pos.method_10260() + 0.5);
        return new class_3965(top, class_2350.field_11036, pos, false);
    }

    private static String str(class_2338 p) {
        return p.method_10263() + " " + p.method_10264() + " " + p.method_10260();
    }

    private static String str(class_243 v) {
        return String.format(Locale.ROOT, "%.2f %.2f %.2f", v.field_1352, v.field_1351, v.field_1350);
    }

    private static String result(class_1269 r) {
        return r == class_1269.field_5812 ? "SUCCESS" : r == class_1269.field_21466 ? "CONSUME"
                : r == class_1269.field_5811 ? "PASS" : r == class_1269.field_5814 ? "FAIL" : String.valueOf(r);
    }

    private static String title(class_437 s) {
        return "\"" + s.method_25440().getString() + "\" (" + s.getClass().getSimpleName() + ")";
    }

    // --- client screen ---
    private void printScreen() {
        class_437 s = screen();
        class_332 ctx = new class_332(client);
        s.method_47413(ctx, -1, -1, 0);
        say("screen " + title(s) + " " + s.field_22789 + "x" + s.field_22790);
        ctx.lines().forEach(l -> say("  " + l));
        int b = 0, f = 0;
        for (class_364 e : s.method_25396()) {
            String focus = e.method_25370() ? " (focused)" : "";
            if (e instanceof class_342 t) say("  field " + ++f + ": \"" + t.method_1882() + "\"" + focus);
            else if (e instanceof class_7529 t) say("  field " + ++f + ": \"" + t.method_44405() + "\" (multi-line)" + focus);
            else if (e instanceof class_339 w) say("  widget " + ++b + ": [" + w.messageString() + "] @" + w.method_46426() + "," + w.method_46427()
                    + (w.field_22763 ? "" : " inactive") + (w.field_22764 ? "" : " hidden"));
        }
    }

    private void click(String label) {
        class_437 s = screen();
        class_339 found = null;
        for (boolean exact : new boolean[]{true, false}) {
            for (class_364 e : s.method_25396()) {
                if (found == null && e instanceof class_339 w && w.field_22764) {
                    String m = w.messageString().strip().toLowerCase(Locale.ROOT), l = label.toLowerCase(Locale.ROOT);
                    if (exact ? m.equals(l) : m.contains(l)) found = w;
                }
            }
        }
        if (found == null) throw new Usage("no widget labelled \"" + label + "\"");
        double x = found.method_46426() + found.method_25368() / 2.0, y = found.method_46427() + found.method_25364() / 2.0;
        say("click [" + found.messageString() + "]" + (s.method_25402(x, y, 0) ? "" : ": nothing happened"));
    }

    private void type(int n, String text) {
        class_437 s = screen();
        int i = 0;
        for (class_364 e : s.method_25396()) {
            if (!(e instanceof class_342 || e instanceof class_7529) || ++i != n) continue;
            s.method_25395(e);
            if (e instanceof class_342 t) t.method_1852(""); else ((class_7529) e).method_44400("");
            for (char c : text.toCharArray()) s.method_25400(c, 0);
            say("field " + n + " now \"" + (e instanceof class_342 t ? t.method_1882() : ((class_7529) e).method_44405()) + "\"");
            return;
        }
        throw new Usage("no text field " + n);
    }

    private void key(String name) {
        int code = keyCode(name);
        if (client.field_1755 != null) {
            boolean used = client.field_1755.method_25404(code, 0, 0);
            if (client.field_1755 != null) client.field_1755.method_16803(code, 0, 0);
            say("key " + name + " (" + code + ")" + (used ? "" : ": not used"));
            return;
        }
        List<class_304> hit = new ArrayList<>();
        // A binding counts as held only between these two calls, with one client tick in between.
        // A binding that waits for a later tick, or that needs the key held longer, sees it
        // released again.
        for (class_304 k : client.field_1690.allKeys()) if (k.method_1417(code, 0)) { k.method_23481(true); hit.add(k); }
        syncClient();
        client.method_1574();
        hit.forEach(k -> k.method_23481(false));
        say("key " + name + " (" + code + ") pressed for one tick" + (hit.isEmpty() ? ", no key binding" : ""));
    }

    private static int keyCode(String name) {
        String n = name.strip().toUpperCase(Locale.ROOT).replace("GLFW_KEY_", "");
        if (n.matches("-?\\d+") && n.length() > 1) return Integer.parseInt(n);
        if (n.length() == 1) return n.charAt(0);
        switch (n) {
            case "SPACE": return 32;
            case "LEFT_SHIFT": case "SHIFT": return 340;
            case "LEFT_CONTROL": case "CTRL": return 341;
            case "RIGHT": return 262;
            case "LEFT": return 263;
            case "DOWN": return 264;
            case "UP": return 265;
            case "DELETE": return 261;
            case "ESC": return GLFW.GLFW_KEY_ESCAPE;
            default:
                try {
                    return GLFW.class.getField("GLFW_KEY_" + n).getInt(null);
                } catch (ReflectiveOperationException e) {
                    throw new Usage("unknown key " + name);
                }
        }
    }

    // Left button pressed at x,y (GUI coordinates) for one client tick.
    private void mouse(double x, double y) {
        double scale = client.method_22683().method_4495();
        client.field_1729.setPos(x * scale, y * scale);
        GLFW.setMouseButton(GLFW.GLFW_MOUSE_BUTTON_LEFT, true);
        try {
            boolean used = client.field_1755 != null && client.field_1755.method_25402(x, y, 0);
            syncClient();
            client.method_1574();
            say("mouse " + x + "," + y + (client.field_1755 == null || used ? "" : ": nothing clicked"));
        } finally {
            GLFW.setMouseButton(GLFW.GLFW_MOUSE_BUTTON_LEFT, false);
        }
    }

    private void close() {
        if (client.field_1755 != null) {
            client.field_1755.method_25419();
            return;
        }
        class_3222 p = clientPlayer();
        if (p.field_7512 == p.field_7498) throw new Usage("nothing open");
        p.method_7346();
    }

    // render X Y Z: the client draws the block entity there with its registered renderer, from the data the
    // server sends (initial chunk data NBT), and the lines it drew are printed.
    @SuppressWarnings("unchecked")
    private void render(class_2338 pos) {
        class_2586 be = client.field_1687 == null ? null : client.field_1687.method_8321(pos);
        if (be == null) throw new Usage("no block entity at " + str(pos));
        class_2591<class_2586> type = (class_2591<class_2586>) be.method_11017();
        class_827<class_2586> r = class_5616.create(type);
        if (r == null) throw new Usage("no renderer for " + class_7923.field_41181.method_10221(type));
        class_2586 copy = type.method_11032(pos, be.method_11010());
        copy.method_58690(be.method_16887(null), null);
        copy.method_31662(client.field_1687);
        List<String> drawn = new ArrayList<>();
        r.method_3569(copy, 0, new class_4587(), drawn::add, 0xF000F0, 0);
        say("render " + class_7923.field_41181.method_10221(type) + " at " + str(pos) + ":" + (drawn.isEmpty() ? " (nothing drawn)" : ""));
        drawn.forEach(l -> say("  " + l));
    }

    // --- server container menus ---
    private void menu(class_3222 p) {
        class_1703 m = p.field_7512;
        if (m == p.field_7498) {
            say(p.method_5820() + ": no menu open");
            return;
        }
        say(p.method_5820() + " menu " + m.getClass().getSimpleName() + " (" + m.field_7761.size() + " slots)"
                + (m.method_34255().method_7960() ? "" : " cursor " + item(m.method_34255())));
        for (int i = 0; i < m.field_7761.size(); i++) {
            class_1799 s = m.field_7761.get(i).method_7677();
            if (!s.method_7960()) say("  slot " + i + ": " + item(s));
        }
    }

    private void slot(class_3222 p, int n) {
        class_1703 m = p.field_7512;
        if (m == p.field_7498) throw new Usage(p.method_5820() + " has no menu open");
        m.method_7593(n, 0, class_1713.field_7790, p);
        class_1799 cursor = m.method_34255();
        say(p.method_5820() + " clicked slot " + n + (cursor.method_7960() ? "" : "; cursor " + item(cursor)));
    }

    private static String item(class_1799 s) {
        return s.method_7947() + " x " + s.method_7964().getString() + " (" + class_7923.field_41178.method_10221(s.method_7909()) + ")";
    }

    private static class_2960 blockId(class_2680 state) {
        return class_7923.field_41175.method_10221(state.method_26204());
    }
}
