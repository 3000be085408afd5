// Replacement for Brigadier's CommandSyntaxException (stubs/: Brigadier is not served by any registry here).
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.StringReader;

/** A typed line that does not parse, with the place where it went wrong. */
public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message, StringReader reader) {
        super(message, null, false, false);
        this.input = reader.getString();
        this.cursor = reader.getCursor();
    }

    /** The message, then up to ten characters before the error and {@code <--[HERE]}. */
    @Override
    public String getMessage() {
        int from = Math.max(0, cursor - 10);
        return super.getMessage() + " at position " + cursor + ": " + (from > 0 ? "..." : "")
                + input.substring(from, cursor) + "<--[HERE]";
    }
}
