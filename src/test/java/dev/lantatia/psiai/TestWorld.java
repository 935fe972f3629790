/*
 * Sets up a small world for tests: a server built on the calling thread, one level holding a
 * Programmer block entity at (0, 64, 2), and a player Dev at (0.5, 64, 0.5) with a CAD in the main
 * hand, turned to face the Programmer. Players made through player() put their system messages
 * into the shared chat list instead of printing them.
 */
package dev.lantatia.psiai;

import dev.lantatia.psiai.backend.SpellEditOperation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import vazkii.psi.api.spell.SpellParam;
import vazkii.psi.common.block.tile.TileProgrammer;
import vazkii.psi.common.item.ItemCAD;

/** A server on the test's thread, with a Programmer two blocks in front of a player who holds a CAD. */
public final class TestWorld {
    /** A spell that compiles: a debug trick reading the caster on its left. */
    public static final List<SpellEditOperation> DEBUG_SPELL = List.of(
            new SpellEditOperation.RenameSpell("Hello"),
            new SpellEditOperation.PlacePiece(ResourceLocation.parse("psi:trick_debug"), 4, 4),
            new SpellEditOperation.PlacePiece(ResourceLocation.parse("psi:selector_caster"), 3, 4),
            new SpellEditOperation.SetParameterSide(4, 4, "psi.spellparam.target", SpellParam.Side.LEFT));

    /**
     * Text of each system message sent to a player made by player(), Dev included, in the order it
     * arrived.
     */
    public final List<String> chat = new ArrayList<>();
    public final MinecraftServer server;
    public final ServerLevel level;
    public final TileProgrammer programmer = new TileProgrammer(new BlockPos(0, 64, 2));
    public final ServerPlayer player;

    public TestWorld(boolean singleplayer) {
        // Built on the caller's thread, which the stub server records as its own thread, so
        // isSameThread() is true on the test thread.
        server = new MinecraftServer(singleplayer);
        level = new ServerLevel(server);
        level.setBlockEntity(programmer);
        player = player("Dev");
        // The eye is 1.62 above the feet, at y 65.62, so the view towards the Programmer's centre
        // is (0, -1.12, 2) normalised, pointing slightly down.
        player.lookAt(new Vec3(0.5D, 64.5D, 2.5D));
    }

    public ServerPlayer player(String name) {
        return new ServerPlayer(level, name, new Vec3(0.5D, 64.0D, 0.5D), new ItemStack(new ItemCAD(20))) {
            @Override
            public void sendSystemMessage(Component message) {
                chat.add(message.getString());
            }
        };
    }
}
