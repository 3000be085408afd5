// Stand-in for Fabric Loader's FabricLoader (stubs/: Fabric is the host and is not served here).
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The game dir (the working directory unless the stand-in client sets another), its config/ folder, and the
 * mods: the game, the loader, and each fabric.mod.json on the class path.
 */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private volatile Path gameDir = Path.of("").toAbsolutePath();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private final List<String> clientEntrypoints = new ArrayList<>();

    private FabricLoader() {
        add("minecraft", "Minecraft (stand-in)", "1.20.4");
        add("fabricloader", "Fabric Loader (stand-in)", "0.15.0");
        try {
            Enumeration<URL> files = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
            while (files.hasMoreElements()) {
                try (Reader r = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(r).getAsJsonObject();
                    String id = json.get("id").getAsString();
                    add(id, json.has("name") ? json.get("name").getAsString() : id, json.get("version").getAsString());
                    JsonObject entrypoints = json.getAsJsonObject("entrypoints");
                    if (entrypoints != null && entrypoints.has("client")) {
                        entrypoints.getAsJsonArray("client").forEach(e -> clientEntrypoints.add(e.getAsString()));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void add(String id, String name, String version) {
        mods.put(id, new ModContainer(new ModMetadata(id, name, version)));
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return gameDir;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    public Collection<ModContainer> getAllMods() {
        return mods.values();
    }

    /** Stand-in only: where the stand-in client runs the game. */
    public void setGameDir(Path dir) {
        gameDir = dir.toAbsolutePath();
    }

    /** Stand-in only: the class names listed under "client" in the mods' entrypoints. */
    public List<String> clientEntrypoints() {
        return clientEntrypoints;
    }
}
