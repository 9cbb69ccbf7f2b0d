// Stand-in for Brigadier's CommandNode: a node of the command tree with children, command and requirement.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.ParsedArgument;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

public abstract class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private final Predicate<S> requirement;
    private Command<S> command;

    protected CommandNode(Command<S> command, Predicate<S> requirement) {
        this.command = command;
        this.requirement = requirement;
    }

    public abstract String getName();

    // Reads this node's part of the input, storing any argument value.
    public abstract void parse(StringReader reader, Map<String, ParsedArgument<S, ?>> arguments)
            throws CommandSyntaxException;

    public abstract CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder)
            throws CommandSyntaxException;

    public Command<S> getCommand() { return command; }
    public Collection<CommandNode<S>> getChildren() { return children.values(); }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    // A child with an existing name is merged: its command is replaced and the grandchildren added.
    public void addChild(CommandNode<S> node) {
        CommandNode<S> existing = children.get(node.getName());
        if (existing == null) {
            children.put(node.getName(), node);
            return;
        }
        if (node.getCommand() != null) {
            existing.command = node.getCommand();
        }
        for (CommandNode<S> grandchild : node.getChildren()) {
            existing.addChild(grandchild);
        }
    }

    // A literal named by the next word wins; otherwise every argument child is tried.
    public Collection<CommandNode<S>> getRelevantNodes(StringReader input) {
        String text = input.getRemaining();
        int space = text.indexOf(' ');
        CommandNode<S> literal = children.get(space < 0 ? text : text.substring(0, space));
        if (literal instanceof LiteralCommandNode) {
            return List.of(literal);
        }
        List<CommandNode<S>> out = new ArrayList<>();
        for (CommandNode<S> child : children.values()) {
            if (child instanceof ArgumentCommandNode) {
                out.add(child);
            }
        }
        return out;
    }
}
