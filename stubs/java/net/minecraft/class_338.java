// Stand-in for Minecraft's ChatHud (stubs/: the game is the host and is not served here).
package net.minecraft;

import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The chat: every line goes to the stand-in client's output, prefixed [CHAT]. */
public final class class_338 {
    private final PrintStream out;
    private final List<String> lines = new CopyOnWriteArrayList<>();

    class_338(PrintStream out) {
        this.out = out;
    }

    /** addMessage */
    public void method_1812(class_2561 message) {
        String line = message instanceof class_5250 m ? m.chatLine() : message.getString();
        lines.add(line);
        out.println("[CHAT] " + line);
    }

    /** Stand-in only: every line shown so far. */
    public List<String> lines() {
        return lines;
    }
}
