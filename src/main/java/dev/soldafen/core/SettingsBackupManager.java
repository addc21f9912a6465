/*
 * Serializes a fixed list of SharedPreferences files into one JSON document and writes such a
 * document back. exportJson reads each store through getAll, serializePrefs filters secrets and
 * encodeValue tags each value with a type code. inspect and restoreJson both pass their input
 * through parseValidatedRoot first, and restoreJson replays the tagged entries with applyEntries.
 * When a backup leaves secrets out, export drops or blanks them, and restore keeps the device's
 * current secrets instead of wiping them, using keepKeys to refill blanked apiKey fields inside
 * the profile and connection JSON strings.
 */
package dev.soldafen.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Export / restore all user-configurable settings as a single JSON file.
 * API keys and access tokens are included only when {@code includeSecrets} is true.
 */
final class SettingsBackupManager {
    /**
     * FORMAT_ID is both the "format" marker that parseValidatedRoot requires and the prefix of
     * suggested file names; FORMAT_VERSION is written and reported but not checked on restore.
     */
    private static final String FORMAT_ID = "soldafen-backup";
    private static final int FORMAT_VERSION = 1;

    /** SharedPreferences files included in a backup. */
    private static final String[] PREFS_NAMES = {
            "ai_lyrics_settings",
            "lyrics_provider_settings",
            "platform_translation",
            "lyrics_page_settings",
            "local_lyrics",
            "manual_lyrics_picks_v1",
            "network_region",
            "settings_ui"
    };

    /** Keys treated as secrets inside {@code ai_lyrics_settings}. */
    private static final Set<String> SECRET_KEYS = new HashSet<>(Arrays.asList(
            "api_keys",
            "pollinations_access_token",
            "spotify_client_id",
            "spotify_client_secret"));

    private SettingsBackupManager() {
    }

    /**
     * Result of inspect and restoreJson; inspect counts the entries present in known non-empty
     * stores, while restoreJson counts only the entries applyEntries actually wrote.
     */
    static final class BackupSummary {
        final int version;
        final String exportedAt;
        final boolean includesSecrets;
        final int sectionCount;
        final int entryCount;

        BackupSummary(int version, String exportedAt, boolean includesSecrets, int sectionCount, int entryCount) {
            this.version = version;
            this.exportedAt = exportedAt;
            this.includesSecrets = includesSecrets;
            this.sectionCount = sectionCount;
            this.entryCount = entryCount;
        }
    }

    /**
     * Produces FORMAT_ID, a dash, a yyyyMMdd-HHmm stamp from the local clock and ".json";
     * Locale.ROOT keeps the digits ASCII whatever the device language.
     */
    static String suggestedFileName() {
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmm", Locale.ROOT).format(new Date());
        return FORMAT_ID + "-" + stamp + ".json";
    }

    static String exportJson(Context context, boolean includeSecrets) throws JSONException {
        // Falls back to the given context when it has no application context, so the same
        // preference files are opened either way.
        Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        JSONObject root = new JSONObject();
        root.put("format", FORMAT_ID);
        root.put("version", FORMAT_VERSION);
        root.put("exportedAt", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date()));
        root.put("includesSecrets", includeSecrets);
        JSONObject prefsObject = new JSONObject();
        for (String name : PREFS_NAMES) {
            SharedPreferences prefs = appContext.getSharedPreferences(name, Context.MODE_PRIVATE);
            Map<String, ?> all = prefs.getAll();
            JSONObject store = serializePrefs(name, all, includeSecrets);
            // Stores with no encodable entries are left out entirely, and restoreJson skips absent
            // stores, so such files are left as they are on restore rather than cleared.
            if (store.length() > 0) {
                prefsObject.put(name, store);
            }
        }
        root.put("stores", prefsObject);
        // Indented by two spaces so the exported file is readable by hand.
        return root.toString(2);
    }

    /**
     * Reads a backup without touching any preferences, to show what a restore would cover.
     */
    static BackupSummary inspect(String json) throws JSONException {
        JSONObject root = parseValidatedRoot(json);
        JSONObject stores = root.getJSONObject("stores");
        Set<String> known = new HashSet<>(Arrays.asList(PREFS_NAMES));
        int sections = 0;
        int entries = 0;
        Iterator<String> iterator = stores.keys();
        while (iterator.hasNext()) {
            String name = iterator.next();
            // Store names outside PREFS_NAMES are ignored, matching restoreJson, which only walks
            // PREFS_NAMES.
            if (!known.contains(name)) {
                continue;
            }
            JSONObject store = stores.optJSONObject(name);
            if (store == null || store.length() == 0) {
                continue;
            }
            sections++;
            entries += store.length();
        }
        // Missing header fields fall back to FORMAT_VERSION, an empty timestamp and "no secrets".
        return new BackupSummary(
                root.optInt("version", FORMAT_VERSION),
                root.optString("exportedAt", ""),
                root.optBoolean("includesSecrets", false),
                sections,
                entries);
    }

    static BackupSummary restoreJson(Context context, String json) throws JSONException {
        JSONObject root = parseValidatedRoot(json);
        JSONObject stores = root.getJSONObject("stores");
        Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        Set<String> known = new HashSet<>(Arrays.asList(PREFS_NAMES));
        // The backup's own flag decides whether the device's current secrets must be carried over;
        // a missing flag counts as a backup without secrets.
        boolean includesSecrets = root.optBoolean("includesSecrets", false);
        int sections = 0;
        int entries = 0;
        for (String name : PREFS_NAMES) {
            if (!known.contains(name)) {
                continue;
            }
            JSONObject store = stores.optJSONObject(name);
            // A store absent from the backup is not opened, so its current contents survive the
            // restore.
            if (store == null) {
                continue;
            }
            SharedPreferences prefs = appContext.getSharedPreferences(name, Context.MODE_PRIVATE);
            Map<String, Object> preserve = new LinkedHashMap<>();
            // Current secret values are captured before editor.clear() wipes them, so a backup
            // made without secrets does not erase the device's keys.
            if (!includesSecrets && "ai_lyrics_settings".equals(name)) {
                Map<String, ?> current = prefs.getAll();
                for (String secretKey : SECRET_KEYS) {
                    if (current.containsKey(secretKey)) {
                        preserve.put(secretKey, current.get(secretKey));
                    }
                }
                // The profiles and connections come back from the backup with their blanked
                // apiKey fields refilled from the current ones.
                for (String jsonKey : Arrays.asList("ai_provider_profiles_v1", "openai_connections_v1")) {
                    JSONObject restored = store.optJSONObject(jsonKey);
                    // Only string-typed backup entries whose current value is also a string are
                    // merged; otherwise the backup's blanked JSON is written as is.
                    if (restored != null && "s".equals(restored.optString("t"))
                            && current.get(jsonKey) instanceof String) {
                        preserve.put(jsonKey, keepKeys(restored.optString("v"), (String) current.get(jsonKey)));
                    }
                }
            }
            SharedPreferences.Editor editor = prefs.edit();
            // Clearing first makes the store match the backup exactly: keys absent from the backup
            // are removed.
            editor.clear();
            int applied = applyEntries(editor, store);
            // Preserved values are put after applyEntries, so for the same key they override the
            // backup's value, e.g. a profile string with a blank apiKey is replaced by the
            // keepKeys result.
            for (Map.Entry<String, Object> entry : preserve.entrySet()) {
                putRaw(editor, entry.getKey(), entry.getValue());
            }
            // apply commits asynchronously; callers see the new values in memory at once, while
            // the disk write may finish later.
            editor.apply();
            // A store counts as a section only if at least one backup entry was applied; preserved
            // secrets are not counted.
            if (applied > 0) {
                sections++;
                entries += applied;
            }
        }
        return new BackupSummary(
                root.optInt("version", FORMAT_VERSION),
                root.optString("exportedAt", ""),
                includesSecrets,
                sections,
                entries);
    }

    /**
     * Rejects null or blank text, text that is not a JSON object, a "format" other than FORMAT_ID
     * and a missing or non-object "stores", each with a JSONException.
     */
    private static JSONObject parseValidatedRoot(String json) throws JSONException {
        if (json == null || json.trim().isEmpty()) {
            throw new JSONException("Empty backup");
        }
        JSONObject root = new JSONObject(json);
        if (!FORMAT_ID.equals(root.optString("format", ""))) {
            throw new JSONException("Unsupported backup format");
        }
        if (root.optJSONObject("stores") == null) {
            throw new JSONException("Missing stores");
        }
        return root;
    }

    /**
     * Turns one store's getAll map into a JSON object of tagged entries, skipping null keys or
     * values and any value encodeValue cannot tag.
     */
    private static JSONObject serializePrefs(String prefsName, Map<String, ?> all, boolean includeSecrets)
            throws JSONException {
        JSONObject store = new JSONObject();
        if (all == null) {
            return store;
        }
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (key == null || value == null) {
                continue;
            }
            // Secret filtering applies only to ai_lyrics_settings: listed secret keys are dropped
            // and apiKey fields inside the two JSON-string settings are blanked.
            if (!includeSecrets && "ai_lyrics_settings".equals(prefsName)) {
                if (SECRET_KEYS.contains(key)) {
                    continue;
                }
                if ("ai_provider_profiles_v1".equals(key) && value instanceof String) {
                    // Example: {"a":{"name":"x","apiKey":"k"}} is exported as
                    // {"a":{"name":"x","apiKey":""}}.
                    value = stripKeysFromJsonMap((String) value, "apiKey");
                } else if ("openai_connections_v1".equals(key) && value instanceof String) {
                    value = stripKeysFromJsonArray((String) value, "apiKey");
                }
            }
            JSONObject encoded = encodeValue(value);
            if (encoded != null) {
                store.put(key, encoded);
            }
        }
        return store;
    }

    /**
     * Blanks fieldName in each top-level value that is an object containing it; other values stay
     * as they are, and text that does not parse as an object is returned unchanged.
     */
    private static String stripKeysFromJsonMap(String json, String fieldName) {
        try {
            JSONObject root = new JSONObject(json);
            Iterator<String> keys = root.keys();
            while (keys.hasNext()) {
                JSONObject profile = root.optJSONObject(keys.next());
                if (profile != null && profile.has(fieldName)) {
                    profile.put(fieldName, "");
                }
            }
            return root.toString();
        } catch (JSONException ignored) {
            return json;
        }
    }

    /**
     * Gives each top-level object of restored whose apiKey is blank the apiKey of a current object
     * that is the same apart from it. Input that is not a JSON object or array is returned
     * unchanged.
     */
    private static String keepKeys(String restored, String current) {
        try {
            // nextValue accepts any JSON value, so scalars reach the final check and are returned
            // unchanged.
            Object root = new JSONTokener(restored).nextValue();
            List<JSONObject> held = topLevelObjects(new JSONTokener(current).nextValue());
            for (JSONObject entry : topLevelObjects(root)) {
                // Only entries whose apiKey exists and is exactly empty are refilled; a missing
                // apiKey yields null and the entry is skipped.
                if (!"".equals(entry.optString("apiKey", null))) {
                    continue;
                }
                // Each current candidate with a key has it blanked temporarily and is compared
                // with the entry by serialized text, then its key is put back; any other differing
                // field prevents a match. Example: restored {"id":"1","apiKey":""} and current
                // {"id":"1","apiKey":"k"} match, so the entry gets "k".
                for (JSONObject candidate : held) {
                    String key = candidate.optString("apiKey", "");
                    if (key.isEmpty()) {
                        continue;
                    }
                    candidate.put("apiKey", "");
                    boolean same = candidate.toString().equals(entry.toString());
                    candidate.put("apiKey", key);
                    if (same) {
                        // entry is a live reference into root, so this updates the string returned
                        // below; the first matching candidate wins.
                        entry.put("apiKey", key);
                        break;
                    }
                }
            }
            return root instanceof JSONObject || root instanceof JSONArray ? root.toString() : restored;
        } catch (JSONException ignored) {
            return restored;
        }
    }

    /**
     * Collects the object-valued members of an object or the object elements of an array as live
     * references; other values are skipped and a scalar gives an empty list.
     */
    private static List<JSONObject> topLevelObjects(Object root) {
        List<JSONObject> objects = new ArrayList<>();
        if (root instanceof JSONObject) {
            Iterator<String> keys = ((JSONObject) root).keys();
            while (keys.hasNext()) {
                JSONObject object = ((JSONObject) root).optJSONObject(keys.next());
                if (object != null) {
                    objects.add(object);
                }
            }
        } else if (root instanceof JSONArray) {
            for (int index = 0; index < ((JSONArray) root).length(); index++) {
                JSONObject object = ((JSONArray) root).optJSONObject(index);
                if (object != null) {
                    objects.add(object);
                }
            }
        }
        return objects;
    }

    /**
     * Array counterpart of stripKeysFromJsonMap: blanks fieldName in each object element and
     * returns unparseable text unchanged.
     */
    private static String stripKeysFromJsonArray(String json, String fieldName) {
        try {
            JSONArray array = new JSONArray(json);
            for (int index = 0; index < array.length(); index++) {
                JSONObject entry = array.optJSONObject(index);
                if (entry != null && entry.has(fieldName)) {
                    entry.put(fieldName, "");
                }
            }
            return array.toString();
        } catch (JSONException ignored) {
            return json;
        }
    }

    /**
     * Wraps a value as {"t": code, "v": value} with codes b, i, l, f, s and ss; e.g. Integer 5
     * becomes {"t":"i","v":5}. A Float is stored as a double and narrowed back by applyEntries,
     * non-string set members are dropped, and any other type returns null so the caller skips it.
     */
    private static JSONObject encodeValue(Object value) throws JSONException {
        JSONObject entry = new JSONObject();
        if (value instanceof Boolean) {
            entry.put("t", "b");
            entry.put("v", ((Boolean) value).booleanValue());
        } else if (value instanceof Integer) {
            entry.put("t", "i");
            entry.put("v", ((Integer) value).intValue());
        } else if (value instanceof Long) {
            entry.put("t", "l");
            entry.put("v", ((Long) value).longValue());
        } else if (value instanceof Float) {
            entry.put("t", "f");
            entry.put("v", ((Float) value).doubleValue());
        } else if (value instanceof String) {
            entry.put("t", "s");
            entry.put("v", value);
        } else if (value instanceof Set) {
            JSONArray array = new JSONArray();
            for (Object item : (Set<?>) value) {
                if (item instanceof String) {
                    array.put(item);
                }
            }
            entry.put("t", "ss");
            entry.put("v", array);
        } else {
            return null;
        }
        return entry;
    }

    /**
     * Replays tagged entries into the editor and returns how many were put; non-object entries and
     * unknown type codes are skipped and not counted, and a missing "v" falls back to false, 0, an
     * empty string or an empty set.
     */
    private static int applyEntries(SharedPreferences.Editor editor, JSONObject store) {
        int applied = 0;
        Iterator<String> keys = store.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject entry = store.optJSONObject(key);
            if (entry == null) {
                continue;
            }
            String type = entry.optString("t", "");
            switch (type) {
                case "b":
                    editor.putBoolean(key, entry.optBoolean("v", false));
                    applied++;
                    break;
                case "i":
                    editor.putInt(key, entry.optInt("v", 0));
                    applied++;
                    break;
                case "l":
                    editor.putLong(key, entry.optLong("v", 0L));
                    applied++;
                    break;
                case "f":
                    editor.putFloat(key, (float) entry.optDouble("v", 0D));
                    applied++;
                    break;
                case "s":
                    editor.putString(key, entry.optString("v", ""));
                    applied++;
                    break;
                case "ss":
                    JSONArray array = entry.optJSONArray("v");
                    // A LinkedHashSet keeps the order the strings had in the backup and drops
                    // duplicates.
                    Set<String> strings = new LinkedHashSet<>();
                    if (array != null) {
                        for (int index = 0; index < array.length(); index++) {
                            String item = array.optString(index, null);
                            if (item != null) {
                                strings.add(item);
                            }
                        }
                    }
                    editor.putStringSet(key, strings);
                    applied++;
                    break;
                default:
                    break;
            }
        }
        return applied;
    }

    /**
     * Writes a value taken from getAll or keepKeys back with the matching typed setter; values of
     * any other type are ignored.
     */
    private static void putRaw(SharedPreferences.Editor editor, String key, Object value) {
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Set) {
            editor.putStringSet(key, (Set<String>) value);
        }
    }
}
