// Stand-in for Firebase Remote Config (not served): values are read from the JSON file named by
// system property remoteconfig.file (default stubs/remote-config.json), a top-level object. A
// string value is given as it is, an object or array as its JSON text, a missing key as "".
// The last fetch status is -1 (success) once the file has been read, 1 (failure) until then.
package com.google.firebase.remoteconfig;

import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    private JsonObject values;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    private synchronized JsonObject values() {
        if (values == null) {
            String file = System.getProperty("remoteconfig.file", "stubs/remote-config.json");
            try (Reader reader = Files.newBufferedReader(Paths.get(file))) {
                values = JsonParser.parseReader(reader).getAsJsonObject();
            } catch (Exception e) {
                Log.w("FirebaseRemoteConfig", "cannot read " + file, e);
            }
        }
        return values;
    }

    public String getString(String key) {
        JsonElement value = values() == null ? null : values.get(key);
        if (value == null || value.isJsonNull()) {
            return "";
        }
        return value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    public FirebaseRemoteConfigInfo getInfo() {
        // Unlike the SDK, this never gives 0 (no fetch yet) or 2 (throttled).
        return () -> values() != null ? -1 : 1;
    }
}
