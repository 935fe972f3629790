/*
 * Defines the four edit commands a draft accepts: rename, place a piece, remove a piece, and set
 * which side a parameter reads from. It is sealed, so these records are the only kinds there are.
 * Constructors reject only null references; coordinates, name length and piece ids are checked
 * when the edit is applied.
 */
package dev.lantatia.psiai.backend;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

import vazkii.psi.api.spell.SpellParam;

/** Typed draft edit. Indices are Psi's normal grid coordinates: x=column, y=row. */
public sealed interface SpellEditOperation {
    record RenameSpell(String name) implements SpellEditOperation {
        public RenameSpell {
            Objects.requireNonNull(name, "name");
        }
    }

    record PlacePiece(ResourceLocation pieceId, int x, int y) implements SpellEditOperation {
        public PlacePiece {
            Objects.requireNonNull(pieceId, "pieceId");
        }
    }

    record RemovePiece(int x, int y) implements SpellEditOperation {}

    record SetParameterSide(int x, int y, String parameterName, SpellParam.Side side)
            implements SpellEditOperation {
        public SetParameterSide {
            Objects.requireNonNull(parameterName, "parameterName");
            Objects.requireNonNull(side, "side");
        }
    }
}
