// Stand-in for Minecraft's InGameHud (stubs/: the game is the host and is not served here).
package net.minecraft;

/** The in-game HUD, which holds the chat. */
public final class class_329 {
    private final class_338 chat;

    class_329(class_338 chat) {
        this.chat = chat;
    }

    /** getChatHud */
    public class_338 method_1743() {
        return chat;
    }
}
