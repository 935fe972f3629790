/*
 * Decides whether a draft may be committed, from plain inputs with no game state. Checks run in a
 * fixed order and the first failure wins: authorization, then revision match, then successful
 * compilation, then whether the live spell still equals the snapshot. For example, an unauthorized
 * caller whose target also changed gets UNAUTHORIZED, not STALE_TARGET.
 */
package dev.lantatia.psiai.backend;

import java.util.Objects;

/** Pure commit predicate used by the Psi backend. */
final class SpellCommitGuard {
    enum Rejection {
        NONE, UNAUTHORIZED, STALE_REVISION, NOT_COMPILED, STALE_TARGET
    }

    private SpellCommitGuard() {}

    static Rejection check(final Object snapshot, final Object current,
                           final boolean authorized, final boolean compiled) {
        // Passing equal revisions means the revision check always passes in this overload.
        return check(snapshot, current, authorized, compiled, 0L, 0L);
    }

    static Rejection check(final Object snapshot, final Object current,
                           final boolean authorized, final boolean compiled,
                           final long expectedRevision, final long currentRevision) {
        if (!authorized) {
            return Rejection.UNAUTHORIZED;
        }
        if (expectedRevision != currentRevision) {
            return Rejection.STALE_REVISION;
        }
        if (!compiled) {
            return Rejection.NOT_COMPILED;
        }
        // Objects.equals lets two nulls match, so a Programmer that was empty and is still empty
        // is not stale.
        if (!Objects.equals(snapshot, current)) {
            return Rejection.STALE_TARGET;
        }
        return Rejection.NONE;
    }
}
