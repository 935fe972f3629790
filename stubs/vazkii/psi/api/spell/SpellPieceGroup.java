// Stand-in for Psi's SpellPieceGroup: the pieces that are researched together.
package vazkii.psi.api.spell;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public record SpellPieceGroup(List<ResourceLocation> pieces) {
}
