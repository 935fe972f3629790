// Stand-in for Minecraft's ClipContext: the two ends of a ray.
package net.minecraft.world.level;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    public enum Block { OUTLINE }

    public enum Fluid { NONE }

    private final Vec3 from;
    private final Vec3 to;

    /**
     * The block mode, fluid mode and entity are ignored here, unlike Minecraft's clip.
     */
    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Player entity) {
        this.from = from;
        this.to = to;
    }

    public Vec3 getFrom() {
        return from;
    }

    public Vec3 getTo() {
        return to;
    }
}
