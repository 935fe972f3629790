// Stand-in for NeoForge's FMLEnvironment: the stand-in host is a development environment.
package net.neoforged.fml.loading;

public final class FMLEnvironment {
    public static boolean production = false;

    private FMLEnvironment() {
    }
}
