// Stand-in for Minecraft's RegistryAccess: the stand-in registries are static, so it holds nothing.
package net.minecraft.core;

public final class RegistryAccess {
}
