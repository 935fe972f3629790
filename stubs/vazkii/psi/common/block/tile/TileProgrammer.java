// Stand-in for Psi's Spell Programmer block entity: its spell, its player lock and its reach.
package vazkii.psi.common.block.tile;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import vazkii.psi.api.spell.Spell;

public class TileProgrammer extends BlockEntity {
    private static final double REACH = 8.0D;

    public Spell spell;
    public String playerLock = "";

    public TileProgrammer(BlockPos pos) {
        super(pos);
    }

    public boolean canPlayerInteract(Player player) {
        BlockPos pos = getBlockPos();
        Vec3 center = new Vec3(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D);
        return player.isAlive() && player.position().subtract(center).length() <= REACH;
    }

    /** Keeps the very spell object it is given. */
    public void setSpellFromEditor(Player player, Spell spell) {
        this.spell = spell;
    }
}
