// Stand-in for Brigadier's CommandContext: source and parsed arguments of one run.
package com.mojang.brigadier.context;

import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final Map<String, ParsedArgument<S, ?>> arguments;

    public CommandContext(S source, Map<String, ParsedArgument<S, ?>> arguments) {
        this.source = source;
        this.arguments = arguments;
    }

    public S getSource() { return source; }

    @SuppressWarnings("unchecked")
    public <V> V getArgument(String name, Class<V> clazz) {
        ParsedArgument<S, ?> argument = arguments.get(name);
        if (argument == null) {
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        }
        Object result = argument.getResult();
        if (!wrap(clazz).isInstance(result)) {
            throw new IllegalArgumentException("Argument '" + name + "' is defined as "
                    + result.getClass().getSimpleName() + ", not " + clazz);
        }
        return (V) result;
    }

    private static Class<?> wrap(Class<?> c) {
        if (!c.isPrimitive()) return c;
        if (c == int.class) return Integer.class;
        if (c == boolean.class) return Boolean.class;
        if (c == long.class) return Long.class;
        if (c == double.class) return Double.class;
        if (c == float.class) return Float.class;
        // byte, short and char are not mapped to their wrappers here, unlike Brigadier, so asking
        // for those primitive classes always throws.
        return c;
    }
}
