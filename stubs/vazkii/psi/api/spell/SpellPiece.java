// Stand-in for Psi's SpellPiece: a piece in a cell of the grid, with the side each param reads.
package vazkii.psi.api.spell;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class SpellPiece {
    public final SpellPieceType type;
    public final Map<String, SpellParam<?>> params = new LinkedHashMap<>();
    public final Map<SpellParam<?>, SpellParam.Side> paramSides = new HashMap<>();
    public int x;
    public int y;
    public boolean isInGrid;

    /**
     * The spell is ignored here, while Psi's pieces keep it in a field.
     */
    SpellPiece(SpellPieceType type, Spell spell) {
        this.type = type;
        type.params().forEach(param -> params.put(param.name, param));
    }

    public Class<?> getEvaluationType() {
        return type.evaluationType();
    }

    public String getUnlocalizedName() {
        return "psi.spellpiece." + type.id().path();
    }

    public String getUnlocalizedDesc() {
        return getUnlocalizedName() + ".desc";
    }

    public EnumPieceType getPieceType() {
        return type.pieceType();
    }

    public SpellParam.Side sideOf(SpellParam<?> param) {
        return paramSides.getOrDefault(param, SpellParam.Side.OFF);
    }
}
