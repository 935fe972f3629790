// Stand-in for Psi's SpellMetadata: what a compiled spell needs from a CAD.
package vazkii.psi.api.spell;

import net.minecraft.world.item.ItemStack;

import vazkii.psi.api.cad.ICAD;

public final class SpellMetadata {
    public int complexity;

    /** A CAD's complexity of -1 is unlimited. */
    public boolean evaluateAgainst(ItemStack cad) {
        int limit = ((ICAD) cad.getItem()).getComplexity(cad);
        return limit < 0 || complexity <= limit;
    }
}
