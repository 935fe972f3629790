// Stand-in for Psi's SpellCompilationException: a translation key and the grid position at fault.
package vazkii.psi.api.spell;

import org.apache.commons.lang3.tuple.Pair;

public class SpellCompilationException extends Exception {
    public final Pair<Integer, Integer> location;
    public final Object[] args;

    public SpellCompilationException(String message, int x, int y, Object... args) {
        super(message);
        this.location = Pair.of(x, y);
        this.args = args;
    }
}
