// Stand-in for Brigadier's IntegerArgumentType: an int within optional bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public class IntegerArgumentType implements ArgumentType<Integer> {
    private final int minimum;
    private final int maximum;

    private IntegerArgumentType(int minimum, int maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static IntegerArgumentType integer(int min) { return integer(min, Integer.MAX_VALUE); }
    public static IntegerArgumentType integer(int min, int max) { return new IntegerArgumentType(min, max); }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, int.class);
    }

    @Override
    public Integer parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        int value = reader.readInt();
        String problem = value < minimum ? "Integer must not be less than " + minimum
                : value > maximum ? "Integer must not be more than " + maximum : null;
        if (problem != null) {
            reader.setCursor(start);
            // Too low and too high both come from a SimpleCommandExceptionType here. Brigadier
            // throws its built-in two-argument exception types, with the same message text.
            throw new SimpleCommandExceptionType(new LiteralMessage(problem + ", found " + value))
                    .createWithContext(reader);
        }
        return value;
    }
}
