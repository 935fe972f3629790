// Stand-in for Minecraft's Player: a name, an offline UUID, a position, a view and a main hand.
package net.minecraft.world.entity.player;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Player {
    private static final double EYE_HEIGHT = 1.62D;

    private final Level level;
    private final String name;
    private final UUID uuid;
    private final Vec3 position;
    private final ItemStack mainHand;
    private Vec3 view = new Vec3(0.0D, 0.0D, 1.0D);

    public Player(Level level, String name, Vec3 position, ItemStack mainHand) {
        this.level = level;
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.position = position;
        this.mainHand = mainHand;
    }

    public Level level() {
        return level;
    }

    public Component getName() {
        return Component.literal(name);
    }

    public UUID getUUID() {
        return uuid;
    }

    public boolean isAlive() {
        // Always true here, while Minecraft checks that the entity is not removed and has health
        // above zero.
        return true;
    }

    public Vec3 position() {
        return position;
    }

    public Vec3 getEyePosition() {
        return position.add(new Vec3(0.0D, EYE_HEIGHT, 0.0D));
    }

    public Vec3 getViewVector(float partialTicks) {
        // partialTicks is ignored here, while Minecraft interpolates between the previous and
        // current rotation.
        return view;
    }

    /** Turns the view towards a point. */
    public void lookAt(Vec3 target) {
        view = target.subtract(getEyePosition()).normalize();
    }

    public ItemStack getMainHandItem() {
        return mainHand;
    }
}
