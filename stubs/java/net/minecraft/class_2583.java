// Stand-in for Minecraft's Style (stubs/: the game is the host and is not served here).
package net.minecraft;

/** The colour, underline and click/hover events of a text. */
public final class class_2583 {
    /** EMPTY */
    public static final class_2583 field_24360 = new class_2583(null, false, null, null);

    private final class_124 color;
    private final boolean underline;
    private final class_2558 clickEvent;
    private final class_2568 hoverEvent;

    private class_2583(class_124 color, boolean underline, class_2558 clickEvent, class_2568 hoverEvent) {
        this.color = color;
        this.underline = underline;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    /** withColor */
    public class_2583 method_10977(class_124 c) {
        return new class_2583(c, underline, clickEvent, hoverEvent);
    }

    /** withUnderline */
    public class_2583 method_30938(boolean u) {
        return new class_2583(color, u, clickEvent, hoverEvent);
    }

    /** withClickEvent */
    public class_2583 method_10958(class_2558 e) {
        return new class_2583(color, underline, e, hoverEvent);
    }

    /** withHoverEvent */
    public class_2583 method_10949(class_2568 e) {
        return new class_2583(color, underline, clickEvent, e);
    }

    /** getClickEvent */
    public class_2558 method_10970() {
        return clickEvent;
    }
}
