// Stand-in for Minecraft's ClientPlayNetworkHandler (stubs/: the game is the host and is not served here).
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The connection to the server: a command sent to it is printed, prefixed [SENT]. */
public class class_634 {
    private final List<String> sent = new CopyOnWriteArrayList<>();

    /** sendChatCommand */
    public void method_45730(String command) {
        class_310 client = class_310.method_1551();
        sent.add(client.ticks() + " " + command);
        client.out().println("[SENT] /" + command);
    }

    /** Stand-in only: each command sent, after the client tick it was sent on and a space. */
    public List<String> sent() {
        return sent;
    }
}
