// Stand-in for Minecraft's HoverEvent (stubs/: the game is the host and is not served here).
package net.minecraft;

/** What hovering over a text shows. */
public final class class_2568 {
    public <T> class_2568(class_5247<T> action, T contents) {
    }

    /** HoverEvent.Action; field_24342 is SHOW_TEXT. */
    public static final class class_5247<T> {
        public static final class_5247<class_2561> field_24342 = new class_5247<>();
    }
}
