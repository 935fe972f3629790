// Stand-in for Psi's CAD item.
package vazkii.psi.common.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import vazkii.psi.api.cad.ICAD;

public class ItemCAD extends Item implements ICAD {
    private final int complexity;

    public ItemCAD(int complexity) {
        this.complexity = complexity;
    }

    @Override
    public int getComplexity(ItemStack stack) {
        // Fixed per item, while Psi reads the CAD's components.
        return complexity;
    }
}
