// Stand-in for Minecraft's ChunkData (stubs/: the game is the host and is not served here).
package net.minecraft;

/** The chunk data of a chunk packet. */
public final class class_6603 {
}
