package com.google.firebase.remoteconfig;

import android.app.Application;
import android.content.res.XmlResourceParser;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Stand-in for the Firebase Remote Config SDK (com.google.firebase:firebase-config, not served by
 * any reachable registry). Defaults come from an XML resource (defaultsMap/entry/key/value);
 * fetchAndActivate() activates the JSON object in the file named by the system property
 * "firebase.remoteconfig" when it is set. A getter returns the activated value, else the default,
 * else "" / false / 0. Everything runs synchronously; nothing returns a Task, since no caller uses
 * one. getInstance() takes no Context, so the application is found through
 * ActivityThread.currentApplication(); there is one instance per application (a new Application,
 * as each Robolectric test makes, gets a fresh one), as the real SDK keeps one per FirebaseApp.
 */
public class FirebaseRemoteConfig {
    private static final Pattern TRUE_PATTERN =
            Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
    private static final Pattern FALSE_PATTERN =
            Pattern.compile("^(0|false|f|no|n|off|)$", Pattern.CASE_INSENSITIVE);

    private static FirebaseRemoteConfig instance;
    private static Application instanceApplication;

    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> activated = new HashMap<>();
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    public static synchronized FirebaseRemoteConfig getInstance() {
        Application application = currentApplicationOrNull();
        if (instance == null || application != instanceApplication) {
            instance = new FirebaseRemoteConfig();
            instanceApplication = application;
        }
        return instance;
    }

    /**
     * Stored only: the fetch interval and timeout have no effect here.
     */
    public void setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    /** Reads the defaults XML resource of the application (keys and values as strings). */
    public void setDefaultsAsync(int resourceId) {
        Map<String, String> read = new HashMap<>();
        try (XmlResourceParser parser = currentApplication().getResources().getXml(resourceId)) {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName())) {
                        if (key != null) {
                            read.put(key, value == null ? "" : value);
                        }
                        key = null;
                        value = null;
                    }
                    tag = null;
                } else if (event == XmlPullParser.TEXT && tag != null) {
                    if (tag.equals("key")) {
                        key = parser.getText();
                    } else if (tag.equals("value")) {
                        value = parser.getText();
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read remote config defaults " + resourceId, e);
        }
        defaults.clear();
        defaults.putAll(read);
    }

    /**
     * Activates the JSON object in the file named by "firebase.remoteconfig" (each value as its
     * string form, nested JSON as JSON text). Unset property or an unreadable file: the values
     * activated before stay.
     */
    public void fetchAndActivate() {
        String file = System.getProperty("firebase.remoteconfig");
        if (file == null) {
            return;
        }
        Map<String, String> fetched = new HashMap<>();
        try (Reader reader = new InputStreamReader(
                new FileInputStream(new File(file)), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, JsonElement> entry
                    : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                JsonElement value = entry.getValue();
                if (!value.isJsonNull()) {
                    fetched.put(entry.getKey(),
                            value.isJsonPrimitive() ? value.getAsString() : value.toString());
                }
            }
        } catch (Exception e) {
            // A bad file fails silently here; the SDK's fetch Task would fail.
            return;
        }
        activated = fetched;
    }

    public String getString(String key) {
        if (activated.containsKey(key)) {
            return activated.get(key);
        }
        if (defaults.containsKey(key)) {
            return defaults.get(key);
        }
        return "";
    }

    public boolean getBoolean(String key) {
        Boolean value = asBoolean(activated.get(key));
        if (value == null) {
            value = asBoolean(defaults.get(key));
        }
        return value != null && value;
    }

    public long getLong(String key) {
        Long value = asLong(activated.get(key));
        if (value == null) {
            value = asLong(defaults.get(key));
        }
        return value == null ? 0L : value;
    }

    private static Boolean asBoolean(String value) {
        if (value == null) {
            return null;
        }
        if (TRUE_PATTERN.matcher(value).matches()) {
            return true;
        }
        if (FALSE_PATTERN.matcher(value).matches()) {
            return false;
        }
        return null;
    }

    private static Long asLong(String value) {
        if (value == null) {
            return null;
        }
        try {
            return Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Application currentApplication() {
        Application application = currentApplicationOrNull();
        if (application == null) {
            throw new IllegalStateException("No application yet");
        }
        return application;
    }

    private static Application currentApplicationOrNull() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
