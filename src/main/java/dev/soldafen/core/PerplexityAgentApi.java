/*
 * Builds endpoint URLs and request bodies for a response-style agent API and turns its JSON
 * replies into plain text or IOExceptions. responseText checks the status first: an error with no
 * status, failed, cancelled, incomplete and any other non-completed status all throw. Otherwise it
 * joins the output_text parts of message items. StreamState handles server-sent events one at a
 * time, passing deltas through and reusing responseText for terminal events. Its flags persist
 * between calls, so one instance serves one stream.
 */
package dev.soldafen.core;

import java.io.IOException;
import java.util.Comparator;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Pure URL, body, response-shape, citation-free text extraction, and model ordering for the Perplexity Agent API. */
final class PerplexityAgentApi {
    static final String PROVIDER_ID = "perplexity";
    static final String DEFAULT_MODEL = "perplexity/sonar";
    /**
     * At each key false sorts before true: the default model comes first, then other names
     * starting with perplexity/, then the rest, each group alphabetical ignoring case. Example:
     * [x/b, perplexity/z, perplexity/sonar] sorts to [perplexity/sonar, perplexity/z, x/b].
     */
    static final Comparator<String> MODEL_ORDER =
            Comparator.<String, Boolean>comparing(model -> !DEFAULT_MODEL.equals(model))
                    .thenComparing(model -> !model.startsWith("perplexity/"))
                    .thenComparing(model -> model.toLowerCase(Locale.ROOT));

    private PerplexityAgentApi() {}

    /**
     * Any name without a slash, including null or blank, becomes DEFAULT_MODEL. For example
     * "sonar-pro" becomes "perplexity/sonar", while "other/model" is kept as is.
     */
    static String normalizeModel(String value) {
        String model = value == null ? "" : value.trim();
        return model.contains("/") ? model : DEFAULT_MODEL;
    }

    /** Normalizes only Perplexity models; models of other providers pass through unchanged. */
    static String normalizeModel(String provider, String value) {
        return PROVIDER_ID.equals(provider) ? normalizeModel(value) : value;
    }

    static String agentEndpoint(String apiBase) {
        return versionedBase(apiBase) + "/agent";
    }

    static String modelsEndpoint(String apiBase) {
        return versionedBase(apiBase) + "/models";
    }

    /**
     * Strips all trailing slashes, then appends /v1 unless it is already there. So "host/" becomes
     * "host/v1", "host/v1//" becomes "host/v1", and a null base yields "/v1".
     */
    private static String versionedBase(String apiBase) {
        String source = apiBase == null ? "" : apiBase.trim();
        String base = source.replaceAll("/+$", "");
        return base.endsWith("/v1") ? base : base + "/v1";
    }

    /**
     * The model passes through normalizeModel, a null input is sent as empty, and store is always
     * false. tools (a single web_search entry) and stream are added only when requested, so
     * otherwise they are absent rather than false.
     */
    static JSONObject requestBody(String input, String model, int maxOutputTokens, float temperature,
                                  boolean stream, boolean webSearch) throws JSONException {
        JSONObject body = new JSONObject()
                .put("model", normalizeModel(model))
                .put("input", input == null ? "" : input)
                .put("max_output_tokens", maxOutputTokens)
                .put("temperature", temperature)
                .put("store", false);
        if (webSearch) body.put("tools", new JSONArray().put(new JSONObject().put("type", "web_search")));
        if (stream) body.put("stream", true);
        return body;
    }

    static String responseText(JSONObject response) throws IOException {
        if (response == null) throw new IOException("[Perplexity] Empty response from API");
        // The status is trimmed and lowercased before comparison, so " Completed " is accepted.
        String status = response.optString("status", "").trim().toLowerCase(Locale.ROOT);
        // An error with no status is reported before the status checks. When a status is present,
        // the error field is consulted only for failed or cancelled.
        if (status.isEmpty() && response.has("error")) {
            throw new IOException("[Perplexity] " + errorMessage(response.opt("error"),
                    "API response error"));
        }
        if ("failed".equals(status) || "cancelled".equals(status)) {
            throw new IOException("[Perplexity] " + errorMessage(response.opt("error"),
                    "Response " + status));
        }
        if ("incomplete".equals(status)) {
            JSONObject details = response.optJSONObject("incomplete_details");
            // Uses the reason from incomplete_details when present; otherwise the message reads
            // "(incomplete)".
            String reason = details == null ? "" : details.optString("reason", "");
            throw new IOException("[Perplexity] Response incomplete ("
                    + (reason.isEmpty() ? "incomplete" : reason) + ")");
        }
        // Anything but completed is rejected, and a missing status is reported as missing_status.
        if (!"completed".equals(status)) {
            throw new IOException("[Perplexity] Response rejected ("
                    + (status.isEmpty() ? "missing_status" : status) + ")");
        }

        StringBuilder output = new StringBuilder();
        JSONArray outputItems = response.optJSONArray("output");
        // Only items of type message count. Their output_text parts are appended in order with no
        // separator, and other part types are skipped.
        for (int item = 0; outputItems != null && item < outputItems.length(); item++) {
            JSONObject entry = outputItems.optJSONObject(item);
            JSONArray content = entry == null || !"message".equals(entry.optString("type", ""))
                    ? null : entry.optJSONArray("content");
            for (int part = 0; content != null && part < content.length(); part++) {
                JSONObject contentPart = content.optJSONObject(part);
                String type = contentPart == null ? "" : contentPart.optString("type", "");
                // A refusal part aborts the whole extraction, even when text was already
                // collected.
                if ("refusal".equals(type)) {
                    throw new IOException("[Perplexity] Response refused: "
                            + contentPart.optString("refusal", "Request refused"));
                }
                if ("output_text".equals(type)) output.append(contentPart.optString("text", ""));
            }
        }
        // Falls back to a top-level output_text only when no part text was found, so the result
        // may be empty but is never null.
        if (output.length() == 0) output.append(response.optString("output_text", ""));
        return output.toString();
    }

    /**
     * Prefers message, then type, from an error object, and uses the string form of any other
     * non-null value. Blank results, null and JSON null fall back to the given text.
     */
    private static String errorMessage(Object error, String fallback) {
        if (error instanceof JSONObject) {
            JSONObject value = (JSONObject) error;
            String message = value.optString("message", "").trim();
            if (!message.isEmpty()) return message;
            String type = value.optString("type", "").trim();
            if (!type.isEmpty()) return type;
        } else if (error != null && error != JSONObject.NULL) {
            String message = String.valueOf(error).trim();
            if (!message.isEmpty()) return message;
        }
        return fallback;
    }

    /**
     * Matches markers such as [web:3]; the closing bracket needs no escape outside a character
     * class.
     */
    private static final Pattern WEB_CITATION_MARKER = Pattern.compile("\\[web:\\d+]");

    static String stripWebCitations(String value) {
        // Removes only the markers and leaves the spaces around them, so "a [web:1] b" becomes "a
        // b".
        return value == null ? "" : WEB_CITATION_MARKER.matcher(value).replaceAll("");
    }

    /** Parses streamed SSE deltas and terminal failures into visible text. */
    static final class StreamState {
        /**
         * Set once any text has been returned, so later done or completed events do not repeat
         * streamed text.
         */
        private boolean receivedDelta;
        /**
         * Set by a response.completed event and read through completed().
         */
        private boolean completed;

        boolean completed() { return completed; }

        /**
         * Returns the text to append for this event, or an empty string. The JSON type field wins
         * over the event name, which serves only as fallback. Empty data and [DONE] return empty
         * without parsing, and malformed JSON throws from the JSONObject constructor.
         */
        String consume(String eventName, String data) throws Exception {
            String payload = data == null ? "" : data.trim();
            if (payload.isEmpty() || "[DONE]".equals(payload)) return "";
            JSONObject event = new JSONObject(payload);
            String type = event.optString("type", eventName == null ? "" : eventName);
            switch (type) {
                case "response.output_text.delta":
                    String delta = event.optString("delta", "");
                    if (!delta.isEmpty()) receivedDelta = true;
                    return delta;
                case "response.output_text.done":
                    String text = event.optString("text", "");
                    // The full text is used only when no delta came before it, as in a stream that
                    // sends done without deltas.
                    if (!receivedDelta && !text.isEmpty()) { receivedDelta = true; return text; }
                    return "";
                case "response.completed":
                    completed = true;
                    JSONObject completedResponse = event.optJSONObject("response");
                    // The final response is parsed only when nothing was streamed. responseText
                    // can still throw if that response's status is not completed.
                    return !receivedDelta && completedResponse != null
                            ? responseText(completedResponse) : "";
                case "response.refusal.done":
                    throw new IOException("[Perplexity] Response refused: "
                            + event.optString("refusal", "Request refused"));
                case "response.failed":
                case "response.incomplete":
                case "response.cancelled":
                    // For example, response.incomplete gives the status "incomplete". It is added
                    // to the response when missing, so responseText takes the matching failure
                    // branch.
                    String status = type.substring("response.".length());
                    JSONObject response = event.optJSONObject("response");
                    if (response == null) response = new JSONObject();
                    if (!response.has("status")) response.put("status", status);
                    responseText(response);  // Converts failed/incomplete metadata to a typed error.
                    // Reached only if responseText did not throw, for example when the embedded
                    // response already says completed.
                    throw new IOException("[Perplexity] Response " + status);
                case "error":
                    // Reads error when present and message otherwise, so both nested and flat
                    // error events yield text.
                    throw new IOException("[Perplexity] " + errorMessage(
                            event.has("error") ? event.opt("error") : event.opt("message"),
                            "Stream error"));
                default:
                    // Other events carry no visible text.
                    return "";
            }
        }
    }
}
