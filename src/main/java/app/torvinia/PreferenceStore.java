package app.torvinia;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The app's key-value store, one SharedPreferences file. Objects are kept as Base64 strings of
 * their Java serialization, so a cached list comes back with the classes of its elements.
 */
public class PreferenceStore {
    private static final String FILE_NAME = "app_preferences";

    /**
     * Set by init; used whenever a caller passes a null context.
     */
    private static Context appContext;

    public static void init(Context context) {
        // Holding the application context rather than the given one ties the store to the app's
        // lifetime.
        appContext = context.getApplicationContext();
    }

    private static SharedPreferences prefs(Context context) {
        // A null context needs init to have run first; otherwise this throws NullPointerException.
        return (context != null ? context : appContext).getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /** Returns "" when the key is missing. */
    public static String getString(Context context, String key) {
        // "" doubles as the missing marker, so a stored "" reads back the same as an absent key.
        return prefs(context).getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return prefs(context).getBoolean(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /** Stores a Serializable value (e.g. an ArrayList of beans) as a Base64 string. */
    public static void putObject(Context context, String key, Object value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            // The value and everything it holds must be Serializable. If not, the exception is
            // caught and nothing is stored, so the old value stays.
            out.writeObject(value);
            out.close();
            // NO_WRAP keeps the string on one line; getObject decodes with the same flag.
            putString(context, key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Returns null when the key is missing or its value cannot be read back. */
    public static Object getObject(Context context, String key) {
        String stored = getString(context, key);
        // A missing key and a failed read both give null, so callers cannot tell them apart.
        if (stored.equals("")) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(stored, Base64.NO_WRAP)));
            Object value = in.readObject();
            in.close();
            return value;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
