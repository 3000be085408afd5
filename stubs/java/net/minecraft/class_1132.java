// Stand-in for Minecraft's IntegratedServer (stubs/: the game is the host and is not served here).
package net.minecraft;

import net.minecraft.server.MinecraftServer;

/** The singleplayer server. */
public final class class_1132 extends MinecraftServer {
}
