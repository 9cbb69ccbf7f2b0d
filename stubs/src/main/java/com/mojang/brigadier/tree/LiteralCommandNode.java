// Stand-in for Brigadier's LiteralCommandNode: a fixed word in a command.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.ParsedArgument;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.literal = literal;
    }

    @Override
    public String getName() {
        return literal;
    }

    @Override
    public void parse(StringReader reader, Map<String, ParsedArgument<S, ?>> arguments) throws CommandSyntaxException {
        int end = reader.getCursor() + literal.length();
        String input = reader.getString();
        // On a match Brigadier also records this node and its range in the command context; here
        // the arguments map is left untouched.
        if (input.startsWith(literal, reader.getCursor()) && (end == input.length() || input.charAt(end) == ' ')) {
            reader.setCursor(end);
            return;
        }
        // Brigadier throws its shared literalIncorrect error here; this stub makes a new exception
        // type with the same wording on each failure.
        throw new SimpleCommandExceptionType(new LiteralMessage("Expected literal " + literal)).createWithContext(reader);
    }

    @Override
    public CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        if (literal.toLowerCase(Locale.ROOT).startsWith(builder.getRemainingLowerCase())) {
            return builder.suggest(literal).buildFuture();
        }
        return Suggestions.empty();
    }
}
