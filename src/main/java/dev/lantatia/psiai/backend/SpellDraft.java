/*
 * Holds one player's edit session on one Programmer: the target, the owner's UUID, the starting
 * snapshot, the working spell, a revision counter and the last compile result. Its state goes from
 * OPEN to COMMITTED or ROLLED_BACK. Both end states set spell to null, so ensureOpen then fails.
 * PsiSpellEditService changes the package-private fields directly; the public readers check the
 * server thread first.
 */
package dev.lantatia.psiai.backend;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

import vazkii.psi.api.spell.Spell;
import vazkii.psi.common.block.tile.TileProgrammer;

/** Server-thread draft. No method may be called from the agent transport thread. */
public final class SpellDraft {
    final TileProgrammer target;
    final UUID ownerId;
    final CompoundTag targetSnapshot;
    Spell spell;

    enum State { OPEN, COMMITTED, ROLLED_BACK }

    State state = State.OPEN;
    long revision;
    /**
     * -1 means no successful compile counts; otherwise it is the revision that compiled.
     */
    long compiledRevision = -1;
    boolean lastCompileSuccessful;

    SpellDraft(final TileProgrammer target, final UUID ownerId,
               final CompoundTag targetSnapshot, final Spell spell) {
        this.target = target;
        this.ownerId = ownerId;
        // The snapshot is copied, so later changes to the caller's tag do not alter what commit
        // compares against.
        this.targetSnapshot = targetSnapshot == null ? null : targetSnapshot.copy();
        this.spell = spell;
    }

    public Spell copySpell() {
        requireServerThread();
        ensureOpen();
        return spell.copy();
    }

    /** Loads a fresh copy of the target-spell snapshot retained by this draft. */
    public Spell copyOriginalSpell() {
        requireServerThread();
        ensureOpen();
        // Returns null when the Programmer had no spell when editing began; otherwise each call
        // parses a new Spell from a copy of the snapshot.
        return targetSnapshot == null ? null : Spell.createFromNBT(targetSnapshot.copy());
    }

    public long revision() {
        requireServerThread();
        return revision;
    }

    public boolean isOpen() {
        requireServerThread();
        return state == State.OPEN;
    }

    boolean isOnServerThread() {
        // A target with no level, or one outside a ServerLevel, counts as off-thread.
        return target != null && target.getLevel() instanceof final ServerLevel serverLevel
                && serverLevel.getServer().isSameThread();
    }

    void requireServerThread() {
        if (!isOnServerThread()) {
            throw new IllegalStateException("Spell draft access must run on the server main thread");
        }
    }

    void ensureOpen() {
        if (state != State.OPEN || spell == null) {
            throw new IllegalStateException("Spell draft is no longer open");
        }
    }

    void recordCompile(final Player player, final boolean successful) {
        // A success by anyone but the owner is stored as a failure and does not count for commit.
        lastCompileSuccessful = successful && ownerId.equals(player.getUUID());
        compiledRevision = lastCompileSuccessful ? revision : -1L;
    }

    void commit() {
        state = State.COMMITTED;
        spell = null;
    }

    void rollback() {
        state = State.ROLLED_BACK;
        spell = null;
        // Unlike commit, rollback also clears the compile record.
        lastCompileSuccessful = false;
        compiledRevision = -1L;
    }
}
