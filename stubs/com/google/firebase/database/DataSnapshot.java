package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Firebase Realtime Database SDK's DataSnapshot (not served by any reachable
 * registry): an immutable view of one JSON node. Children come in document order; the children of
 * a JSON array have the keys "0", "1", ... Null values and empty objects or arrays do not exist,
 * as in Firebase.
 */
public class DataSnapshot {
    private static final Gson GSON = new Gson();

    private final String key;
    private final JsonElement node;

    DataSnapshot(String key, JsonElement node) {
        this.key = key;
        this.node = node;
    }

    /** The child of a JSON object by name or of a JSON array by index; null when absent. */
    static JsonElement childElement(JsonElement node, String key) {
        if (node != null && node.isJsonObject()) {
            return node.getAsJsonObject().get(key);
        }
        if (node != null && node.isJsonArray()) {
            JsonArray array = node.getAsJsonArray();
            try {
                // Keys such as "01" or "+1" reach index 1 here; in Firebase they are keys of their
                // own.
                int index = Integer.parseInt(key);
                return index >= 0 && index < array.size() ? array.get(index) : null;
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static boolean exists(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return false;
        }
        if (element.isJsonObject()) {
            return element.getAsJsonObject().size() > 0;
        }
        if (element.isJsonArray()) {
            return element.getAsJsonArray().size() > 0;
        }
        return true;
    }

    public boolean exists() {
        return exists(node);
    }

    /** The last segment of the path; null at the root. */
    public String getKey() {
        return key;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node != null && node.isJsonObject()) {
            // Document order; Firebase orders children by key unless a query says otherwise.
            for (Map.Entry<String, JsonElement> entry : node.getAsJsonObject().entrySet()) {
                if (exists(entry.getValue())) {
                    children.add(new DataSnapshot(entry.getKey(), entry.getValue()));
                }
            }
        } else if (node != null && node.isJsonArray()) {
            JsonArray array = node.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                if (exists(array.get(i))) {
                    children.add(new DataSnapshot(String.valueOf(i), array.get(i)));
                }
            }
        }
        return children;
    }

    /** Plain Java: Map, List, String, Long (integers), Double, Boolean; null when absent. */
    public Object getValue() {
        return exists() ? toJava(node) : null;
    }

    /** The node mapped onto the class's fields by name (Gson); null when absent. */
    public <T> T getValue(Class<T> valueType) {
        // Gson fills fields by name only; Firebase's mapper also uses setters and @PropertyName.
        return exists() ? GSON.fromJson(node, valueType) : null;
    }

    private static Object toJava(JsonElement element) {
        if (element.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                if (exists(entry.getValue())) {
                    map.put(entry.getKey(), toJava(entry.getValue()));
                }
            }
            return map;
        }
        if (element.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement item : element.getAsJsonArray()) {
                list.add(exists(item) ? toJava(item) : null);
            }
            return list;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            BigDecimal number = primitive.getAsBigDecimal();
            try {
                return number.longValueExact();
            } catch (ArithmeticException e) {
                return number.doubleValue();
            }
        }
        return primitive.getAsString();
    }
}
