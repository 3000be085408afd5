// Stand-in for Fabric Loader's ModMetadata (stubs/: Fabric is the host and is not served here).
package net.fabricmc.loader.api;

/** What a mod's fabric.mod.json says of it. */
public final class ModMetadata {
    private final String id;
    private final String name;
    private final String version;

    ModMetadata(String id, String name, String version) {
        this.id = id;
        this.name = name;
        this.version = version;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Version getVersion() {
        return () -> version;
    }
}
