/*
 * Defines the contract between request handling and an agent transport: a caller starts a request
 * with a listener, the transport reports tool calls, message chunks, completion or failure through
 * that listener, and the caller answers tool calls with reply or stops the request with cancel.
 * The nested records hold Gson JSON trees and deep-copy them both on construction and on each
 * accessor call, so callers never share a mutable tree with the record.
 */
package dev.lantatia.psiai.request;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

/** Datatype seam between request handling and the agent transport. */
public interface PsiAgentTransport {
    void start(RequestStart start, Listener listener);
    void reply(ToolCall call, ToolResult result);
    void cancel(UUID requestId);

    interface Listener {
        void onToolCall(ToolCall call);
        void onMessage(UUID requestId, String chunk);
        void onFinished(UUID requestId);
        void onFailure(UUID requestId, String code, String message);
    }

    record RequestStart(UUID requestId, String mode, String prompt,
                        JsonObject targetSummary, List<String> tools) {
        public RequestStart {
            Objects.requireNonNull(requestId, "requestId"); Objects.requireNonNull(mode, "mode");
            Objects.requireNonNull(prompt, "prompt");
            targetSummary = Objects.requireNonNull(targetSummary, "targetSummary").deepCopy();
            // List.copyOf gives an unmodifiable list and throws NullPointerException if tools is
            // null or holds a null element.
            tools = List.copyOf(tools);
        }
        @Override public JsonObject targetSummary() { return targetSummary.deepCopy(); }
    }
    record ToolCall(UUID requestId, String callId, String name, JsonObject arguments) {
        public ToolCall {
            Objects.requireNonNull(requestId, "requestId"); Objects.requireNonNull(callId, "callId");
            Objects.requireNonNull(name, "name");
            arguments = Objects.requireNonNull(arguments, "arguments").deepCopy();
        }
        @Override public JsonObject arguments() { return arguments.deepCopy(); }
    }
    record ToolResult(JsonObject result, String errorCode, String errorMessage) {
        public ToolResult {
            // At least one of result or errorCode must be present; success and failure build
            // exactly one of them.
            if (errorCode == null && result == null) throw new IllegalArgumentException("Successful tool result is required");
            // A message is required only alongside an error code; a message without a code is
            // accepted.
            if (errorCode != null && errorMessage == null) throw new IllegalArgumentException("Tool error message is required");
            result = result == null ? null : result.deepCopy();
        }
        @Override public JsonObject result() { return result == null ? null : result.deepCopy(); }
        /**
         * Checks only errorCode, so a result passed together with an error code still counts as a
         * failure.
         */
        public boolean successful() { return errorCode == null; }
        public static ToolResult success(JsonObject value) { return new ToolResult(Objects.requireNonNull(value, "value"), null, null); }
        public static ToolResult failure(String code, String message) { return new ToolResult(null, Objects.requireNonNull(code, "code"), Objects.requireNonNull(message, "message")); }
    }
}
