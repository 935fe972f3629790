// Stand-in for Psi's SpellGrid: 9 x 9 cells, indexed [x][y].
package vazkii.psi.api.spell;

import java.util.Arrays;
import java.util.Objects;

public final class SpellGrid {
    public static final int GRID_SIZE = 9;

    public final SpellPiece[][] gridData = new SpellPiece[GRID_SIZE][GRID_SIZE];

    public static boolean exists(int x, int y) {
        return x >= 0 && y >= 0 && x < GRID_SIZE && y < GRID_SIZE;
    }

    public boolean isEmpty() {
        return Arrays.stream(gridData).flatMap(Arrays::stream).allMatch(Objects::isNull);
    }
}
