// Stand-in for Brigadier's CommandDispatcher: holds the command tree, parses input along it and runs commands.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.ParsedArgument;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private static final String UNKNOWN = "Unknown or incomplete command, see below for error";
    private final RootCommandNode<S> root = new RootCommandNode<>();

    // How far one way through the tree got: the node reached, its arguments and any error on the way.
    private record Parse<S>(CommandNode<S> node, Map<String, ParsedArgument<S, ?>> args, int cursor,
                            CommandSyntaxException error) {
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /**
     * Runs only the command on the node where the parse ends; unlike Brigadier, redirects and
     * forks are never followed.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        Parse<S> parse = parse(root, new StringReader(input), source, new LinkedHashMap<>());
        StringReader at = new StringReader(input);
        at.setCursor(parse.cursor());
        if (at.canRead()) {
            if (parse.error() != null) {
                throw parse.error();
            }
            throw error(parse.node() == root ? UNKNOWN : "Incorrect argument for command", at);
        }
        if (parse.node().getCommand() == null) {
            throw error(UNKNOWN, at);
        }
        return parse.node().getCommand().run(new CommandContext<>(source, parse.args()));
    }

    // Completions for the last word of the input (after its last space).
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        int start = input.lastIndexOf(' ') + 1;
        String prefix = start == 0 ? "" : input.substring(0, start - 1);
        Parse<S> parse = parse(root, new StringReader(prefix), source, new LinkedHashMap<>());
        List<Suggestion> out = new ArrayList<>();
        if (parse.cursor() == prefix.length() && parse.error() == null) {
            CommandContext<S> context = new CommandContext<>(source, parse.args());
            for (CommandNode<S> child : parse.node().getChildren()) {
                if (!child.canUse(source)) continue;
                try {
                    out.addAll(child.listSuggestions(context, new SuggestionsBuilder(input, start)).join().getList());
                } catch (Exception ignored) {
                }
            }
        }
        return CompletableFuture.completedFuture(new Suggestions(out));
    }

    private Parse<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, ParsedArgument<S, ?>> args) {
        Parse<S> best = new Parse<>(node, args, reader.getCursor(), null);
        if (!reader.canRead()) {
            return best;
        }
        int start = reader.getCursor() + (node == root ? 0 : 1);
        StringReader next = new StringReader(reader);
        next.setCursor(start);
        for (CommandNode<S> child : node.getRelevantNodes(next)) {
            if (!child.canUse(source)) continue;
            StringReader r = new StringReader(next);
            Map<String, ParsedArgument<S, ?>> childArgs = new LinkedHashMap<>(args);
            Parse<S> found;
            try {
                child.parse(r, childArgs);
                if (r.canRead() && r.peek() != ' ') {
                    throw error("Expected whitespace to end one argument, but found trailing data", r);
                }
                found = parse(child, r, source, childArgs);
            } catch (CommandSyntaxException e) {
                found = new Parse<>(node, args, start, e);
            }
            if (found.error() == null && found.cursor() == reader.getTotalLength()) {
                return found;
            }
            if (found.cursor() > best.cursor() || found.cursor() == best.cursor() && best.error() == null) {
                best = found;
            }
        }
        return best;
    }

    private static CommandSyntaxException error(String message, StringReader at) {
        return new SimpleCommandExceptionType(new LiteralMessage(message)).createWithContext(at);
    }
}
