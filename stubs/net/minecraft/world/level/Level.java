// Stand-in for Minecraft's Level: solid blocks by position, block entities, and a ray clip.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class Level {
    private static final double CLIP_STEP = 1.0D / 64.0D;

    private final Set<BlockPos> blocks = new HashSet<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final RegistryAccess registries = new RegistryAccess();

    public void setBlock(BlockPos pos) {
        blocks.add(pos);
    }

    /** Places the block entity's block too. */
    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(this);
        blocks.add(blockEntity.getBlockPos());
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public RegistryAccess registryAccess() {
        return registries;
    }

    /** Walks the ray from its start in small steps and stops at the first block. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 ray = context.getTo().subtract(context.getFrom());
        double length = ray.length();
        // Every block counts as a full cube, sampled each 1/64 block, unlike Minecraft's exact
        // shape test.
        for (double travelled = 0.0D; travelled <= length; travelled += CLIP_STEP) {
            Vec3 point = context.getFrom().add(ray.scale(travelled / length));
            BlockPos pos = BlockPos.containing(point.x(), point.y(), point.z());
            if (blocks.contains(pos)) {
                return new BlockHitResult(HitResult.Type.BLOCK, pos);
            }
        }
        // A miss has a null position here, while Minecraft gives the block at the ray's end.
        return new BlockHitResult(HitResult.Type.MISS, null);
    }
}
