/*
 * Serves the in-memory image rows through the ContentProvider calls; query, update, delete,
 * getType and openFile all find their rows through select, which checks the URI and compares each
 * wanted column as a string.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the platform's MediaStore provider (authority "media") for runs under Robolectric,
 * which has none; the host registers it (the launcher and the tests). Images only, rows kept in
 * memory. URIs are content://media/VOLUME/images/media[/ID] for any volume ("external",
 * "external_primary", ...); ids are shared by all volumes, as all stand for the one external
 * storage. Each file lives where the platform keeps it: the storage root, then RELATIVE_PATH
 * (default "Pictures/"), then DISPLAY_NAME, unless the insert names its DATA path;
 * BUCKET_DISPLAY_NAME is the file's folder name. The storage root is the folder that holds the
 * public Pictures directory: Environment.getExternalStorageDirectory() on a device, whereas under
 * Robolectric that method names another folder than getExternalStoragePublicDirectory() uses, and
 * the app looks for its saved files under the latter. Selections are "COLUMN = ?" or "COLUMN = 'text'"
 * terms joined by AND; the sort order is one "COLUMN [ASC|DESC]" (default newest DATE_MODIFIED
 * first), ties broken by _ID the same way.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final String[] COLUMNS = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.DATE_MODIFIED,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.TITLE,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.RELATIVE_PATH,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.IS_PENDING,
            MediaStore.Images.Media.VOLUME_NAME,
    };
    private static final Pattern TERM =
            Pattern.compile("\\s*(\\w+)\\s*=\\s*(\\?|'((?:[^']|'')*)'|-?\\d+)\\s*");

    private final List<Map<String, Object>> rows = new ArrayList<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        checkImagesUri(uri, false);
        Map<String, Object> row = new HashMap<>();
        for (String key : values.keySet()) {
            row.put(key, values.get(key));
        }
        String displayName = values.getAsString(MediaStore.Images.Media.DISPLAY_NAME);
        File file;
        if (values.getAsString(MediaStore.Images.Media.DATA) != null) {
            file = new File(values.getAsString(MediaStore.Images.Media.DATA));
            if (displayName == null) {
                displayName = file.getName();
            }
        } else {
            if (displayName == null) {
                throw new IllegalArgumentException("An insert needs DISPLAY_NAME or DATA");
            }
            String relativePath = values.getAsString(MediaStore.Images.Media.RELATIVE_PATH);
            if (relativePath == null) {
                relativePath = Environment.DIRECTORY_PICTURES + "/";
            }
            // A name already in use gives the same file as the earlier item here, whereas the
            // platform gives a new item a unique name.
            file = new File(new File(storageRoot(), relativePath), displayName);
        }
        file.getParentFile().mkdirs();
        long id = nextId++;
        long now = System.currentTimeMillis() / 1000;
        row.put(MediaStore.Images.Media._ID, id);
        row.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        row.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
        row.put(MediaStore.Images.Media.RELATIVE_PATH, relativePath(file));
        row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
        row.put(MediaStore.Images.Media.DATE_ADDED, now);
        row.put(MediaStore.Images.Media.DATE_MODIFIED, now);
        row.put(MediaStore.Images.Media.VOLUME_NAME, uri.getPathSegments().get(0));
        if (!row.containsKey(MediaStore.Images.Media.IS_PENDING)) {
            row.put(MediaStore.Images.Media.IS_PENDING, 0);
        }
        rows.add(row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
                                     String[] selectionArgs, String sortOrder) {
        List<Map<String, Object>> found = select(uri, selection, selectionArgs);
        String sortColumn = MediaStore.Images.Media.DATE_MODIFIED;
        boolean descending = true;
        // Several columns or any other SQL ordering throw here, though the platform accepts them.
        if (sortOrder != null && !sortOrder.trim().isEmpty()) {
            String[] parts = sortOrder.trim().split("\\s+");
            if (parts.length > 2 || (parts.length == 2 && !parts[1].matches("(?i)ASC|DESC"))) {
                throw new IllegalArgumentException("Unsupported sort order: " + sortOrder);
            }
            sortColumn = parts[0];
            descending = parts.length == 2 && parts[1].equalsIgnoreCase("DESC");
        }
        final String column = sortColumn;
        Comparator<Map<String, Object>> order = (a, b) -> compareValues(a.get(column), b.get(column));
        order = order.thenComparing((a, b) -> compareValues(
                a.get(MediaStore.Images.Media._ID), b.get(MediaStore.Images.Media._ID)));
        found.sort(descending ? order.reversed() : order);
        String[] columns = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Map<String, Object> row : found) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row.get(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<Map<String, Object>> found = select(uri, selection, selectionArgs);
        long now = System.currentTimeMillis() / 1000;
        for (Map<String, Object> row : found) {
            // Only the row changes: a new DISPLAY_NAME or RELATIVE_PATH leaves DATA and the file
            // where they were, while the platform moves the file.
            for (String key : values.keySet()) {
                row.put(key, values.get(key));
            }
            row.put(MediaStore.Images.Media.DATE_MODIFIED, now);
        }
        return found.size();
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        List<Map<String, Object>> found = select(uri, selection, selectionArgs);
        for (Map<String, Object> row : found) {
            new File((String) row.get(MediaStore.Images.Media.DATA)).delete();
        }
        rows.removeAll(found);
        return found.size();
    }

    @Override
    public synchronized String getType(Uri uri) {
        checkImagesUri(uri, true);
        if (uri.getPathSegments().size() == 3) {
            return "vnd.android.cursor.dir/image";
        }
        List<Map<String, Object>> found = select(uri, null, null);
        return found.isEmpty() ? null : (String) found.get(0).get(MediaStore.Images.Media.MIME_TYPE);
    }

    /** Opens the item's file in the given mode ("r", "w", "rw", ...); writing creates it. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path;
        synchronized (this) {
            checkImagesUri(uri, true);
            List<Map<String, Object>> found = select(uri, null, null);
            if (uri.getPathSegments().size() != 4 || found.isEmpty()) {
                throw new FileNotFoundException("No item at " + uri);
            }
            path = (String) found.get(0).get(MediaStore.Images.Media.DATA);
        }
        File file = new File(path);
        int fileMode = ParcelFileDescriptor.parseMode(mode);
        if ((fileMode & ParcelFileDescriptor.MODE_CREATE) != 0) {
            file.getParentFile().mkdirs();
        }
        return ParcelFileDescriptor.open(file, fileMode);
    }

    private static File storageRoot() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile();
    }

    /** The folder of the file below the storage root, with a trailing slash. */
    private static String relativePath(File file) {
        String root = storageRoot().getAbsolutePath() + "/";
        String parent = file.getParentFile().getAbsolutePath() + "/";
        return parent.startsWith(root) ? parent.substring(root.length()) : null;
    }

    /** Accepts VOLUME/images/media, and VOLUME/images/media/ID when withId is true. */
    private static void checkImagesUri(Uri uri, boolean withId) {
        List<String> segments = uri.getPathSegments();
        boolean ok = (segments.size() == 3 || (withId && segments.size() == 4))
                && segments.get(1).equals("images") && segments.get(2).equals("media");
        if (ok && segments.size() == 4) {
            try {
                Long.parseLong(segments.get(3));
            } catch (NumberFormatException e) {
                ok = false;
            }
        }
        if (!ok) {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }

    private List<Map<String, Object>> select(Uri uri, String selection, String[] selectionArgs) {
        checkImagesUri(uri, true);
        Map<String, String> wanted = new HashMap<>();
        if (uri.getPathSegments().size() == 4) {
            wanted.put(MediaStore.Images.Media._ID, uri.getLastPathSegment());
        }
        if (selection != null && !selection.trim().isEmpty()) {
            int arg = 0;
            for (String term : selection.trim().split("(?i)\\s+AND\\s+")) {
                Matcher m = TERM.matcher(term);
                // OR, LIKE, IN or any condition other than equality throws here, though the
                // platform accepts any SQL condition.
                if (!m.matches()) {
                    throw new IllegalArgumentException("Unsupported selection: " + selection);
                }
                String value;
                if (m.group(2).equals("?")) {
                    value = selectionArgs[arg++];
                } else if (m.group(3) != null) {
                    value = m.group(3).replace("''", "'");
                } else {
                    value = m.group(2);
                }
                // A later term on a column replaces an earlier one, so "_ID = 1 AND _ID = 2" finds
                // the row with id 2 where SQL finds none; an _ID term also overrides the id in the
                // URI.
                wanted.put(m.group(1), value);
            }
        }
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            boolean matches = true;
            for (Map.Entry<String, String> term : wanted.entrySet()) {
                Object value = row.get(term.getKey());
                if (value == null || !String.valueOf(value).equals(term.getValue())) {
                    matches = false;
                }
            }
            if (matches) {
                found.add(row);
            }
        }
        return found;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }
}
