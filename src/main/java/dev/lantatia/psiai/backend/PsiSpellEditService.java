/*
 * Reads, edits, compiles and writes back the spell held by a Psi Programmer block entity, all on
 * the server main thread. beginEdit checks access, records an NBT snapshot of the Programmer's
 * spell and opens a SpellDraft holding a working copy. applyOperations swaps in an edited copy
 * only when every operation in the batch succeeds and bumps the revision. compile records a
 * success only for the draft's owner at the current revision. commit writes the draft back only
 * when SpellCommitGuard accepts it, and rolls the draft back when the Programmer's spell has
 * changed since the snapshot. Each step returns a result record with a message rather than
 * throwing for expected failures.
 */
package dev.lantatia.psiai.backend;

import com.mojang.datafixers.util.Either;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import vazkii.psi.api.PsiAPI;
import vazkii.psi.api.cad.ICAD;
import vazkii.psi.api.spell.CompiledSpell;
import vazkii.psi.api.spell.EnumPieceType;
import vazkii.psi.api.spell.Spell;
import vazkii.psi.api.spell.SpellCompilationException;
import vazkii.psi.api.spell.SpellGrid;
import vazkii.psi.api.spell.SpellMetadata;
import vazkii.psi.api.spell.SpellParam;
import vazkii.psi.api.spell.SpellPiece;
import vazkii.psi.api.spell.SpellPieceGroup;
import vazkii.psi.api.spell.SpellPieceType;
import vazkii.psi.common.block.tile.TileProgrammer;
import vazkii.psi.common.spell.SpellCompiler;

/** Transactional direct backend access to Psi spell editing on the server thread. */
public final class PsiSpellEditService {
    public BeginEditResult beginEdit(final Player player, final TileProgrammer target) {
        // The player-lock check is on here, so a Programmer locked by another player's name cannot
        // be opened for editing.
        final String accessProblem = accessProblem(player, target, true);
        if (accessProblem != null) {
            return new BeginEditResult(false, null, accessProblem);
        }
        // The snapshot is what commit later compares against; null means the Programmer had no
        // spell, and commit then expects it to still have none.
        final CompoundTag snapshot = target.spell == null ? null : snapshot(target.spell);
        // An empty Programmer gets a fresh Spell, so the draft always has a working spell to edit.
        final Spell copy = target.spell == null ? new Spell() : target.spell.copy();
        if (copy == null) {
            return new BeginEditResult(false, null, "Psi could not copy the target spell");
        }
        return new BeginEditResult(true, new SpellDraft(target, player.getUUID(), snapshot, copy),
                "Spell draft created");
    }

    /** Returns a copy of the current TileProgrammer spell without mutating or committing it. */
    public SpellReadResult copyTargetSpell(final Player player, final TileProgrammer target) {
        final String accessProblem = accessProblem(player, target, true);
        if (accessProblem != null) {
            return new SpellReadResult(false, null, accessProblem);
        }
        return new SpellReadResult(true, target.spell == null ? null : target.spell.copy(),
                "Programmer spell copied");
    }

    /** Reads Psi's spell-piece registry and per-player research state on the server thread. */
    public PieceCatalogueResult listPieces(final Player player, final TileProgrammer target) {
        final String accessProblem = accessProblem(player, target, true);
        if (accessProblem != null) {
            return new PieceCatalogueResult(false, List.of(), accessProblem);
        }

        final RegistryAccess registries = target.getLevel().registryAccess();
        // Sorting the registry ids by ResourceLocation gives a stable order across calls.
        final List<ResourceLocation> ids = new ArrayList<>(PsiAPI.SPELL_PIECE_REGISTRY.keySet());
        ids.sort(ResourceLocation::compareTo);
        final List<PieceDescriptor> pieces = new ArrayList<>(ids.size());
        for (final ResourceLocation id : ids) {
            final SpellPieceType type = PsiAPI.SPELL_PIECE_REGISTRY.get(id);
            // Each piece is built against a throwaway Spell only to read its parameters and
            // metadata; nothing is placed in any grid.
            final SpellPiece prototype = type.create(new Spell());
            final List<ParameterDescriptor> parameters = prototype.params.values().stream()
                    .map(parameter -> new ParameterDescriptor(parameter.name, parameter.canDisable,
                            parameter.getArrowType()))
                    .toList();
            final Optional<Holder.Reference<SpellPieceGroup>> group = PsiAPI.getPieceGroup(registries, id);
            // Pieces with no evaluation type are reported as java.lang.Void, so evaluationType is
            // never null.
            final Class<?> evaluationType = Objects.requireNonNullElse(prototype.getEvaluationType(), Void.class);
            pieces.add(new PieceDescriptor(
                    id, prototype.getUnlocalizedName(), prototype.getUnlocalizedDesc(), prototype.getPieceType(),
                    evaluationType.getName(), PsiAPI.isPieceEnabled(registries, id),
                    PsiAPI.isPieceLocked(player, registries, id),
                    group.map(holder -> holder.key().location()).orElse(null), parameters));
        }
        return new PieceCatalogueResult(true, List.copyOf(pieces), "Psi piece catalogue loaded");
    }

    public EditResult applyOperations(final SpellDraft draft, final List<SpellEditOperation> operations) {
        Objects.requireNonNull(draft, "draft");
        Objects.requireNonNull(operations, "operations");
        // This check comes before isOpen(), because isOpen() would throw off the server thread;
        // here the caller gets a failed result with revision -1 instead.
        if (!draft.isOnServerThread()) {
            return new EditResult(false, -1L, "Spell draft access must run on the server main thread");
        }
        if (!draft.isOpen()) {
            return new EditResult(false, draft.revision, "Spell draft is no longer open");
        }
        final Spell candidate;
        try {
            // Operations run in list order on one working copy, so a later operation sees earlier
            // ones. For example, placing a piece at (2,3) and then setting a parameter side at
            // (2,3) works in one batch, and if the second fails the first is discarded as well.
            candidate = DraftTransactions.copyAndApply(draft.spell, Spell::copy, workingCopy -> {
                for (final SpellEditOperation operation : operations) {
                    // A null entry in the list throws here and is reported like any other failed
                    // operation.
                    apply(workingCopy, Objects.requireNonNull(operation, "operation"));
                }
            });
        } catch (final RuntimeException exception) {
            // The exception message becomes the result message, with a generic fallback when it
            // has none, and the draft keeps its spell and revision.
            final String message = exception.getMessage() == null ? "Spell operation failed" : exception.getMessage();
            return new EditResult(false, draft.revision, message);
        }
        // An empty list succeeds without bumping the revision, so an earlier successful compile
        // still counts.
        if (!operations.isEmpty()) {
            draft.spell = candidate;
            draft.revision++;
            // Never keep a trusted compilation result tied to an older draft revision.
            draft.lastCompileSuccessful = false;
            draft.compiledRevision = -1L;
        }
        return new EditResult(true, draft.revision, "Operations applied");
    }

    public CompileResult compile(final SpellDraft draft, final Player player, final ItemStack cad) {
        Objects.requireNonNull(draft, "draft");
        // draft.revision() throws IllegalStateException off the server thread, before the full
        // overload runs its own checks.
        return compile(draft, player, cad, draft.revision());
    }

    public CompileResult compile(final SpellDraft draft, final Player player, final ItemStack cad,
                                 final long expectedRevision) {
        Objects.requireNonNull(draft, "draft");
        if (!draft.isOpen()) {
            return new CompileResult(false, null, null, CadCompatibility.NOT_EVALUATED,
                    "Spell draft is no longer open");
        }
        // The player-lock check is off for compiling; ownership of the draft is checked right
        // after instead.
        final String accessProblem = accessProblem(player, draft.target, false);
        if (accessProblem != null || !draft.ownerId.equals(player.getUUID())) {
            return new CompileResult(false, null, null, CadCompatibility.NOT_EVALUATED,
                    accessProblem == null ? "Spell draft belongs to another player" : accessProblem);
        }
        // Guards against compiling a different revision than the caller inspected, for example a
        // caller expecting 3 after another batch moved the draft to 4.
        if (expectedRevision != draft.revision) {
            return new CompileResult(false, null, null, CadCompatibility.NOT_EVALUATED,
                    "Spell draft revision changed; expected " + expectedRevision
                            + " but found " + draft.revision);
        }
        final Level level = draft.target.getLevel();
        if (level == null) {
            return new CompileResult(false, null, null, CadCompatibility.NOT_EVALUATED,
                    "Programmer is not attached to a level");
        }
        final Either<CompiledSpell, SpellCompilationException> result =
                new SpellCompiler().compile(draft.spell, level.registryAccess(), player);
        if (result.right().isPresent()) {
            final SpellCompilationException exception = result.right().orElseThrow();
            // A failed compile clears any earlier success, so commit will refuse until a later
            // compile succeeds.
            draft.recordCompile(player, false);
            return new CompileResult(false, Diagnostic.from(exception), null, CadCompatibility.NOT_EVALUATED,
                    "Psi compilation failed");
        }
        final SpellMetadata metadata = result.left().orElseThrow().metadata;
        draft.recordCompile(player, true);
        // A CAD is judged only when the stack is a non-empty ICAD item; a null, empty or other
        // item gives NO_CAD, not INCOMPATIBLE.
        final CadCompatibility compatibility = cad == null || cad.isEmpty() || !(cad.getItem() instanceof ICAD)
                ? CadCompatibility.NO_CAD
                : metadata.evaluateAgainst(cad)
                ? CadCompatibility.COMPATIBLE : CadCompatibility.INCOMPATIBLE;
        return new CompileResult(true, null, metadata, compatibility, "Psi compilation succeeded");
    }

    public CommitResult commit(final SpellDraft draft, final Player player) {
        Objects.requireNonNull(draft, "draft");
        return commit(draft, player, draft.revision());
    }

    public CommitResult commit(final SpellDraft draft, final Player player, final long expectedRevision) {
        Objects.requireNonNull(draft, "draft");
        if (!draft.isOpen()) {
            return new CommitResult(false, CommitRejection.DRAFT_CLOSED, "Spell draft is no longer open");
        }
        // Unlike compile, commit checks the player lock.
        final String accessProblem = accessProblem(player, draft.target, true);
        final boolean authorized = accessProblem == null && draft.ownerId.equals(player.getUUID());
        // The live spell is snapshotted again so SpellCommitGuard can compare it with the snapshot
        // taken at beginEdit.
        final CompoundTag current = draft.target.spell == null ? null : snapshot(draft.target.spell);
        // Counts only a success recorded at the current revision. For example, compile at revision
        // 3 sets compiledRevision 3, and a later non-empty batch moves revision to 4 and resets
        // compiledRevision to -1, so commit is refused as NOT_COMPILED.
        final boolean compiled = draft.lastCompileSuccessful && draft.compiledRevision == draft.revision;
        final SpellCommitGuard.Rejection rejection =
                SpellCommitGuard.check(draft.targetSnapshot, current, authorized, compiled,
                        expectedRevision, draft.revision);
        if (rejection != SpellCommitGuard.Rejection.NONE) {
            if (rejection == SpellCommitGuard.Rejection.STALE_TARGET) {
                // Only a changed Programmer spell closes the draft; other rejections leave it open
                // so the caller can retry.
                draft.rollback();
            }
            return new CommitResult(false, switch (rejection) {
                case UNAUTHORIZED -> CommitRejection.UNAUTHORIZED;
                case STALE_REVISION -> CommitRejection.STALE_REVISION;
                case NOT_COMPILED -> CommitRejection.NOT_COMPILED;
                case STALE_TARGET -> CommitRejection.STALE_TARGET;
                case NONE -> throw new AssertionError();
            }, accessProblem == null ? rejectionMessage(rejection) : accessProblem);
        }

        final Spell candidate = draft.spell;
        draft.target.setSpellFromEditor(player, candidate);
        // Acceptance is judged by identity: the Programmer must now hold the exact draft Spell
        // object. If it does not, the draft stays open and is not marked committed.
        if (draft.target.spell != candidate) {
            return new CommitResult(false, CommitRejection.TARGET_REJECTED, "Psi Programmer rejected the spell update");
        }
        draft.commit();
        return new CommitResult(true, CommitRejection.NONE, "Spell committed");
    }

    /**
     * Cancels an edit if, and only if, it is still open. Must be called on the draft's server thread.
     */
    public void rollback(final SpellDraft draft) {
        Objects.requireNonNull(draft, "draft");
        draft.requireServerThread();
        // A draft that is already committed or rolled back is left as it is, so calling this twice
        // is harmless.
        if (draft.isOpen()) {
            draft.rollback();
        }
    }

    private static void apply(final Spell spell, final SpellEditOperation operation) {
        if (operation instanceof final SpellEditOperation.RenameSpell rename) {
            // Names longer than 20 characters throw, which fails the whole batch in
            // applyOperations.
            if (rename.name().length() > 20) {
                throw new IllegalArgumentException("Spell names may contain at most 20 characters");
            }
            spell.name = rename.name();
        } else if (operation instanceof final SpellEditOperation.PlacePiece place) {
            requireCell(place.x(), place.y());
            // Occupancy is checked before the registry lookup, so a full cell reports as occupied
            // even for an unknown piece id.
            if (spell.grid.gridData[place.x()][place.y()] != null) {
                throw new IllegalArgumentException("Grid cell is already occupied");
            }
            final SpellPieceType type = PsiAPI.SPELL_PIECE_REGISTRY.get(place.pieceId());
            if (type == null) {
                throw new IllegalArgumentException("Unknown Psi spell piece: " + place.pieceId());
            }
            // The piece is created against the working copy, and its grid position and isInGrid
            // flag are set before it is stored in the cell.
            final SpellPiece piece = type.create(spell);
            piece.x = place.x();
            piece.y = place.y();
            piece.isInGrid = true;
            spell.grid.gridData[piece.x][piece.y] = piece;
        } else if (operation instanceof final SpellEditOperation.RemovePiece remove) {
            requireCell(remove.x(), remove.y());
            final SpellPiece piece = spell.grid.gridData[remove.x()][remove.y()];
            if (piece == null) {
                throw new IllegalArgumentException("Grid cell is empty");
            }
            // The removed piece is marked as out of the grid as well as cleared from its cell.
            piece.isInGrid = false;
            spell.grid.gridData[remove.x()][remove.y()] = null;
        } else if (operation instanceof final SpellEditOperation.SetParameterSide connection) {
            requireCell(connection.x(), connection.y());
            final SpellPiece piece = spell.grid.gridData[connection.x()][connection.y()];
            if (piece == null) {
                throw new IllegalArgumentException("Grid cell is empty");
            }
            // The parameter is looked up by its name among the piece's params; an unknown name
            // throws rather than adding a side.
            final SpellParam<?> parameter = piece.params.get(connection.parameterName());
            if (parameter == null) {
                throw new IllegalArgumentException("Unknown parameter on piece: " + connection.parameterName());
            }
            piece.paramSides.put(parameter, connection.side());
        } else {
            throw new IllegalArgumentException("Unsupported spell operation: "
                    + operation.getClass().getName());
        }
    }

    private static void requireCell(final int x, final int y) {
        // Coordinates are checked with Psi's own SpellGrid.exists before any array access.
        if (!SpellGrid.exists(x, y)) {
            throw new IllegalArgumentException("Grid coordinates must be between 0 and 8");
        }
    }

    private static CompoundTag snapshot(final Spell spell) {
        final CompoundTag tag = new CompoundTag();
        spell.writeToNBT(tag);
        return tag;
    }

    /**
     * Returns null when access is allowed, otherwise a reason. Checks run in order: null inputs,
     * server main thread, the block entity still being at its position, then the player being in
     * the same level, alive and able to interact.
     */
    private static String accessProblem(final Player player, final TileProgrammer target,
                                        final boolean checkPlayerLock) {
        if (player == null || target == null) {
            return "Player and Programmer are required";
        }
        final Level level = target.getLevel();
        if (!(level instanceof final ServerLevel serverLevel)
                || !serverLevel.getServer().isSameThread()) {
            return "Spell editing must run on the server main thread";
        }
        if (target.isRemoved() || level.getBlockEntity(target.getBlockPos()) != target) {
            return "Programmer is no longer present in the level";
        }
        if (player.level() != level || !player.isAlive()
                || !target.canPlayerInteract(player)) {
            return "Player cannot interact with this Programmer";
        }
        if (checkPlayerLock) {
            final String lock = target.playerLock;
            // A null or empty lock means unlocked; otherwise the lock must equal the player's name
            // string.
            if (lock != null && !lock.isEmpty() && !lock.equals(player.getName().getString())) {
                return "Programmer is locked by another player";
            }
        }
        return null;
    }

    private static String rejectionMessage(final SpellCommitGuard.Rejection rejection) {
        return switch (rejection) {
            case UNAUTHORIZED -> "Player is not authorized to edit this Programmer";
            case STALE_REVISION -> "Spell draft revision changed";
            case NOT_COMPILED -> "The current draft has not compiled successfully";
            case STALE_TARGET -> "Programmer spell changed after the draft was created";
            case NONE -> "Spell committed";
        };
    }

    /**
     * draft is null whenever success is false.
     */
    public record BeginEditResult(boolean success, SpellDraft draft, String message) {}

    /** A copy of the current Programmer spell. */
    public record SpellReadResult(boolean success, Spell spell, String message) {}

    /** Server-resolved catalogue of every Psi spell piece known to the current server. */
    public record PieceCatalogueResult(boolean success, List<PieceDescriptor> pieces, String message) {}

    /** A spell piece plus Psi's current availability and research gates for one player. */
    public record PieceDescriptor(ResourceLocation id, String nameKey, String descriptionKey,
                                  EnumPieceType pieceType, String evaluationType, boolean enabled,
                                  boolean locked, ResourceLocation groupId,
                                  List<ParameterDescriptor> parameters) {
        /**
         * List.copyOf makes the parameter list unmodifiable; a null list or element throws.
         */
        public PieceDescriptor {
            parameters = List.copyOf(parameters);
        }

        public boolean available() {
            return enabled && !locked;
        }
    }

    /** Static Psi metadata for one place where another piece can attach. */
    public record ParameterDescriptor(String name, boolean canDisable, SpellParam.ArrowType arrowType) {}

    public record EditResult(boolean success, long revision, String message) {}

    public record CompileResult(boolean successful, Diagnostic diagnostic, SpellMetadata metadata,
                                CadCompatibility cadCompatibility, String message) {}

    public record CommitResult(boolean success, CommitRejection rejection, String message) {}

    /**
     * x and y are the grid cell from the exception's location; translationKey is the exception
     * message.
     */
    public record Diagnostic(String translationKey, int x, int y, List<String> arguments) {
        private static Diagnostic from(final SpellCompilationException exception) {
            final List<String> args = new ArrayList<>(exception.args.length);
            for (final Object argument : exception.args) {
                // Component arguments become their text, and anything else goes through
                // String.valueOf, so a null argument becomes "null".
                args.add(argument instanceof final Component component
                        ? component.getString() : String.valueOf(argument));
            }
            return new Diagnostic(exception.getMessage(), exception.location.getLeft(),
                    exception.location.getRight(), List.copyOf(args));
        }
    }

    /**
     * NOT_EVALUATED is used whenever compilation did not succeed or never ran.
     */
    public enum CadCompatibility { COMPATIBLE, INCOMPATIBLE, NO_CAD, NOT_EVALUATED }

    /**
     * Mirrors SpellCommitGuard.Rejection and adds DRAFT_CLOSED and TARGET_REJECTED, which are
     * decided in commit itself.
     */
    public enum CommitRejection {
        NONE, DRAFT_CLOSED, UNAUTHORIZED, STALE_REVISION, NOT_COMPILED, STALE_TARGET,
        TARGET_REJECTED
    }
}
