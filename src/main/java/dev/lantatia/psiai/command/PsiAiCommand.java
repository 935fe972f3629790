/*
 * Registers the /psiai command tree, in which create and improve take the rest of the input as a
 * prompt, while status and cancel take no arguments. Every branch first resolves the executing
 * player. Create and improve then ray-cast from the player's eyes to find a Psi Spell Programmer
 * block entity and hand it, the mode and the prompt to PsiRequestService.submit. Status and cancel
 * pass the player straight to the service. Each handler returns 1 when the service reports success
 * and 0 otherwise, sending the service's message as feedback.
 */
package dev.lantatia.psiai.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import dev.lantatia.psiai.request.PsiRequestService;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import vazkii.psi.common.block.tile.TileProgrammer;

public final class PsiAiCommand {
    /**
     * Length in blocks of the eye ray used by getLookedAtBlock; the failure text in submit also
     * states 8 blocks.
     */
    private static final double TARGET_RANGE = 8.0D;

    private PsiAiCommand() {
    }

    public static void register(RegisterCommandsEvent event, PsiRequestService requests) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // greedyString takes everything after the subcommand, spaces included, so "/psiai create
        // make a fireball" yields the prompt "make a fireball".
        dispatcher.register(Commands.literal("psiai")
                .then(Commands.literal("create")
                        .then(Commands.argument("prompt", StringArgumentType.greedyString())
                                .executes(context -> submit(context, requests, PsiRequestService.Mode.CREATE))))
                .then(Commands.literal("improve")
                        .then(Commands.argument("prompt", StringArgumentType.greedyString())
                                .executes(context -> submit(context, requests, PsiRequestService.Mode.IMPROVE))))
                .then(Commands.literal("status").executes(context -> status(context, requests)))
                .then(Commands.literal("cancel").executes(context -> cancel(context, requests))));
    }

    private static int submit(
            CommandContext<CommandSourceStack> context,
            PsiRequestService requests,
            PsiRequestService.Mode mode) {
        ServerPlayer player = getPlayer(context);
        // getPlayer has already sent the failure text, so the handler only needs to return 0.
        if (player == null) {
            return 0;
        }

        BlockPos targetPos = getLookedAtBlock(player);
        if (targetPos == null) {
            context.getSource().sendFailure(Component.literal("Look directly at a Psi Spell Programmer within 8 blocks."));
            return 0;
        }
        // The block must hold a TileProgrammer block entity; the pattern binding passes that
        // entity on to the service.
        if (!(player.level().getBlockEntity(targetPos) instanceof TileProgrammer programmer)) {
            context.getSource().sendFailure(Component.literal("The targeted block is not a Psi Spell Programmer."));
            return 0;
        }

        String prompt = StringArgumentType.getString(context, "prompt");
        // The callback turns each event the service emits into a chat message sent straight to
        // this player; this method only reports whether the submission itself was accepted.
        PsiRequestService.Submission submission = requests.submit(player, programmer, mode, prompt,
                event -> player.sendSystemMessage(Component.literal(event.message())));
        if (!submission.successful()) {
            context.getSource().sendFailure(Component.literal(submission.message()));
            return 0;
        }
        return 1;
    }

    private static int status(CommandContext<CommandSourceStack> context, PsiRequestService requests) {
        ServerPlayer player = getPlayer(context);
        if (player == null) {
            return 0;
        }
        PsiRequestService.ServiceResult result = requests.status(player);
        if (result.successful()) {
            // The second argument false keeps the status text from being broadcast to operators.
            context.getSource().sendSuccess(() -> Component.literal(result.message()), false);
            return 1;
        }
        context.getSource().sendFailure(Component.literal(result.message()));
        return 0;
    }

    private static int cancel(CommandContext<CommandSourceStack> context, PsiRequestService requests) {
        ServerPlayer player = getPlayer(context);
        if (player == null) {
            return 0;
        }
        PsiRequestService.ServiceResult result = requests.cancel(player);
        // A successful cancel sends nothing from here.
        if (result.successful()) {
            return 1;
        }
        context.getSource().sendFailure(Component.literal(result.message()));
        return 0;
    }

    /**
     * getPlayerOrException throws when the source is not a player, for example the server console;
     * the failure is reported here and null tells every caller to stop.
     */
    private static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context) {
        try {
            return context.getSource().getPlayerOrException();
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal("Run this command as a player in a local world."));
            return null;
        }
    }

    /**
     * Casts from the eye position along the view vector for TARGET_RANGE blocks, using block
     * outline shapes and ignoring fluids, so aiming through water still reaches the block behind
     * it; a miss returns null.
     */
    private static BlockPos getLookedAtBlock(ServerPlayer player) {
        Vec3 start = player.getEyePosition();
        Vec3 end = start.add(player.getViewVector(1.0F).scale(TARGET_RANGE));
        BlockHitResult hit = player.level().clip(
                new ClipContext(start, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        return hit.getType() == HitResult.Type.BLOCK ? hit.getBlockPos() : null;
    }
}
