/*
 * A Glide Key that stores option values in an ArrayMap, where an option that was never set reads
 * as its default value. updateDiskCacheKey feeds every stored entry, in map order, into the digest
 * through Option.update; equals and hashCode compare the map, whose hash CachedHashCodeArrayMap
 * caches between changes. set and remove return this so calls can be chained.
 */
package request;

import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.util.CachedHashCodeArrayMap;

import java.security.MessageDigest;

public final class Options implements Key {
    private final ArrayMap<Option<?>, Object> values = new CachedHashCodeArrayMap();

    private static <T> void updateDigestEntry(
            Option<T> key,
            Object value,
            MessageDigest messageDigest) {
        // The unchecked cast depends on set having paired each key with a value of that key's
        // type.
        key.update((T) value, messageDigest);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        for (int i = 0; i < values.size(); i++) {
            Option<?> key = values.keyAt(i);
            Object value = values.valueAt(i);
            updateDigestEntry(key, value, messageDigest);
        }
    }

    public <T> Object get(Option<T> key) {
        // Testing containsKey rather than null lets an explicitly stored null differ from an unset
        // option.
        return values.containsKey(key) ? values.get(key) : key.getDefaultValue();
    }

    public void putAll(Options options) {
        values.putAll((SimpleArrayMap<Option<?>, Object>) options.values);
    }

    public Options remove(Option<?> key) {
        values.remove(key);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Options) {
            Options other = (Options) o;
            return values.equals(other.values);
        }
        return false;
    }

    public <T> Options set(
            Option<T> key, T value) {
        values.put(key, value);
        return this;
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return "Options{" + "values=" + values + '}';
    }
}
