// Stand-in for NeoForge's ModList: the versions of the stand-in NeoForge and Psi.
package net.neoforged.fml;

import java.util.Map;
import java.util.Optional;

public final class ModList {
    private static final ModList INSTANCE = new ModList(Map.of(
            "neoforge", "21.1.0-stand-in", "psi", "1.21.1-stand-in"));

    private final Map<String, String> versions;

    private ModList(Map<String, String> versions) {
        this.versions = versions;
    }

    public static ModList get() {
        return INSTANCE;
    }

    public Optional<ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(versions.get(modId)).map(ModContainer::new);
    }

    /** Stands in for both the container and its mod info. */
    public record ModContainer(String getVersion) {
        public ModContainer getModInfo() {
            return this;
        }
    }
}
