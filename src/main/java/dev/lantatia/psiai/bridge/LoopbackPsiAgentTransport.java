/*
 * Bridges agent requests to a sidecar process over a TCP server socket. The socket is bound to a
 * free loopback port, and that port is published in a JSON descriptor file together with the
 * version strings and tool names. A daemon acceptor thread makes each accepted connection the
 * current one, closes the previous one, and starts a daemon reader thread for it. start, reply and
 * cancel write single-line JSON frames keyed by request UUID to the current connection. The reader
 * parses incoming frames and routes them to the Listener registered for that UUID. Each Connection
 * owns its own request map, so when a connection ends, only the requests started on it are failed
 * with sidecar_disconnected.
 */
package dev.lantatia.psiai.bridge;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import dev.lantatia.psiai.request.PsiAgentTransport;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

/**
 * Agent transport to the local sidecar: a server socket on the loopback address, announced by a
 * descriptor file, carrying one JSON frame per line. One sidecar is connected at a time; a new
 * connection replaces the old one. Listener calls are made on the bridge's threads.
 */
public final class LoopbackPsiAgentTransport implements PsiAgentTransport {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final ServerSocket serverSocket;
    private final Path descriptor;
    /**
     * Written by the acceptor and reader threads and read by callers on other threads, hence
     * volatile; null while no sidecar is connected.
     */
    private volatile Connection connection;

    public LoopbackPsiAgentTransport(final Path configDir, final String minecraftVersion,
                                     final String neoforgeVersion, final String psiVersion,
                                     final List<String> tools) throws IOException {
        // Port 0 lets the OS pick any free port, the backlog is 1, and binding to the loopback
        // address accepts only local connections.
        serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        descriptor = configDir.resolve("mc_psi_ai").resolve("bridge.json");
        try {
            final JsonObject content = new JsonObject();
            content.addProperty("port", serverSocket.getLocalPort());
            content.addProperty("minecraft", minecraftVersion);
            content.addProperty("neoforge", neoforgeVersion);
            content.addProperty("psi", psiVersion);
            final JsonArray toolNames = new JsonArray();
            tools.forEach(toolNames::add);
            content.add("tools", toolNames);
            // The parent directory is created first; writeString then creates or truncates the
            // descriptor, so a stale file is replaced.
            Files.createDirectories(descriptor.getParent());
            Files.writeString(descriptor, content.toString(), StandardCharsets.UTF_8);
        } catch (final IOException exception) {
            // Without this, a failed descriptor write would leave the port bound with no acceptor
            // and nothing announcing it.
            serverSocket.close();
            throw exception;
        }
        // The acceptor starts only once the descriptor exists; as a daemon it never keeps the JVM
        // alive.
        final Thread acceptor = new Thread(this::acceptLoop, "PsiAI sidecar bridge");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public Path descriptorPath() {
        return descriptor;
    }

    @Override
    public void start(final RequestStart start, final Listener listener) {
        // The volatile field is read once so the null check and the later calls refer to the same
        // connection even if the acceptor swaps it meanwhile.
        final Connection current = connection;
        if (current == null) {
            // With no connection the failure is reported at once on the calling thread, and the
            // request is never registered.
            listener.onFailure(start.requestId(), "sidecar_unavailable", "No PsiAI sidecar is connected");
            return;
        }
        // The listener is registered before the frame is written so that a reply arriving
        // immediately on the reader thread finds it.
        current.requests.put(start.requestId(), listener);
        final JsonObject frame = frame("start", start.requestId());
        frame.addProperty("mode", start.mode());
        frame.addProperty("prompt", start.prompt());
        frame.add("targetSummary", start.targetSummary());
        final JsonArray tools = new JsonArray();
        start.tools().forEach(tools::add);
        frame.add("tools", tools);
        current.send(frame);
    }

    @Override
    public void reply(final ToolCall call, final ToolResult result) {
        final Connection current = connection;
        // Requests live in the map of the connection that started them, so after a reconnect, or
        // once a request finished, failed or was cancelled, its tool results are dropped here.
        if (current == null || !current.requests.containsKey(call.requestId())) {
            LOGGER.warn("Dropping the result of tool call {} for closed request {}", call.callId(), call.requestId());
            return;
        }
        final JsonObject frame = frame("tool_result", call.requestId());
        frame.addProperty("callId", call.callId());
        // A frame carries exactly one of result or error.
        if (result.successful()) {
            frame.add("result", result.result());
        } else {
            final JsonObject error = new JsonObject();
            error.addProperty("code", result.errorCode());
            error.addProperty("message", result.errorMessage());
            frame.add("error", error);
        }
        current.send(frame);
    }

    @Override
    public void cancel(final UUID requestId) {
        final Connection current = connection;
        // remove returns null for an ended or unknown request, so at most one cancel frame is sent
        // per request; the listener is not called here.
        if (current != null && current.requests.remove(requestId) != null) {
            current.send(frame("cancel", requestId));
        }
    }

    /** Closes the sockets and deletes the descriptor. */
    public void close() {
        try {
            // Closing the server socket makes the blocked accept throw, and the acceptor loop then
            // sees isClosed and exits.
            serverSocket.close();
        } catch (final IOException exception) {
            LOGGER.warn("Could not close the PsiAI bridge socket", exception);
        }
        final Connection current = connection;
        if (current != null) {
            current.close();
        }
        try {
            Files.deleteIfExists(descriptor);
        } catch (final IOException exception) {
            LOGGER.warn("Could not delete the PsiAI bridge descriptor {}", descriptor, exception);
        }
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                // accept blocks until the sidecar connects; the Connection is built before it is
                // published.
                final Connection accepted = new Connection(serverSocket.accept());
                final Connection previous = connection;
                // The new connection is published before the old one is closed, so the old
                // reader's connection == this check fails and leaves the new one in place.
                connection = accepted;
                if (previous != null) {
                    previous.close();
                }
                final Thread reader = new Thread(accepted::readLoop, "PsiAI sidecar reader");
                reader.setDaemon(true);
                reader.start();
            } catch (final IOException exception) {
                // An exception thrown because close shut the socket is expected and not logged.
                if (!serverSocket.isClosed()) {
                    LOGGER.warn("Could not accept a PsiAI sidecar connection", exception);
                }
            }
        }
    }

    /**
     * Every frame in either direction carries type and requestId.
     */
    private static JsonObject frame(final String type, final UUID requestId) {
        final JsonObject frame = new JsonObject();
        frame.addProperty("type", type);
        frame.addProperty("requestId", requestId.toString());
        return frame;
    }

    /** One sidecar connection and the requests that were started on it. */
    private final class Connection {
        private final Socket socket;
        private final Writer writer;
        /**
         * Concurrent because start, reply and cancel write it from callers' threads while the
         * reader thread removes entries.
         */
        private final Map<UUID, Listener> requests = new ConcurrentHashMap<>();

        private Connection(final Socket socket) throws IOException {
            this.socket = socket;
            this.writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        /**
         * Synchronized so frames sent from different threads never interleave within a line.
         */
        private synchronized void send(final JsonObject frame) {
            try {
                // Gson's toString yields compact JSON with newlines inside strings escaped, so one
                // frame is exactly one line.
                writer.write(frame + "\n");
                writer.flush();
            } catch (final IOException exception) {
                // The reader sees the closed socket and fails the open requests.
                LOGGER.warn("Could not write to the PsiAI sidecar", exception);
                // Closing the socket makes the reader's readLine end, and the reader then fails
                // this connection's open requests.
                close();
            }
        }

        private void close() {
            try {
                socket.close();
            } catch (final IOException exception) {
                LOGGER.warn("Could not close the PsiAI sidecar connection", exception);
            }
        }

        /**
         * Runs on the reader thread until end of stream or an I/O error, which also occurs when
         * this connection is replaced or closed.
         */
        private void readLoop() {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (!line.isBlank()) {
                        receive(line);
                    }
                }
            } catch (final IOException exception) {
                // Logged at debug because a normal close or replacement also lands here.
                LOGGER.debug("PsiAI sidecar connection ended", exception);
            }
            close();
            // Cleared only if still current, so a replaced connection never detaches its
            // successor.
            if (connection == this) {
                connection = null;
            }
            // A null from remove means cancel already took that request, so each listener is
            // failed at most once.
            requests.keySet().forEach(requestId -> {
                final Listener listener = requests.remove(requestId);
                if (listener != null) {
                    listener.onFailure(requestId, "sidecar_disconnected", "The PsiAI sidecar disconnected");
                }
            });
        }

        /** A line that can't be read, or that names an unknown request, is logged and skipped. */
        private void receive(final String line) {
            try {
                // A missing type or requestId, a non-object line or a bad UUID throws here and is
                // caught below.
                final JsonObject frame = JsonParser.parseString(line).getAsJsonObject();
                final String type = frame.get("type").getAsString();
                final UUID requestId = UUID.fromString(frame.get("requestId").getAsString());
                // Looked up before the type is checked, so an unknown request is reported as such
                // whatever its type.
                final Listener listener = requests.get(requestId);
                if (listener == null) {
                    LOGGER.warn("Skipping a PsiAI sidecar frame for unknown request {}", requestId);
                    return;
                }
                switch (type) {
                    // A tool call leaves the request open; the answer comes back through reply.
                    case "tool_call" -> listener.onToolCall(new ToolCall(requestId,
                            frame.get("callId").getAsString(), frame.get("name").getAsString(),
                            frame.getAsJsonObject("arguments")));
                    case "message" -> listener.onMessage(requestId, frame.get("text").getAsString());
                    case "finished" -> {
                        // Removed before the listener runs, so a later reply or cancel for this
                        // request is dropped.
                        requests.remove(requestId);
                        listener.onFinished(requestId);
                    }
                    case "failure" -> {
                        // Both fields are read before removal, so a failure frame missing either
                        // leaves the request open.
                        final String code = frame.get("code").getAsString();
                        final String message = frame.get("message").getAsString();
                        requests.remove(requestId);
                        listener.onFailure(requestId, code, message);
                    }
                    default -> LOGGER.warn("Skipping a PsiAI sidecar frame of unknown type {}", type);
                }
            } catch (final RuntimeException exception) {
                LOGGER.warn("Skipping an unreadable PsiAI sidecar frame: {}", line, exception);
            }
        }
    }
}
