// Stand-in for Minecraft's Identifier (stubs/: the game is the host and is not served here).
package net.minecraft;

/** A namespaced id such as minecraft:overworld. */
public final class class_2960 {
    private final String id;

    class_2960(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
