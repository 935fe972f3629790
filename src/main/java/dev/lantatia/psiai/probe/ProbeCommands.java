/*
 * Registers the /psiai_probe command, which drives PsiSpellEditService through a full edit cycle
 * against the Programmer a player is looking at. The command is registered only outside production
 * and needs permission level 2. run snapshots the loaded spell, then opens a draft with beginEdit,
 * applies a single rename, compiles, and then either commits or rolls back. Without an argument
 * the spell gets a new proof name and is committed. With rollback the name is cleared on purpose,
 * Psi's missing-name diagnostic is expected, and the command checks that discarding the draft left
 * the Programmer untouched. The spell is never cast.
 */
package dev.lantatia.psiai.probe;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import dev.lantatia.psiai.backend.PsiSpellEditService;
import dev.lantatia.psiai.backend.SpellDraft;
import dev.lantatia.psiai.backend.SpellEditOperation;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import vazkii.psi.api.spell.Spell;
import vazkii.psi.common.block.tile.TileProgrammer;

public final class ProbeCommands {
    private static final double TARGET_RANGE = 8.0D;
    /**
     * Base name for a normal probe run; proofName alternates between it and a numbered variant.
     */
    private static final String PROOF_NAME = "PsiAI proof";

    private ProbeCommands() {
    }

    public static void register(RegisterCommandsEvent event) {
        // In production the command is not registered at all.
        if (FMLEnvironment.production) {
            return;
        }

        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        dispatcher.register(Commands.literal("psiai_probe")
                .requires(source -> source.hasPermission(2))
                .executes(context -> run(context, false))
                .then(Commands.literal("rollback")
                        .executes(context -> run(context, true))));
    }

    private static int run(CommandContext<CommandSourceStack> context, boolean rollbackProof) {
        CommandSourceStack source = context.getSource();
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception exception) {
            source.sendFailure(Component.literal("Run this command as a player."));
            return 0;
        }

        BlockPos targetPos = getLookedAtBlock(player);
        if (targetPos == null) {
            source.sendFailure(Component.literal("Look at a Psi Spell Programmer within 8 blocks."));
            return 0;
        }
        if (!(player.level().getBlockEntity(targetPos) instanceof TileProgrammer programmer)) {
            source.sendFailure(Component.literal("The targeted block is not a Psi Spell Programmer."));
            return 0;
        }
        // Line of sight is not enough; the Programmer's own interaction check must also accept the
        // player.
        if (!programmer.canPlayerInteract(player)) {
            source.sendFailure(Component.literal("The targeted Programmer is too far away."));
            return 0;
        }
        // Both modes need an existing, non-empty spell grid to compare against and rename.
        if (programmer.spell == null || programmer.spell.grid.isEmpty()) {
            source.sendFailure(Component.literal("Load an existing spell in the Programmer first."));
            return 0;
        }

        // A copy taken before any edit, so that targetMatches can later detect whether the
        // Programmer's spell was touched.
        Spell original = programmer.spell.copy();
        // Rollback mode sets an empty name to provoke Psi's missing-name error during compile.
        String newName = rollbackProof ? "" : proofName(original.name);
        PsiSpellEditService service = new PsiSpellEditService();
        PsiSpellEditService.BeginEditResult begin = service.beginEdit(player, programmer);
        if (!begin.success()) {
            source.sendFailure(Component.literal("Could not start spell draft: " + begin.message()));
            return 0;
        }

        SpellDraft draft = begin.draft();
        // Tracks whether the draft has already been committed or rolled back, so that the catch
        // block closes it at most once.
        boolean draftClosed = false;
        try {
            PsiSpellEditService.EditResult edit = service.applyOperations(draft,
                    List.of(new SpellEditOperation.RenameSpell(newName)));
            if (!edit.success()) {
                service.rollback(draft);
                draftClosed = true;
                source.sendFailure(Component.literal("Draft edit rejected: " + edit.message()));
                return 0;
            }

            PsiSpellEditService.CompileResult compile = service.compile(draft, player, ItemStack.EMPTY);
            // In rollback mode the draft is discarded before the result is judged, whatever that
            // result is.
            if (rollbackProof) {
                service.rollback(draft);
                draftClosed = true;
                // Passes only when compile failed and reported a diagnostic whose key is exactly
                // psi.spellerror.noname; a success, a missing diagnostic or any other key fails
                // the proof.
                if (compile.successful() || compile.diagnostic() == null
                        || !"psi.spellerror.noname".equals(compile.diagnostic().translationKey())) {
                    source.sendFailure(Component.literal("Rollback proof failed: expected Psi's missing-name "
                            + "diagnostic, got " + formatDiagnostic(compile) + "."));
                    return 0;
                }
                if (!targetMatches(programmer, original)) {
                    source.sendFailure(Component.literal("Psi rejected the draft, but the Programmer changed "
                            + "unexpectedly."));
                    return 0;
                }
                source.sendSuccess(() -> Component.literal("Rollback proof passed: Psi rejected "
                        + formatDiagnostic(compile) + "; draft discarded and Programmer unchanged."), false);
                return 1;
            }
            if (!compile.successful()) {
                service.rollback(draft);
                draftClosed = true;
                // Even on a normal compile failure, the message says whether the rollback left the
                // Programmer matching the snapshot.
                String unchanged = targetMatches(programmer, original) ? "Programmer unchanged."
                        : "Programmer changed unexpectedly.";
                source.sendFailure(Component.literal("Psi compilation failed (" + formatDiagnostic(compile)
                        + "); " + unchanged));
                return 0;
            }

            PsiSpellEditService.CommitResult commit = service.commit(draft, player);
            // The draft counts as closed after a successful commit, or after a failed commit that
            // already closed it; a failed commit that leaves it open is rolled back below.
            draftClosed = commit.success() || !draft.isOpen();
            if (!commit.success()) {
                if (!draftClosed) {
                    service.rollback(draft);
                    draftClosed = true;
                }
                source.sendFailure(Component.literal("Spell commit rejected: " + commit.message()));
                return 0;
            }

            source.sendSuccess(() -> Component.literal("Psi compiled and committed: "
                    + displayName(original.name) + " -> " + newName + ". Spell was not cast."), false);
            return 1;
        } catch (RuntimeException exception) {
            // Rolls back only drafts still open, and swallows any error from that rollback so that
            // the exception that reached this block is the one reported.
            if (!draftClosed) {
                try {
                    service.rollback(draft);
                } catch (RuntimeException ignored) {
                    // Keep reporting the original probe failure.
                }
            }
            source.sendFailure(Component.literal("PsiAI probe failed: " + conciseError(exception)));
            return 0;
        }
    }

    /**
     * The same eye ray cast as in PsiAiCommand: block outlines, no fluids, and null on a miss.
     */
    private static BlockPos getLookedAtBlock(ServerPlayer player) {
        Vec3 start = player.getEyePosition();
        Vec3 end = start.add(player.getViewVector(1.0F).scale(TARGET_RANGE));
        BlockHitResult hit = player.level().clip(
                new ClipContext(start, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        return hit.getType() == HitResult.Type.BLOCK ? hit.getBlockPos() : null;
    }

    /**
     * "PsiAI proof" maps to "PsiAI proof 2", and any other name, including "PsiAI proof 2", maps
     * to "PsiAI proof", so repeated runs alternate and the rename always changes the name.
     */
    private static String proofName(String currentName) {
        return PROOF_NAME.equals(currentName) ? "PsiAI proof 2" : PROOF_NAME;
    }

    private static String displayName(String name) {
        return name == null || name.isBlank() ? "(unnamed spell)" : name;
    }

    /**
     * Requires the current spell to be non-null, equal to the snapshot, and to carry the same
     * uuid; a Programmer whose spell was cleared counts as changed.
     */
    private static boolean targetMatches(TileProgrammer programmer, Spell original) {
        Spell current = programmer.spell;
        return current != null && current.equals(original) && current.uuid.equals(original.uuid);
    }

    private static String formatDiagnostic(PsiSpellEditService.CompileResult result) {
        PsiSpellEditService.Diagnostic diagnostic = result.diagnostic();
        if (diagnostic == null) {
            return result.message();
        }
        // Grid coordinates are appended only when both are non-negative, for example
        // "psi.spellerror.noname at 2,3"; otherwise only the key is shown.
        if (diagnostic.x() >= 0 && diagnostic.y() >= 0) {
            return diagnostic.translationKey() + " at " + diagnostic.x() + "," + diagnostic.y();
        }
        return diagnostic.translationKey();
    }

    private static String conciseError(RuntimeException exception) {
        String message = exception.getMessage();
        // An exception with no message or a blank one is reported by its simple class name, for
        // example "IllegalStateException".
        return message == null || message.isBlank() ? exception.getClass().getSimpleName() : message;
    }
}
