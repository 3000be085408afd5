// Stand-in for Fabric API's FabricClientCommandSource (stubs/: Fabric is the host and is not served here).
package net.fabricmc.fabric.api.client.command.v2;

/** Who typed a client command. */
public interface FabricClientCommandSource {
}
