package request;

import java.security.MessageDigest;

/**
 * Two Options are equal, and hash alike, exactly when they hold the same key/value pairs; keys
 * without a value fall back to their defaults in get.
 */
public final class Options implements Key {
    private final androidx.collection.a_2<Option<?>, Object> values = new b3.b_2();

    private static <T> void updateDigestEntry(
            Option<T> key,
            Object value,
            MessageDigest messageDigest) {
        key.update(value, messageDigest);
    }

    /**
     * Each entry feeds its own bytes to the digest in map iteration order, so the resulting cache
     * key depends on that order staying stable for equal contents.
     */
    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        for (int i = 0; i < values.size(); i++) {
            Option<?> key = values.i(i);
            Object value = values.m(i);
            updateDigestEntry(key, value, messageDigest);
        }
    }

    /**
     * A key that was never set returns its default value instead of null; a key explicitly set to
     * null returns null.
     */
    public <T> Object get(Option<T> key) {
        return values.containsKey(key) ? values.get(key) : key.getDefaultValue();
    }

    /**
     * Entries from the other Options overwrite entries here that use the same key.
     */
    public void putAll(Options options) {
        values.j(options.values);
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
