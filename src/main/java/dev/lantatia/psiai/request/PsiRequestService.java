/*
 * Runs at most one agent request per player against a draft of a Programmer's spell. submit checks
 * the bridge, any running request, the target spell and the mode, opens a draft through
 * PsiSpellEditService, and sends a start frame with the tool list. bridgeListener only enqueues
 * Runnables into pending; tick drains them on the server thread. Each queued task looks its
 * request up again by request id, so events for a request that has already ended do nothing. Tool
 * calls are dispatched by name to handlers that turn JSON arguments into edit-service calls and
 * their results into JSON. Finished, failure, cancel, logout and server stop all reach end, which
 * drops the request and passes its draft to rollback.
 */
package dev.lantatia.psiai.request;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.lantatia.psiai.backend.PsiSpellEditService;
import dev.lantatia.psiai.backend.SpellDraft;
import dev.lantatia.psiai.backend.SpellEditOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import vazkii.psi.api.spell.Spell;
import vazkii.psi.api.spell.SpellParam;
import vazkii.psi.api.spell.SpellPiece;
import vazkii.psi.common.block.tile.TileProgrammer;

/**
 * One agent request per player, each editing a draft of the Programmer the player looked at. The
 * transport calls its listener on the bridge's thread; those calls are only queued here, and tick
 * runs them on the server thread, the only thread that may touch a SpellDraft.
 */
public final class PsiRequestService {
    /**
     * Announced in the descriptor and in every start frame; the test checks this exact order.
     */
    public static final List<String> TOOLS =
            List.of("list_pieces", "read_spell", "edit_spell", "compile_spell", "commit_spell");

    /**
     * modeName lowercases these to "create" and "improve" for frames and chat.
     */
    public enum Mode { CREATE, IMPROVE }

    public record Submission(boolean successful, String message) {}

    public record ServiceResult(boolean successful, String message) {}

    /** What the player is told about their request. */
    public record RequestEvent(String message) {}

    private final PsiSpellEditService edits = new PsiSpellEditService();
    /** Keyed by player UUID; touched on the server thread only. */
    private final Map<UUID, Request> requests = new HashMap<>();
    /**
     * Concurrent because it is filled on the bridge's threads, or synchronously during submit, and
     * drained on the server thread.
     */
    private final Queue<Runnable> pending = new ConcurrentLinkedQueue<>();
    private final PsiAgentTransport.Listener bridgeListener = new PsiAgentTransport.Listener() {
        @Override
        public void onToolCall(final PsiAgentTransport.ToolCall call) {
            // Each callback captures only ids, and find runs when the task runs, so a request that
            // ended in between is skipped and gets no reply.
            pending.add(() -> find(call.requestId()).ifPresent(request -> answer(request, call)));
        }

        @Override
        public void onMessage(final UUID requestId, final String chunk) {
            pending.add(() -> find(requestId).ifPresent(request -> request.tell("PsiAI: " + chunk)));
        }

        @Override
        public void onFinished(final UUID requestId) {
            // committed is read when the task runs, after any commit_spell call that came earlier
            // in the queue.
            pending.add(() -> find(requestId).ifPresent(request -> end(request, request.committed
                    ? "PsiAI request finished; the spell was committed."
                    : "PsiAI request finished without committing; the draft was discarded.")));
        }

        @Override
        public void onFailure(final UUID requestId, final String code, final String message) {
            pending.add(() -> find(requestId).ifPresent(request ->
                    end(request, "PsiAI request failed (" + code + "): " + message)));
        }
    };
    private PsiAgentTransport transport;

    /** A null transport detaches the bridge, as on a dedicated server. */
    public void setTransport(final PsiAgentTransport transport) {
        this.transport = transport;
    }

    public Submission submit(final ServerPlayer player, final TileProgrammer programmer, final Mode mode,
                             final String prompt, final Consumer<RequestEvent> listener) {
        // The checks run in this order: bridge present, no running request, target spell readable,
        // then the mode rule.
        if (transport == null) {
            return new Submission(false, "The PsiAI sidecar bridge only runs in a singleplayer world.");
        }
        if (requests.containsKey(player.getUUID())) {
            return new Submission(false, "You already have a PsiAI request running; see /psiai status or /psiai cancel.");
        }
        final PsiSpellEditService.SpellReadResult target = edits.copyTargetSpell(player, programmer);
        if (!target.success()) {
            return new Submission(false, target.message());
        }
        // CREATE accepts a null spell, which stands for an empty Programmer.
        if (mode == Mode.IMPROVE && target.spell() == null) {
            return new Submission(false, "The Programmer holds no spell to improve; use /psiai create.");
        }
        // The draft is opened only after every check passes, so a refused submission leaves no
        // draft open.
        final PsiSpellEditService.BeginEditResult begin = edits.beginEdit(player, programmer);
        if (!begin.success()) {
            return new Submission(false, begin.message());
        }
        // The request id is a fresh random UUID, distinct from the player UUID that keys the map;
        // find maps it back.
        final Request request = new Request(UUID.randomUUID(), player, programmer, mode, prompt, begin.draft(), listener);
        // Stored before start, because start may fail at once; the queued failure then finds the
        // request on the next tick and ends it.
        requests.put(player.getUUID(), request);
        // Sent before start so the started message always precedes any failure message.
        request.tell("PsiAI " + request.modeName() + " request started: " + prompt);
        transport.start(new PsiAgentTransport.RequestStart(request.id, request.modeName(), prompt,
                targetSummary(programmer, target.spell()), TOOLS), bridgeListener);
        return new Submission(true, "PsiAI request started.");
    }

    public ServiceResult status(final ServerPlayer player) {
        final Request request = requests.get(player.getUUID());
        if (request == null) {
            return new ServiceResult(false, "You have no PsiAI request running.");
        }
        // For example: PsiAI create request "a spell": 1 tool calls answered, draft revision 1,
        // spell not committed.
        return new ServiceResult(true, "PsiAI " + request.modeName() + " request \"" + request.prompt + "\": "
                + request.toolCalls + " tool calls answered, draft revision " + request.draft.revision()
                + ", spell " + (request.committed ? "committed." : "not committed."));
    }

    public ServiceResult cancel(final ServerPlayer player) {
        final Request request = requests.get(player.getUUID());
        if (request == null) {
            return new ServiceResult(false, "You have no PsiAI request running.");
        }
        stop(request, "PsiAI request cancelled.");
        return new ServiceResult(true, "PsiAI request cancelled.");
    }

    /** Runs the queued transport calls on the server thread. */
    public void tick(final MinecraftServer server) {
        Runnable task;
        // Drains until the queue is empty, including tasks other threads add during the drain.
        while ((task = pending.poll()) != null) {
            task.run();
        }
    }

    public void onLogout(final ServerPlayer player) {
        final Request request = requests.get(player.getUUID());
        if (request != null) {
            // A null message, so nothing is sent to a player who has left.
            stop(request, null);
        }
    }

    public void onServerStopping(final MinecraftServer server) {
        // Copied first because stop removes entries from the map, which would break a live
        // iteration; the queue is then cleared so stale events do not run later.
        List.copyOf(requests.values()).forEach(request -> stop(request, null));
        pending.clear();
    }

    private Optional<Request> find(final UUID requestId) {
        // A linear scan by request id, since the map is keyed by player and holds at most one
        // request per player.
        return requests.values().stream().filter(request -> request.id.equals(requestId)).findFirst();
    }

    /** Tells the sidecar, then ends the request. */
    private void stop(final Request request, final String message) {
        // With the bridge detached, no cancel frame goes out, but the draft is still ended.
        if (transport != null) {
            transport.cancel(request.id);
        }
        end(request, message);
    }

    /** Rolls back a draft that was not committed; a null message tells the player nothing. */
    private void end(final Request request, final String message) {
        // Removed first so that any events still queued for this request find nothing.
        requests.remove(request.player.getUUID());
        edits.rollback(request.draft);
        if (message != null) {
            request.tell(message);
        }
    }

    /** Arguments that can't be read are answered with invalid_arguments. */
    private void answer(final Request request, final PsiAgentTransport.ToolCall call) {
        // Any RuntimeException from a handler, not only from parsing, becomes invalid_arguments;
        // for example {"op":"fly"} makes operation throw.
        PsiAgentTransport.ToolResult result;
        try {
            result = switch (call.name()) {
                case "list_pieces" -> listPieces(request);
                case "read_spell" -> readSpell(request);
                case "edit_spell" -> editSpell(request, call.arguments());
                case "compile_spell" -> compileSpell(request, call.arguments());
                case "commit_spell" -> commitSpell(request, call.arguments());
                default -> PsiAgentTransport.ToolResult.failure("unknown_tool", "Unknown tool: " + call.name());
            };
        } catch (final RuntimeException exception) {
            result = PsiAgentTransport.ToolResult.failure("invalid_arguments",
                    "Could not read the arguments: " + exception.getMessage());
        }
        // Counts every answered call, including failures and unknown tools.
        request.toolCalls++;
        if (transport != null) {
            transport.reply(call, result);
        }
    }

    private PsiAgentTransport.ToolResult listPieces(final Request request) {
        final PsiSpellEditService.PieceCatalogueResult catalogue = edits.listPieces(request.player, request.programmer);
        if (!catalogue.success()) {
            // Any catalogue failure is reported as access_denied, with the catalogue's own
            // message.
            return PsiAgentTransport.ToolResult.failure("access_denied", catalogue.message());
        }
        final JsonArray pieces = new JsonArray();
        for (final PsiSpellEditService.PieceDescriptor piece : catalogue.pieces()) {
            final JsonObject json = new JsonObject();
            json.addProperty("id", piece.id().toString());
            json.addProperty("name", piece.nameKey());
            json.addProperty("description", piece.descriptionKey());
            json.addProperty("type", piece.pieceType().name());
            json.addProperty("evaluationType", piece.evaluationType());
            json.addProperty("enabled", piece.enabled());
            json.addProperty("locked", piece.locked());
            json.addProperty("available", piece.available());
            // addProperty with a null String writes a JSON null.
            json.addProperty("group", piece.groupId() == null ? null : piece.groupId().toString());
            final JsonArray parameters = new JsonArray();
            for (final PsiSpellEditService.ParameterDescriptor parameter : piece.parameters()) {
                final JsonObject parameterJson = new JsonObject();
                parameterJson.addProperty("name", parameter.name());
                parameterJson.addProperty("canDisable", parameter.canDisable());
                parameterJson.addProperty("arrowType", parameter.arrowType().name());
                parameters.add(parameterJson);
            }
            json.add("parameters", parameters);
            pieces.add(json);
        }
        final JsonObject result = new JsonObject();
        result.add("pieces", pieces);
        return PsiAgentTransport.ToolResult.success(result);
    }

    private PsiAgentTransport.ToolResult readSpell(final Request request) {
        final SpellDraft draft = request.draft;
        if (!draft.isOpen()) {
            return PsiAgentTransport.ToolResult.failure("draft_closed", "Spell draft is no longer open");
        }
        final Spell original = draft.copyOriginalSpell();
        final JsonObject result = new JsonObject();
        result.addProperty("revision", draft.revision());
        result.addProperty("spell", snbt(draft.copySpell()));
        // A new spell has no original, so this is JSON null, which the test checks.
        result.addProperty("original", original == null ? null : snbt(original));
        return PsiAgentTransport.ToolResult.success(result);
    }

    private PsiAgentTransport.ToolResult editSpell(final Request request, final JsonObject arguments) {
        final List<SpellEditOperation> operations = new ArrayList<>();
        // Every operation is parsed before any is applied, so one malformed entry rejects the
        // whole batch without touching the draft; a missing operations array throws here too.
        for (final JsonElement element : arguments.getAsJsonArray("operations")) {
            operations.add(operation(element.getAsJsonObject()));
        }
        // In the tests, one accepted batch of four operations moves the revision from 0 to 1,
        // while rejected batches leave it unchanged.
        final PsiSpellEditService.EditResult edit = edits.applyOperations(request.draft, operations);
        if (!edit.success()) {
            return PsiAgentTransport.ToolResult.failure("edit_rejected", edit.message());
        }
        final JsonObject result = new JsonObject();
        result.addProperty("revision", edit.revision());
        return PsiAgentTransport.ToolResult.success(result);
    }

    private static SpellEditOperation operation(final JsonObject json) {
        final String op = json.get("op").getAsString();
        return switch (op) {
            case "rename" -> new SpellEditOperation.RenameSpell(json.get("name").getAsString());
            // ResourceLocation.parse throws on a malformed id, which becomes invalid_arguments.
            case "place" -> new SpellEditOperation.PlacePiece(ResourceLocation.parse(json.get("piece").getAsString()),
                    json.get("x").getAsInt(), json.get("y").getAsInt());
            case "remove" -> new SpellEditOperation.RemovePiece(json.get("x").getAsInt(), json.get("y").getAsInt());
            case "connect" -> new SpellEditOperation.SetParameterSide(json.get("x").getAsInt(), json.get("y").getAsInt(),
                    json.get("parameter").getAsString(),
                    SpellParam.Side.valueOf(json.get("side").getAsString().toUpperCase(Locale.ROOT)));
            default -> throw new IllegalArgumentException("Unknown operation: " + op);
        };
    }

    private PsiAgentTransport.ToolResult compileSpell(final Request request, final JsonObject arguments) {
        // With a revision argument, the compile call also receives that revision; without one,
        // only the draft, the player and the player's current main-hand item are passed.
        final PsiSpellEditService.CompileResult compile = arguments.has("revision")
                ? edits.compile(request.draft, request.player, request.player.getMainHandItem(),
                        arguments.get("revision").getAsLong())
                : edits.compile(request.draft, request.player, request.player.getMainHandItem());
        final JsonObject result = new JsonObject();
        // A failed compile is still a successful tool result with successful=false, so the agent
        // receives the diagnostic rather than an error frame.
        result.addProperty("successful", compile.successful());
        result.addProperty("message", compile.message());
        result.addProperty("cadCompatibility", compile.cadCompatibility().name());
        if (compile.diagnostic() != null) {
            final JsonObject diagnostic = new JsonObject();
            diagnostic.addProperty("key", compile.diagnostic().translationKey());
            diagnostic.addProperty("x", compile.diagnostic().x());
            diagnostic.addProperty("y", compile.diagnostic().y());
            final JsonArray diagnosticArguments = new JsonArray();
            compile.diagnostic().arguments().forEach(diagnosticArguments::add);
            diagnostic.add("arguments", diagnosticArguments);
            result.add("diagnostic", diagnostic);
        }
        return PsiAgentTransport.ToolResult.success(result);
    }

    private PsiAgentTransport.ToolResult commitSpell(final Request request, final JsonObject arguments) {
        final PsiSpellEditService.CommitResult commit = arguments.has("revision")
                ? edits.commit(request.draft, request.player, arguments.get("revision").getAsLong())
                : edits.commit(request.draft, request.player);
        if (!commit.success()) {
            // The rejection's enum name is lowercased into the error code; a stale revision
            // reaches the sidecar as stale_revision.
            return PsiAgentTransport.ToolResult.failure(commit.rejection().name().toLowerCase(Locale.ROOT),
                    commit.message());
        }
        // Set only on success; onFinished reads it to choose its message.
        request.committed = true;
        final JsonObject result = new JsonObject();
        result.addProperty("committed", true);
        return PsiAgentTransport.ToolResult.success(result);
    }

    private static JsonObject targetSummary(final TileProgrammer programmer, final Spell spell) {
        final BlockPos pos = programmer.getBlockPos();
        // Counts the non-null grid cells; a null spell gives 0, as on create with an empty
        // Programmer.
        int pieceCount = 0;
        if (spell != null) {
            for (final SpellPiece[] column : spell.grid.gridData) {
                for (final SpellPiece piece : column) {
                    pieceCount += piece == null ? 0 : 1;
                }
            }
        }
        final JsonObject summary = new JsonObject();
        summary.addProperty("x", pos.getX());
        summary.addProperty("y", pos.getY());
        summary.addProperty("z", pos.getZ());
        summary.addProperty("spellName", spell == null ? null : spell.name);
        summary.addProperty("pieceCount", pieceCount);
        return summary;
    }

    private static String snbt(final Spell spell) {
        // Writes the spell into a fresh tag and returns the tag's text form.
        final CompoundTag tag = new CompoundTag();
        spell.writeToNBT(tag);
        return tag.toString();
    }

    /**
     * toolCalls and committed change only on the server thread.
     */
    private static final class Request {
        private final UUID id;
        private final ServerPlayer player;
        private final TileProgrammer programmer;
        private final Mode mode;
        private final String prompt;
        private final SpellDraft draft;
        private final Consumer<RequestEvent> listener;
        private int toolCalls;
        private boolean committed;

        private Request(final UUID id, final ServerPlayer player, final TileProgrammer programmer, final Mode mode,
                        final String prompt, final SpellDraft draft, final Consumer<RequestEvent> listener) {
            this.id = id;
            this.player = player;
            this.programmer = programmer;
            this.mode = mode;
            this.prompt = prompt;
            this.draft = draft;
            this.listener = listener;
        }

        private String modeName() {
            return mode.name().toLowerCase(Locale.ROOT);
        }

        private void tell(final String message) {
            listener.accept(new RequestEvent(message));
        }
    }
}
