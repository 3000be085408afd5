// Stand-in for Minecraft's RegistryKey (stubs/: the game is the host and is not served here).
package net.minecraft;

/** The key of a dimension. */
public final class class_5321 {
    private final class_2960 value;

    class_5321(String id) {
        this.value = new class_2960(id);
    }

    /** getValue */
    public class_2960 method_29177() {
        return value;
    }
}
