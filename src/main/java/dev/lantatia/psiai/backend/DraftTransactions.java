/*
 * Runs edits on a copy made by the given copier and returns it, leaving the original untouched if
 * an edit throws.
 */
package dev.lantatia.psiai.backend;

import java.util.function.Consumer;
import java.util.function.Function;

final class DraftTransactions {
    private DraftTransactions() {}

    static <T> T copyAndApply(final T original, final Function<T, T> copier, final Consumer<T> changes) {
        final T candidate = copier.apply(original);
        changes.accept(candidate);
        return candidate;
    }
}
