// Stand-in for Minecraft's CommandManager (net.minecraft.server.command.CommandManager): the server's Brigadier
// dispatcher, the literal/argument helpers, and the few vanilla commands the mod runs itself (advancement grant,
// execute in ... run, tp, attribute ... base).
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.Locale;

public class class_2170 {
    private interface Vanilla {
        int run(class_2168 source, String args) throws CommandSyntaxException;
    }

    // RegistrationEnvironment: which kind of server commands are registered for (added by libs)
    public enum class_5364 { ALL }

    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();

    public class_2170() {
        vanilla("advancement", this::advancement);
        vanilla("execute", this::execute);
        vanilla("tp", this::teleport);
        vanilla("attribute", this::attribute);
    }

    public CommandDispatcher<class_2168> method_9235() {
        return dispatcher;
    }

    public static LiteralArgumentBuilder<class_2168> method_9247(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<class_2168, T> method_9244(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public void method_44252(class_2168 source, String command) {
        run(source, command);
    }

    // Runs a command line (leading '/' optional); errors go to the source as messages. Returns the command's result.
    public int run(class_2168 source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            return dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            source.method_9213(class_2561.method_43470(e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            source.method_9213(class_2561.method_43470("An unexpected error occurred trying to execute that command"));
        }
        return 0;
    }

    // --- vanilla commands: op level 2, arguments read from one greedy string ---
    private void vanilla(String name, Vanilla handler) {
        // Each command takes the rest of the line as one greedy string and splits it by hand, so
        // only the single form noted above each handler works; the game's versions take typed
        // arguments and accept many more forms.
        dispatcher.register(method_9247(name).requires(s -> s.method_9259(2))
                .then(method_9244("args", StringArgumentType.greedyString())
                        .executes(c -> handler.run(c.getSource(), StringArgumentType.getString(c, "args").trim()))));
    }

    private static CommandSyntaxException fail(String message) {
        return new SimpleCommandExceptionType(new LiteralMessage(message)).create();
    }

    private static class_3222 player(class_2168 source, String name) throws CommandSyntaxException {
        // Only @s or an exact online player name resolves here, whereas the game accepts full
        // target selectors such as @p or @a.
        class_3222 p = name.equals("@s") ? source.method_9207() : source.method_9211().method_3760().method_14566(name);
        if (p == null) {
            throw fail("No player was found");
        }
        return p;
    }

    private static String id(String raw) {
        return raw.contains(":") ? raw : "minecraft:" + raw;
    }

    private static void feedback(class_2168 source, String text) {
        source.method_9226(() -> class_2561.method_43470(text), true);
    }

    // advancement grant <player> only <id>
    private int advancement(class_2168 source, String args) throws CommandSyntaxException {
        String[] a = args.split(" +");
        if (a.length != 4 || !a[0].equals("grant") || !a[2].equals("only")) {
            throw fail("Usage: advancement grant <player> only <advancement>");
        }
        class_3222 p = player(source, a[1]);
        String id = id(a[3]);
        if (!source.method_9211().method_3851().has(id)) {
            throw fail("No advancement was found by the name '" + id + "'");
        }
        if (!p.method_14236().grant(id)) {
            throw fail("Couldn't grant advancement " + id + " to " + p.method_5820() + " as they already have it");
        }
        feedback(source, "Granted the advancement " + id + " to " + p.method_5820());
        return 1;
    }

    // execute in <dimension> run <command>
    private int execute(class_2168 source, String args) throws CommandSyntaxException {
        String[] a = args.split(" +", 4);
        if (a.length < 4 || !a[0].equals("in") || !a[2].equals("run")) {
            throw fail("Usage: execute in <dimension> run <command>");
        }
        for (class_3218 w : source.method_9211().method_3738()) {
            if (w.method_27983().method_29177().toString().equals(id(a[1]))) {
                return dispatcher.execute(a[3], source.method_9227(w));
            }
        }
        throw fail("Unknown dimension '" + a[1] + "'");
    }

    // tp [<player>] <x> <y> <z>  (~ = relative)
    private int teleport(class_2168 source, String args) throws CommandSyntaxException {
        String[] a = args.split(" +");
        if (a.length != 3 && a.length != 4) {
            throw fail("Usage: tp [<player>] <x> <y> <z>");
        }
        class_3222 p = a.length == 4 ? player(source, a[0]) : source.method_9207();
        int i = a.length - 3;
        // A ~ coordinate is added to the teleported player's own position, and ^ is not
        // understood; the game resolves ~ from the command source's position and also accepts ^
        // local coordinates.
        double x = coord(a[i], p.method_23317()), y = coord(a[i + 1], p.method_23318()), z = coord(a[i + 2], p.method_23321());
        p.method_14251(source.method_9225(), x, y, z, p.method_36454(), p.method_36455());
        feedback(source, String.format(Locale.ROOT, "Teleported %s to %.6f, %.6f, %.6f", p.method_5820(), x, y, z));
        return 1;
    }

    private static double coord(String s, double current) throws CommandSyntaxException {
        try {
            boolean rel = s.startsWith("~");
            String n = rel ? s.substring(1) : s;
            double v = n.isEmpty() ? 0 : Double.parseDouble(n);
            return rel ? current + v : v;
        } catch (NumberFormatException e) {
            throw fail("Expected a coordinate but found '" + s + "'");
        }
    }

    // attribute <player> <attribute> base get|set <value>
    private int attribute(class_2168 source, String args) throws CommandSyntaxException {
        String[] a = args.split(" +");
        // Get takes no scale argument here, while the game's base get accepts an optional scale
        // that multiplies the returned value.
        if (a.length < 4 || !a[2].equals("base") || !(a[3].equals("get") || a[3].equals("set") && a.length == 5)) {
            throw fail("Usage: attribute <player> <attribute> base get|set <value>");
        }
        class_3222 p = player(source, a[0]);
        class_6880<class_1320> attr = class_5134.byId(a[1]);
        if (attr == null) {
            throw fail("Unknown attribute '" + a[1] + "'");
        }
        class_1324 inst = p.method_5996(attr);
        if (a[3].equals("get")) {
            feedback(source, "Base value of attribute " + id(a[1]) + " for entity " + p.method_5820() + " is " + inst.method_6201());
            return (int) inst.method_6201();
        }
        try {
            inst.method_6192(Double.parseDouble(a[4]));
        } catch (NumberFormatException e) {
            throw fail("Invalid double '" + a[4] + "'");
        }
        feedback(source, "Set base value of attribute " + id(a[1]) + " for entity " + p.method_5820() + " to " + inst.method_6201());
        return 1;
    }
}
