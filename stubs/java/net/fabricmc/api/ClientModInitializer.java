// Stand-in for Fabric Loader's ClientModInitializer (stubs/: Fabric is the host and is not served here).
package net.fabricmc.api;

/** A mod's client entrypoint, created and called by the loader. */
public interface ClientModInitializer {
    void onInitializeClient();
}
