// Stand-in for Psi's ICAD: a casting device and the complexity it can hold.
package vazkii.psi.api.cad;

import net.minecraft.world.item.ItemStack;

public interface ICAD {
    int getComplexity(ItemStack stack);
}
