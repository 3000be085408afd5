// Replacement for Brigadier's CommandContext (stubs/: Brigadier is not served by any registry here).
package com.mojang.brigadier.context;

import java.util.Map;

/** The parsed arguments handed to a command. */
public final class CommandContext<S> {
    private final Map<String, Object> arguments;

    public CommandContext(Map<String, Object> arguments) {
        this.arguments = arguments;
    }

    public <V> V getArgument(String name, Class<V> type) {
        Object value = arguments.get(name);
        if (value == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        return type.cast(value);
    }
}
