// Stand-in for Minecraft's Formatting (stubs/: the game is the host and is not served here).
package net.minecraft;

/** Chat colours: aqua, green, yellow, red, gray, dark gray. */
public enum class_124 {
    field_1075, field_1060, field_1054, field_1061, field_1080, field_1063
}
