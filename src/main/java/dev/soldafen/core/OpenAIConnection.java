/*
 * Holds one set of connection settings for an OpenAI-compatible service and converts lists of them
 * to and from a JSON array. The constructor trims every string and turns null into empty. A blank
 * id gets a random UUID, and a blank base URL gets the default service URL. toJson writes the
 * cleaned values back, so a list saved and parsed again keeps the same ids and fields.
 */
package dev.soldafen.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Immutable OpenAI-compatible connection settings. */
final class OpenAIConnection {
    final String id;
    final String name;
    final String baseUrl;
    final String apiKeys;
    final String model;
    final boolean enabled;

    OpenAIConnection(String id, String name, String baseUrl, String apiKeys, String model, boolean enabled) {
        // A blank id gets a new random UUID, so parsing the same id-less JSON twice yields
        // different ids until the list is saved with toJson.
        this.id = clean(id).isEmpty() ? UUID.randomUUID().toString() : clean(id);
        this.name = clean(name);
        this.baseUrl = clean(baseUrl).isEmpty() ? "https://api.openai.com/v1" : clean(baseUrl);
        // Kept as one trimmed string; nothing in this class splits it.
        this.apiKeys = clean(apiKeys);
        this.model = clean(model);
        this.enabled = enabled;
    }

    /** Usable only when enabled and both keys and model are set. */
    boolean isReady() {
        return enabled && !apiKeys.isEmpty() && !model.isEmpty();
    }

    /**
     * Skips elements that are not JSON objects. Missing fields become empty strings through
     * optString, and enabled defaults to true when absent. Returns an unmodifiable list, which is
     * empty for a null array.
     */
    static List<OpenAIConnection> parse(JSONArray array) {
        List<OpenAIConnection> values = new ArrayList<>();
        if (array == null) return Collections.unmodifiableList(values);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object != null) {
                values.add(new OpenAIConnection(
                        object.optString("id"), object.optString("name"),
                        object.optString("baseUrl"), object.optString("apiKeys"),
                        object.optString("model"), object.optBoolean("enabled", true)));
            }
        }
        return Collections.unmodifiableList(values);
    }

    /**
     * values must not be null, because iterating it would throw. Entries keep list order in the
     * array.
     */
    static JSONArray toJson(List<OpenAIConnection> values) {
        JSONArray array = new JSONArray();
        for (OpenAIConnection value : values) {
            JSONObject object = new JSONObject();
            try {
                object.put("id", value.id)
                        .put("name", value.name)
                        .put("baseUrl", value.baseUrl)
                        .put("apiKeys", value.apiKeys)
                        .put("model", value.model)
                        .put("enabled", value.enabled);
            } catch (JSONException error) {
                // Rethrows the checked JSONException unchecked, so callers need not handle it.
                throw new IllegalStateException(error);
            }
            array.put(object);
        }
        return array;
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
