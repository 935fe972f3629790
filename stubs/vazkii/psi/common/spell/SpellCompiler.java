// Stand-in for Psi's SpellCompiler: checks the name, that a trick is present, and that each
// param that can't be disabled reads from a side, and each side that is set reads from a piece.
package vazkii.psi.common.spell;

import com.mojang.datafixers.util.Either;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.player.Player;

import vazkii.psi.api.spell.CompiledSpell;
import vazkii.psi.api.spell.EnumPieceType;
import vazkii.psi.api.spell.Spell;
import vazkii.psi.api.spell.SpellCompilationException;
import vazkii.psi.api.spell.SpellGrid;
import vazkii.psi.api.spell.SpellParam;
import vazkii.psi.api.spell.SpellPiece;

public final class SpellCompiler {
    public Either<CompiledSpell, SpellCompilationException> compile(Spell spell, RegistryAccess registries, Player player) {
        try {
            return Either.left(check(spell));
        } catch (SpellCompilationException exception) {
            return Either.right(exception);
        }
    }

    private static CompiledSpell check(Spell spell) throws SpellCompilationException {
        if (spell.name == null || spell.name.isEmpty()) {
            throw new SpellCompilationException("psi.spellerror.noname", -1, -1);
        }
        CompiledSpell compiled = new CompiledSpell();
        boolean trick = false;
        for (SpellPiece[] column : spell.grid.gridData) {
            for (SpellPiece piece : column) {
                if (piece == null) {
                    continue;
                }
                trick |= piece.getPieceType() == EnumPieceType.TRICK;
                // Each piece adds exactly one to complexity here, while Psi lets each piece add
                // its own stats, such as complexity and potency.
                compiled.metadata.complexity++;
                for (SpellParam<?> param : piece.params.values()) {
                    SpellParam.Side side = piece.sideOf(param);
                    int x = piece.x + side.offx;
                    int y = piece.y + side.offy;
                    if (side == SpellParam.Side.OFF && !param.canDisable) {
                        throw new SpellCompilationException("psi.spellerror.unsetparam", piece.x, piece.y, param.name);
                    }
                    // Only the piece's presence is checked here, while Psi also checks that its
                    // output fits the param.
                    if (side != SpellParam.Side.OFF && (!SpellGrid.exists(x, y) || spell.grid.gridData[x][y] == null)) {
                        throw new SpellCompilationException("psi.spellerror.nullparam", piece.x, piece.y, param.name);
                    }
                }
            }
        }
        if (!trick) {
            throw new SpellCompilationException("psi.spellerror.notrick", -1, -1);
        }
        return compiled;
    }
}
