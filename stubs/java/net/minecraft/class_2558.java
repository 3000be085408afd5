// Stand-in for Minecraft's ClickEvent (stubs/: the game is the host and is not served here).
package net.minecraft;

/** What clicking a text does. */
public final class class_2558 {
    private final String value;

    public class_2558(class_2559 action, String value) {
        this.value = value;
    }

    /** getValue */
    public String method_10844() {
        return value;
    }

    /** ClickEvent.Action: OPEN_FILE. */
    public enum class_2559 {
        field_11746
    }
}
