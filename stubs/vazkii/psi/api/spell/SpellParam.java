// Stand-in for Psi's SpellParam: a named input of a piece, and the sides it can read from.
package vazkii.psi.api.spell;

public final class SpellParam<T> {
    public enum ArrowType { NONE, IN, OUT }

    public enum Side {
        OFF(0, 0), TOP(0, -1), BOTTOM(0, 1), LEFT(-1, 0), RIGHT(1, 0);

        public final int offx;
        public final int offy;

        Side(int offx, int offy) {
            this.offx = offx;
            this.offy = offy;
        }
    }

    public final String name;
    public final boolean canDisable;

    public SpellParam(String name, boolean canDisable) {
        this.name = name;
        this.canDisable = canDisable;
    }

    public ArrowType getArrowType() {
        return ArrowType.IN;
    }
}
