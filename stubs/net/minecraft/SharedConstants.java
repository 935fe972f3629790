// Stand-in for Minecraft's SharedConstants: only the game version is kept.
package net.minecraft;

public final class SharedConstants {
    public interface Version {
        String getName();
    }

    private SharedConstants() {
    }

    public static Version getCurrentVersion() {
        return () -> "1.21.1";
    }
}
