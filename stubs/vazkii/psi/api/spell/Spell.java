// Stand-in for Psi's Spell: a name, a uuid and a grid, copied through NBT and compared by content.
package vazkii.psi.api.spell;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

import vazkii.psi.api.PsiAPI;

public final class Spell {
    public String name = "";
    public UUID uuid = UUID.randomUUID();
    public final SpellGrid grid = new SpellGrid();

    public static Spell createFromNBT(CompoundTag tag) {
        Spell spell = new Spell();
        spell.name = tag.getString("spellName");
        spell.uuid = UUID.fromString(tag.getString("uuid"));
        CompoundTag pieces = tag.getCompound("spellList");
        for (String key : pieces.getAllKeys()) {
            CompoundTag pieceTag = pieces.getCompound(key);
            SpellPiece piece = PsiAPI.SPELL_PIECE_REGISTRY.get(ResourceLocation.parse(pieceTag.getString("key")))
                    .create(spell);
            piece.x = pieceTag.getInt("x");
            piece.y = pieceTag.getInt("y");
            piece.isInGrid = true;
            CompoundTag sides = pieceTag.getCompound("params");
            sides.getAllKeys().forEach(name -> piece.paramSides.put(piece.params.get(name),
                    SpellParam.Side.valueOf(sides.getString(name))));
            spell.grid.gridData[piece.x][piece.y] = piece;
        }
        return spell;
    }

    public void writeToNBT(CompoundTag tag) {
        tag.putString("spellName", name);
        tag.putString("uuid", uuid.toString());
        CompoundTag pieces = new CompoundTag();
        for (SpellPiece[] column : grid.gridData) {
            for (SpellPiece piece : column) {
                if (piece != null) {
                    CompoundTag pieceTag = new CompoundTag();
                    pieceTag.putString("key", piece.type.id().toString());
                    pieceTag.putInt("x", piece.x);
                    pieceTag.putInt("y", piece.y);
                    CompoundTag sides = new CompoundTag();
                    piece.paramSides.forEach((param, side) -> sides.putString(param.name, side.name()));
                    pieceTag.put("params", sides);
                    pieces.put(String.valueOf(pieces.getAllKeys().size()), pieceTag);
                }
            }
        }
        tag.put("spellList", pieces);
    }

    public Spell copy() {
        return createFromNBT(snapshot());
    }

    private CompoundTag snapshot() {
        CompoundTag tag = new CompoundTag();
        writeToNBT(tag);
        return tag;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Spell spell && snapshot().equals(spell.snapshot());
    }

    @Override
    public int hashCode() {
        return snapshot().hashCode();
    }
}
