// Replacement for Brigadier's CommandDispatcher (stubs/: Brigadier is not served by any registry here).
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The registered command tree: parses a typed line against it and runs the command it ends at. */
public final class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    /** Parses {@code input} (without the slash) and runs its command; a line that does not parse throws. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        Command<S> command = parse(roots, reader, arguments, null);
        return command.run(new CommandContext<>(arguments));
    }

    /** Takes the first child that reads the next word, then goes on below it; the first failure is reported. */
    private Command<S> parse(List<ArgumentBuilder<S, ?>> nodes, StringReader reader, Map<String, Object> arguments,
                             Command<S> here) throws CommandSyntaxException {
        if (!reader.canRead()) {
            if (here == null) throw new CommandSyntaxException("Unknown or incomplete command", reader);
            return here;
        }
        int start = reader.getCursor();
        CommandSyntaxException failure = null;
        for (ArgumentBuilder<S, ?> node : nodes) {
            try {
                node.parse(reader, arguments);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", reader);
                }
            } catch (CommandSyntaxException e) {
                if (failure == null) failure = e;
                reader.setCursor(start);
                continue;
            }
            if (reader.canRead()) reader.skip();
            return parse(node.getChildren(), reader, arguments, node.getCommand());
        }
        throw failure != null ? failure : new CommandSyntaxException("Incorrect argument for command", reader);
    }
}
