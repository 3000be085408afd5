// Stand-in for Fabric Loader's ModContainer (stubs/: Fabric is the host and is not served here).
package net.fabricmc.loader.api;

/** One loaded mod. */
public final class ModContainer {
    private final ModMetadata metadata;

    ModContainer(ModMetadata metadata) {
        this.metadata = metadata;
    }

    public ModMetadata getMetadata() {
        return metadata;
    }
}
