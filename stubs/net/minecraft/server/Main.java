// Stand-in for the host program, Minecraft with NeoForge. It constructs the mod as the loader
// would, builds a server (singleplayer, or dedicated with --dedicated) with a floor and a Psi Spell
// Programmer two blocks in front of one player, Dev, who holds a CAD, and then, on the server's
// thread, ticks every 50 ms and runs each typed line: "/<command>" as Dev, "look <x> <y> <z>"
// turns Dev towards that point, and "stop" or the end of input logs Dev out and stops the server.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;

import dev.lantatia.psiai.McPsiAi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import vazkii.psi.common.block.tile.TileProgrammer;
import vazkii.psi.common.item.ItemCAD;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws InterruptedException {
        new McPsiAi(BusBuilder.builder().build());
        MinecraftServer server = new MinecraftServer(!List.of(args).contains("--dedicated"));
        ServerLevel level = new ServerLevel(server);
        for (int x = -4; x <= 4; x++) {
            for (int z = -4; z <= 4; z++) {
                level.setBlock(new BlockPos(x, 63, z));
            }
        }
        level.setBlockEntity(new TileProgrammer(new BlockPos(0, 64, 2)));
        ServerPlayer dev = new ServerPlayer(level, "Dev", new Vec3(0.5D, 64.0D, 0.5D), new ItemStack(new ItemCAD(20)));
        dev.lookAt(new Vec3(0.5D, 64.5D, 2.5D));
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread console = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                reader.lines().forEach(lines::add);
            } catch (IOException exception) {
                System.out.println("[console] " + exception.getMessage());
            }
            lines.add("stop");
        }, "Server console");
        console.setDaemon(true);
        console.start();
        for (String line = ""; !line.equals("stop"); line = poll(lines)) {
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
            try {
                if (line.startsWith("/")) {
                    dispatcher.execute(line.substring(1), new CommandSourceStack(dev, 4));
                } else if (line.startsWith("look ")) {
                    String[] point = line.split(" +");
                    dev.lookAt(new Vec3(Double.parseDouble(point[1]), Double.parseDouble(point[2]),
                            Double.parseDouble(point[3])));
                } else if (!line.isEmpty()) {
                    System.out.println("[console] Type /<command>, look <x> <y> <z> or stop");
                }
            } catch (RuntimeException exception) {
                System.out.println("[console] " + exception.getMessage());
            }
        }
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(dev));
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        System.exit(0);
    }

    /** Waits one tick for a typed line; an empty line means none came. */
    private static String poll(BlockingQueue<String> lines) throws InterruptedException {
        String line = lines.poll(50, TimeUnit.MILLISECONDS);
        return line == null ? "" : line.strip();
    }
}
