// Stand-in for Fabric Loader's Version (stubs/: Fabric is the host and is not served here).
package net.fabricmc.loader.api;

/** A mod's version. */
public interface Version {
    String getFriendlyString();
}
