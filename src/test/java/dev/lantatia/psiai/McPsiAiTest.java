/*
 * Drives the mod end to end in-process. McPsiAi is loaded once and registers its commands into a
 * shared dispatcher, and each test starts a fresh TestWorld by posting ServerStartedEvent; in
 * singleplayer this makes the descriptor file available. A plain Socket reads the port from that
 * file and plays the sidecar, exchanging the same one-line JSON frames. Because bridge events take
 * effect only on server ticks, the helpers post ServerTickEvent.Post and sleep in bounded loops
 * while waiting for frames or chat lines. After each test a ServerStoppingEvent ends any request
 * and closes the bridge before the client socket is closed.
 */
package dev.lantatia.psiai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;

import dev.lantatia.psiai.backend.PsiSpellEditService;
import dev.lantatia.psiai.backend.SpellDraft;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Each job through the mod as the host joins it, with a socket client playing the sidecar. */
class McPsiAiTest {
    private static final CommandDispatcher<CommandSourceStack> DISPATCHER = new CommandDispatcher<>();
    private static final Path DESCRIPTOR = FMLPaths.CONFIGDIR.get().resolve("mc_psi_ai/bridge.json");

    /**
     * JUnit creates one instance per test, so this initializer gives every test its own
     * singleplayer world.
     */
    private TestWorld world = start(true);
    private Socket sidecar;
    private BufferedReader frames;
    private Writer out;
    private String requestId;

    @BeforeAll
    static void load() {
        new McPsiAi(BusBuilder.builder().build());
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(DISPATCHER));
    }

    private static TestWorld start(boolean singleplayer) {
        final TestWorld world = new TestWorld(singleplayer);
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(world.server));
        return world;
    }

    @AfterEach
    void stop() throws Exception {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(world.server));
        if (sidecar != null) {
            sidecar.close();
        }
    }

    private void run(final String command) {
        // Permission level 4 passes any level check a command may have.
        DISPATCHER.execute(command, new CommandSourceStack(world.player, 4));
    }

    private void tick() throws InterruptedException {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(world.server));
        // The sleep gives the bridge's threads time to move frames between ticks.
        Thread.sleep(10);
    }

    /** Connects the sidecar and runs the command until the bridge has accepted it. */
    private JsonObject submit(final String command) throws Exception {
        // Read on each call because every world's bridge binds a new free port.
        final int port = JsonParser.parseString(Files.readString(DESCRIPTOR)).getAsJsonObject().get("port").getAsInt();
        sidecar = new Socket(InetAddress.getLoopbackAddress(), port);
        // A 5-second read timeout makes a missing frame fail the test instead of hanging it.
        sidecar.setSoTimeout(5000);
        frames = new BufferedReader(new InputStreamReader(sidecar.getInputStream(), StandardCharsets.UTF_8));
        out = new OutputStreamWriter(sidecar.getOutputStream(), StandardCharsets.UTF_8);
        // The acceptor may not yet have published the connection when the command runs, which
        // fails with sidecar_unavailable; the command is retried up to 100 times, clearing chat
        // each time.
        int attempts = 0;
        do {
            world.chat.clear();
            run(command);
            tick();
        } while (world.chat.stream().anyMatch(line -> line.contains("sidecar_unavailable")) && ++attempts < 100);
        // The first frame from the bridge is the start frame, which carries the request id.
        final JsonObject start = frame();
        requestId = start.get("requestId").getAsString();
        return start;
    }

    private JsonObject frame() throws Exception {
        // Ticks up to 300 times while no line is buffered; readLine can still block up to the
        // timeout, and null means the bridge closed the connection.
        for (int wait = 0; wait < 300 && !frames.ready(); wait++) {
            tick();
        }
        final String line = frames.readLine();
        return line == null ? null : JsonParser.parseString(line).getAsJsonObject();
    }

    private void send(final String type, final String fields) throws Exception {
        // The JSON is concatenated by hand; fields must begin with a comma.
        out.write("{\"type\":\"" + type + "\",\"requestId\":\"" + requestId + "\"" + fields + "}\n");
        out.flush();
    }

    private JsonObject call(final String name, final String arguments) throws Exception {
        // The call id repeats the tool name, and the next frame read is taken as the reply.
        send("tool_call", ",\"callId\":\"" + name + "\",\"name\":\"" + name + "\",\"arguments\":" + arguments);
        return frame();
    }

    private void awaitChat(final String text) throws Exception {
        for (int wait = 0; wait < 300 && world.chat.stream().noneMatch(line -> line.contains(text)); wait++) {
            tick();
        }
        assertTrue(world.chat.stream().anyMatch(line -> line.contains(text)), world.chat.toString());
    }

    /**
     * Commits TestWorld.DEBUG_SPELL directly through the edit service, bypassing the bridge; the
     * other tests expect its name to be Hello.
     */
    private void loadSpell() {
        final PsiSpellEditService service = new PsiSpellEditService();
        final SpellDraft draft = service.beginEdit(world.player, world.programmer).draft();
        service.applyOperations(draft, TestWorld.DEBUG_SPELL);
        service.compile(draft, world.player, ItemStack.EMPTY);
        assertTrue(service.commit(draft, world.player).success());
    }

    @Test
    void loadingRegistersTheCommandsAndTheProbeOutsideProductionOnly() {
        run("psiai status");
        assertEquals("You have no PsiAI request running.", world.chat.get(0));
        // At permission level 0 the probe command cannot be run.
        assertThrows(IllegalArgumentException.class,
                () -> DISPATCHER.execute("psiai_probe", new CommandSourceStack(world.player, 0)));

        final CommandDispatcher<CommandSourceStack> production = new CommandDispatcher<>();
        // The production flag is set only while registering into a separate dispatcher and then
        // restored, so the shared dispatcher keeps the probe.
        FMLEnvironment.production = true;
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(production));
        FMLEnvironment.production = false;
        assertThrows(IllegalArgumentException.class,
                () -> production.execute("psiai_probe", new CommandSourceStack(world.player, 4)));
    }

    @Test
    void theBridgeListensInSingleplayerOnlyAndClosesOnStop() throws Exception {
        final JsonObject descriptor = JsonParser.parseString(Files.readString(DESCRIPTOR)).getAsJsonObject();
        // The descriptor lists the tools in the same order as TOOLS.
        assertEquals("[\"list_pieces\",\"read_spell\",\"edit_spell\",\"compile_spell\",\"commit_spell\"]",
                descriptor.get("tools").toString());
        submit("psiai create a spell");

        // Stopping with a request open sends a cancel frame, then closes the connection (null at
        // end of stream) and deletes the descriptor.
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(world.server));
        assertEquals("cancel", frame().get("type").getAsString());
        assertNull(frame());
        assertFalse(Files.exists(DESCRIPTOR));

        // A world that is not singleplayer gets no transport, so submit refuses at once.
        world = start(false);
        run("psiai create a spell");
        assertEquals("The PsiAI sidecar bridge only runs in a singleplayer world.", world.chat.get(0));
    }

    @Test
    void createStartsOneRequestPerPlayer() throws Exception {
        final JsonObject start = submit("psiai create a spell that shows the caster");
        assertEquals("create", start.get("mode").getAsString());
        assertEquals("a spell that shows the caster", start.get("prompt").getAsString());
        // A create on an empty Programmer reports zero pieces.
        assertEquals(0, start.getAsJsonObject("targetSummary").get("pieceCount").getAsInt());
        assertEquals("PsiAI create request started: a spell that shows the caster", world.chat.get(0));

        run("psiai create another");
        // The second request is refused while the first is open.
        assertTrue(world.chat.get(1).startsWith("You already have a PsiAI request running"));
    }

    @Test
    void improveNeedsASpellInTheProgrammer() throws Exception {
        // Refused before any sidecar connects, because the Programmer is still empty.
        run("psiai improve make it better");
        assertEquals("The Programmer holds no spell to improve; use /psiai create.", world.chat.get(0));

        loadSpell();
        final JsonObject start = submit("psiai improve make it better");
        assertEquals("improve", start.get("mode").getAsString());
        assertEquals("Hello", start.getAsJsonObject("targetSummary").get("spellName").getAsString());
    }

    @Test
    void theToolsBuildCompileAndCommitASpell() throws Exception {
        submit("psiai create a spell");
        assertTrue(call("list_pieces", "{}").toString().contains("\"id\":\"psi:trick_debug\""));
        // In order: a malformed op, a removal at an empty cell, then a valid batch that yields
        // revision 1.
        assertEquals("invalid_arguments", call("edit_spell", "{\"operations\":[{\"op\":\"fly\"}]}")
                .getAsJsonObject("error").get("code").getAsString());
        assertEquals("edit_rejected", call("edit_spell", "{\"operations\":[{\"op\":\"remove\",\"x\":0,\"y\":0}]}")
                .getAsJsonObject("error").get("code").getAsString());
        assertEquals(1, call("edit_spell", "{\"operations\":[{\"op\":\"rename\",\"name\":\"Hello\"},"
                + "{\"op\":\"place\",\"piece\":\"psi:trick_debug\",\"x\":4,\"y\":4},"
                + "{\"op\":\"place\",\"piece\":\"psi:selector_caster\",\"x\":3,\"y\":4},"
                + "{\"op\":\"connect\",\"x\":4,\"y\":4,\"parameter\":\"psi.spellparam.target\",\"side\":\"left\"}]}")
                .getAsJsonObject("result").get("revision").getAsInt());
        final JsonObject read = call("read_spell", "{}").getAsJsonObject("result");
        assertTrue(read.get("spell").getAsString().contains("psi:selector_caster"));
        assertTrue(read.get("original").isJsonNull());
        // Compiles at revision 1; committing at revision 0 is then refused as stale, while a
        // commit without a revision succeeds.
        final JsonObject compiled = call("compile_spell", "{\"revision\":1}").getAsJsonObject("result");
        assertTrue(compiled.get("successful").getAsBoolean());
        assertEquals("COMPATIBLE", compiled.get("cadCompatibility").getAsString());
        assertEquals("stale_revision", call("commit_spell", "{\"revision\":0}")
                .getAsJsonObject("error").get("code").getAsString());
        assertTrue(call("commit_spell", "{}").getAsJsonObject("result").get("committed").getAsBoolean());
        assertEquals("Hello", world.programmer.spell.name);
        assertEquals("unknown_tool", call("cast_spell", "{}").getAsJsonObject("error").get("code").getAsString());
    }

    @Test
    void messagesReachThePlayerAndAFailureRollsBack() throws Exception {
        submit("psiai create a spell");
        send("message", ",\"text\":\"Thinking\"");
        awaitChat("PsiAI: Thinking");
        call("edit_spell", "{\"operations\":[{\"op\":\"rename\",\"name\":\"Draft\"}]}");
        send("failure", ",\"code\":\"model_error\",\"message\":\"no answer\"");
        awaitChat("PsiAI request failed (model_error): no answer");
        // The failure ends the request and rolls back the renamed draft, so the Programmer still
        // holds no spell.
        assertNull(world.programmer.spell);

        world.chat.clear();
        run("psiai status");
        assertEquals("You have no PsiAI request running.", world.chat.get(0));
    }

    @Test
    void finishedEndsTheRequest() throws Exception {
        submit("psiai create a spell");
        send("finished", "");
        // No commit was made, so the finished message reports the draft as discarded.
        awaitChat("PsiAI request finished without committing; the draft was discarded.");
    }

    @Test
    void statusReportsTheRequest() throws Exception {
        submit("psiai create a spell");
        call("edit_spell", "{\"operations\":[{\"op\":\"rename\",\"name\":\"Draft\"}]}");
        run("psiai status");
        // One edit call gives 1 tool call answered and draft revision 1.
        assertEquals("PsiAI create request \"a spell\": 1 tool calls answered, draft revision 1, spell not committed.",
                world.chat.get(world.chat.size() - 1));
    }

    @Test
    void cancelTellsTheSidecarAndThePlayer() throws Exception {
        submit("psiai create a spell");
        run("psiai cancel");
        assertEquals("cancel", frame().get("type").getAsString());
        assertEquals("PsiAI request cancelled.", world.chat.get(world.chat.size() - 1));
    }

    @Test
    void logoutCancelsSilently() throws Exception {
        submit("psiai create a spell");
        final int told = world.chat.size();
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(world.player));
        assertEquals("cancel", frame().get("type").getAsString());
        // Logout sends the cancel frame but adds nothing to chat.
        assertEquals(told, world.chat.size());
    }

    @Test
    void theBridgeFailsRequestsWithoutASidecar() throws Exception {
        // Without a connection, start fails synchronously; the queued failure reaches chat on a
        // later tick.
        run("psiai create a spell");
        awaitChat("PsiAI request failed (sidecar_unavailable)");

        submit("psiai create a spell");
        // Closing the client ends the bridge's reader, which fails the open request with
        // sidecar_disconnected.
        sidecar.close();
        awaitChat("PsiAI request failed (sidecar_disconnected)");
    }

    @Test
    void probeRenamesCompilesAndCommits() {
        loadSpell();
        run("psiai_probe");
        // The probe renames the loaded spell from Hello to PsiAI proof and commits it without
        // casting.
        assertEquals("Psi compiled and committed: Hello -> PsiAI proof. Spell was not cast.", world.chat.get(0));
        assertEquals("PsiAI proof", world.programmer.spell.name);
    }

    @Test
    void probeRollbackLeavesTheProgrammerUnchanged() {
        loadSpell();
        run("psiai_probe rollback");
        // The rollback probe makes Psi reject the spell and discards the draft, so the Programmer
        // still holds Hello.
        assertEquals("Rollback proof passed: Psi rejected psi.spellerror.noname; draft discarded and Programmer "
                + "unchanged.", world.chat.get(0));
        assertEquals("Hello", world.programmer.spell.name);
    }
}
