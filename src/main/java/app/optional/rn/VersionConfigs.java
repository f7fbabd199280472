/*
 * loadModuleConfig tries <bundleDir>/<module>/config.json and then the asset <module>/config.json.
 * It parses the file with org.json and flattens it into nested HashMaps whose leaves are strings,
 * stamping fromWhere so BundleManager knows where to load the scripts from. parseParams and
 * applyParams copy page params into a Bundle, always as strings.
 */
package app.optional.rn;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Reads the config.json of a bundle package, and the page params.
 */
public class VersionConfigs {
    public static final String CONFIG = "config.json";

    public static boolean isRnEnabled() {
        return RnSwitches.rnEnabled;
    }

    /**
     * The package's config as nested HashMaps of strings, from the downloaded folder (fromWhere 1),
     * else from the app's assets (fromWhere 2), or null. A null context reads the folder alone.
     */
    public static HashMap<String, Object> loadModuleConfig(Context context, String module) {
        File file = new File(new File(RnSwitches.bundleDir(), module), CONFIG);
        // A missing file, an unreadable file, or JSON that is not an object all fall through to
        // the assets.
        try (InputStream in = new FileInputStream(file)) {
            return read(in, 1);
        } catch (IOException | JSONException e) {
            // not downloaded
        }
        if (context == null) {
            return null;
        }
        // The asset path is relative to the assets root, for example "demo/config.json".
        try (InputStream in = context.getAssets().open(module + "/" + CONFIG)) {
            return read(in, 2);
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    private static HashMap<String, Object> read(InputStream in, int fromWhere) throws IOException, JSONException {
        HashMap<String, Object> config = toMap(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        // Added after parsing, so it overwrites any "fromWhere" key in the JSON; it is the only
        // Integer leaf.
        config.put("fromWhere", fromWhere);
        return config;
    }

    private static HashMap<String, Object> toMap(JSONObject json) throws JSONException {
        HashMap<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            // Nested objects recurse; everything else becomes a string, so {"version": 1.2} gives
            // "1.2" and JSON null gives "null".
            map.put(key, value instanceof JSONObject ? toMap((JSONObject) value) : String.valueOf(value));
        }
        return map;
    }

    /**
     * The decoded rctModuleParams, a JSON object, as a Bundle of strings; null when it is not one.
     */
    public static Bundle parseParams(String params) {
        try {
            // The example's {"level":"3"} gives a Bundle holding level = "3".
            JSONObject json = new JSONObject(params);
            Bundle bundle = new Bundle();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                bundle.putString(key, json.getString(key));
            }
            return bundle;
        } catch (JSONException e) {
            return null;
        }
    }

    public static void applyParams(Bundle bundle, Map<String, ?> params) {
        for (Map.Entry<String, ?> entry : params.entrySet()) {
            // Values go in through String.valueOf, so null becomes "null"; existing keys are
            // overwritten.
            bundle.putString(entry.getKey(), String.valueOf(entry.getValue()));
        }
    }
}
