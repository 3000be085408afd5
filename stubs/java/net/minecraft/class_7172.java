// Stand-in for Minecraft's SimpleOption (stubs/: the game is the host and is not served here).
package net.minecraft;

/** One video option. */
public final class class_7172<T> {
    private final T value;

    class_7172(T value) {
        this.value = value;
    }

    /** getValue */
    public T method_41753() {
        return value;
    }
}
