// Stand-in for Minecraft's Text (stubs/: the game is the host and is not served here).
package net.minecraft;

/** A chat text. */
public interface class_2561 {
    /** Text.literal. */
    static class_5250 method_43470(String text) {
        return new class_5250(text);
    }

    String getString();
}
