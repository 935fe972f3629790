/*
 * Starts PsiAI when the mod is built and wires it into NeoForge's game event bus: one shared
 * PsiRequestService handles commands, server ticks, player logouts and server shutdown. When a
 * singleplayer server has started, a LoopbackPsiAgentTransport is built from the config directory,
 * the game, NeoForge and Psi versions and the service's tool list, then handed to the service. On
 * stopping, the service is told first, then the transport is detached and closed. A dedicated
 * server gets no transport from this class.
 */
package dev.lantatia.psiai;

import com.mojang.logging.LogUtils;

import dev.lantatia.psiai.bridge.LoopbackPsiAgentTransport;
import dev.lantatia.psiai.command.PsiAiCommand;
import dev.lantatia.psiai.probe.ProbeCommands;
import dev.lantatia.psiai.request.PsiRequestService;

import java.io.IOException;

import net.minecraft.SharedConstants;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

@Mod(McPsiAi.MOD_ID)
public final class McPsiAi {
    public static final String MOD_ID = "mc_psi_ai";

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Static so requestService() can hand it out to other code; it is set once in the constructor,
     * and every listener below reads it.
     */
    private static PsiRequestService requestService;

    /**
     * Non-null only from a successful bridge start on a singleplayer server until that server
     * stops.
     */
    private LoopbackPsiAgentTransport transport;

    public McPsiAi(final IEventBus modEventBus) {
        requestService = new PsiRequestService();

        // Each listener goes on the game bus (NeoForge.EVENT_BUS), not on the mod bus passed in,
        // because these are server and player events.
        NeoForge.EVENT_BUS.addListener(ProbeCommands::register);
        NeoForge.EVENT_BUS.addListener(this::onRegisterCommands);
        NeoForge.EVENT_BUS.addListener(this::onServerStarted);
        NeoForge.EVENT_BUS.addListener(this::onServerStopping);
        NeoForge.EVENT_BUS.addListener(this::onServerTick);
        NeoForge.EVENT_BUS.addListener(this::onPlayerLogout);
    }

    public static PsiRequestService requestService() {
        return requestService;
    }

    private void onRegisterCommands(final RegisterCommandsEvent event) {
        PsiAiCommand.register(event, requestService);
    }

    private void onServerStarted(final ServerStartedEvent event) {
        final MinecraftServer server = event.getServer();
        // A dedicated server returns here, so no bridge is opened and transport stays null.
        if (!server.isSingleplayer()) {
            return;
        }

        LoopbackPsiAgentTransport candidate = null;
        try {
            candidate = new LoopbackPsiAgentTransport(
                    FMLPaths.CONFIGDIR.get(), SharedConstants.getCurrentVersion().getName(),
                    modVersion("neoforge"), modVersion("psi"), PsiRequestService.TOOLS);
            // The service gets the transport before the field does, so the field is only set once
            // both the constructor and setTransport have succeeded.
            requestService.setTransport(candidate);
            transport = candidate;
        } catch (final IOException | RuntimeException exception) {
            // candidate is null when the constructor itself threw, so there is nothing to close.
            if (candidate != null) {
                // Release the partially started bridge before reporting the failure.
                try {
                    candidate.close();
                } catch (final RuntimeException closeException) {
                    // A failure while closing is attached to the start failure, so the log below
                    // carries both.
                    exception.addSuppressed(closeException);
                }
            }
            // When the constructor threw, candidate is null and this simply keeps transport null.
            if (transport == candidate) {
                transport = null;
            }
            LOGGER.error("Could not start the PsiAI loopback bridge", exception);
            return;
        }
        LOGGER.info("PsiAI local sidecar bridge is listening at {}", transport.descriptorPath());
    }

    private void onServerStopping(final ServerStoppingEvent event) {
        final MinecraftServer server = event.getServer();
        // The service sees the stopping server while its transport is still attached.
        requestService.onServerStopping(server);
        if (transport != null) {
            // The service drops its reference before close(), then the field is cleared, so a
            // second stop event finds null and does nothing.
            requestService.setTransport(null);
            transport.close();
            transport = null;
        }
    }

    private void onServerTick(final ServerTickEvent.Post event) {
        requestService.tick(event.getServer());
    }

    private void onPlayerLogout(final PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof final ServerPlayer player) {
            requestService.onLogout(player);
        }
    }

    /**
     * Reads a loaded mod's declared version, for example modVersion("psi") gives Psi's version
     * string, or "unknown" when no mod with that id is loaded.
     */
    private static String modVersion(final String modId) {
        return ModList.get().getModContainerById(modId)
                .map(container -> container.getModInfo().getVersion().toString())
                .orElse("unknown");
    }
}
