// Stand-in for a registered Psi piece: what a piece is, and how to make one for a spell.
package vazkii.psi.api.spell;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public record SpellPieceType(ResourceLocation id, EnumPieceType pieceType, Class<?> evaluationType,
                             List<SpellParam<?>> params) {
    public SpellPiece create(Spell spell) {
        return new SpellPiece(this, spell);
    }
}
