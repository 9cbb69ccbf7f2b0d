// Stand-in for Minecraft's EntityArgumentType (net.minecraft.command.argument.EntityArgumentType), player form only:
// parses a player name (or @s / @p) and resolves it through the server's player manager.
package net.minecraft;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Comparator;
import java.util.concurrent.CompletableFuture;

public class class_2186 implements ArgumentType<String> {
    private static final SimpleCommandExceptionType NOT_FOUND = new SimpleCommandExceptionType(new LiteralMessage("No player was found"));

    public static class_2186 method_9305() {
        return new class_2186();
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
        }
        // Any word after @ is accepted here, so @a or @x parse and fail only later as an unknown
        // player name; the game parses full target selectors and rejects unknown ones while
        // parsing.
        String name = reader.readUnquotedString();
        if (name.isEmpty() || name.equals("@")) {
            reader.setCursor(start);
            throw new SimpleCommandExceptionType(new LiteralMessage("Expected a player name")).createWithContext(reader);
        }
        return reader.getString().substring(start, reader.getCursor());
    }

    public static class_3222 method_9315(CommandContext<class_2168> context, String name) throws CommandSyntaxException {
        class_2168 source = context.getSource();
        String sel = context.getArgument(name, String.class);
        class_3222 player;
        if (sel.equals("@s")) {
            player = source.method_44023();
        } else if (sel.equals("@p")) {
            class_243 at = source.method_9222();
            player = source.method_9225().method_18456().stream()
                    .min(Comparator.comparingDouble(p -> p.method_5649(at.field_1352, at.field_1351, at.field_1350))).orElse(null);
        } else {
            player = source.method_9211().method_3760().method_14566(sel);
        }
        if (player == null) {
            throw NOT_FOUND.create();
        }
        return player;
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        if (context.getSource() instanceof class_2168 source) {
            String prefix = builder.getRemaining().toLowerCase();
            for (class_3222 p : source.method_9211().method_3760().method_14571()) {
                if (p.method_5820().toLowerCase().startsWith(prefix)) {
                    builder.suggest(p.method_5820());
                }
            }
        }
        return builder.buildFuture();
    }
}
