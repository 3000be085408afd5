// Replacement for Brigadier's LiteralArgumentBuilder (stubs/: Brigadier is not served by any registry here).
package com.mojang.brigadier.builder;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Map;

/** A node that matches one fixed word. */
public final class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    private LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    @Override
    public void parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (!reader.readWord().equals(literal)) {
            reader.setCursor(start);
            // Brigadier's literal node reports "Expected literal" with the word; this stub gives a
            // generic message instead.
            throw new CommandSyntaxException("Unknown or incomplete command", reader);
        }
    }

    @Override
    protected LiteralArgumentBuilder<S> getThis() {
        return this;
    }
}
