/*
 * Answers WhatsApp's sticker queries from the packs saved with Paper. Every lookup rereads the
 * whole "sticker_packs" list, so newly saved packs show up without a restart. A UriMatcher sorts
 * each URI into one of four cases: query returns pack or sticker rows as MatrixCursors,
 * openAssetFile opens the tray icon or one sticker file, and getType gives the MIME type. Files
 * are served only if a saved pack lists them, and writes throw.
 */
package com.quararo.gif.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.quararo.gif.stickers.Sticker;
import com.quararo.gif.stickers.StickerPack;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import io.paperdb.Paper;

/**
 * Serves the sticker packs saved with Paper under "sticker_packs" to WhatsApp, following its
 * sticker content-provider contract: content://AUTHORITY/metadata (every pack),
 * /metadata/<id> (one pack), /stickers/<id> (its stickers) and the files at
 * /stickers_asset/<id>/<file>, read from files/stickers_asset/<id>/ (the tray icon from its
 * "try" folder).
 */
public class StickerContentProvider extends ContentProvider {
    /**
     * Must match the authority declared for this provider, since every URI registered below is
     * built on it.
     */
    public static final String AUTHORITY = "com.quararo.gif.provider.StickerContentProvider";

    /**
     * Column names and their order must match the values added row by row in query; a mismatch
     * shifts values into the wrong columns.
     */
    private static final String[] PACK_COLUMNS = {"sticker_pack_identifier", "sticker_pack_name",
            "sticker_pack_publisher", "sticker_pack_icon", "android_play_store_link", "ios_app_download_link",
            "sticker_pack_publisher_email", "sticker_pack_publisher_website", "sticker_pack_privacy_policy_website",
            "sticker_pack_license_agreement_website", "image_data_version", "whatsapp_will_not_cache_stickers",
            "animated_sticker_pack"};
    private static final String[] STICKER_COLUMNS = {"sticker_file_name", "sticker_emoji"};

    /**
     * Match codes returned by MATCHER for the four URI shapes; NO_MATCH (-1) means none of them.
     */
    private static final int METADATA = 1;
    private static final int METADATA_SINGLE_PACK = 2;
    private static final int STICKERS = 3;
    private static final int STICKERS_ASSET = 4;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "metadata", METADATA);
        MATCHER.addURI(AUTHORITY, "metadata/*", METADATA_SINGLE_PACK);
        MATCHER.addURI(AUTHORITY, "stickers/*", STICKERS);
        // The two wildcards are the pack id and the file name, which openAssetFile reads as path
        // segments 1 and 2.
        MATCHER.addURI(AUTHORITY, "stickers_asset/*/*", STICKERS_ASSET);
    }

    @Override
    public boolean onCreate() {
        // Paper must be set up before getPacks reads from it, and a provider can be created before
        // any activity.
        Paper.init(getContext());
        return true;
    }

    private List<StickerPack> getPacks() {
        // With nothing saved yet this returns an empty list, so queries return empty cursors
        // rather than failing.
        return Paper.book().read("sticker_packs", new ArrayList<StickerPack>());
    }

    /**
     * Linear search by packId; returns null when no saved pack has that id, which callers treat as
     * nothing to serve.
     */
    private StickerPack findPack(String id) {
        for (StickerPack pack : getPacks()) {
            if (pack.packId.equals(id)) {
                return pack;
            }
        }
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int code = MATCHER.match(uri);
        // Both metadata URIs share one cursor shape; the single-pack form keeps only the row whose
        // id equals the last path segment.
        if (code == METADATA || code == METADATA_SINGLE_PACK) {
            MatrixCursor cursor = new MatrixCursor(PACK_COLUMNS);
            for (StickerPack pack : getPacks()) {
                if (code == METADATA || pack.packId.equals(uri.getLastPathSegment())) {
                    // The iOS link is always empty, image_data_version is always "1" and caching
                    // is never disabled; animated is 1 only when the pack's flag is exactly "1".
                    cursor.addRow(new Object[]{pack.packId, pack.name, pack.publisher, pack.trayImageFile,
                            pack.androidPlayStoreLink, "", pack.publisherEmail, pack.publisherWebsite,
                            pack.privacyPolicyWebsite, pack.licenseAgreementWebsite, "1", 0,
                            "1".equals(pack.animatedStickerPack) ? 1 : 0});
                }
            }
            return cursor;
        } else if (code == STICKERS) {
            MatrixCursor cursor = new MatrixCursor(STICKER_COLUMNS);
            StickerPack pack = findPack(uri.getLastPathSegment());
            // An unknown id or a pack with no sticker list gives an empty cursor, not an error.
            if (pack != null && pack.stickers != null) {
                for (Sticker sticker : pack.stickers) {
                    // Emojis are joined with commas, so ["😀","😂"] becomes "😀,😂".
                    cursor.addRow(new Object[]{sticker.imageFileName, TextUtils.join(",", sticker.emojis)});
                }
            }
            return cursor;
        }
        // Reached for NO_MATCH and for the asset URI, which is served by openAssetFile instead.
        throw new IllegalArgumentException("Unknown URI: " + uri);
    }

    /** Opens a sticker or the tray icon of a saved pack; other names are not served. */
    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != STICKERS_ASSET) {
            throw new FileNotFoundException("Unknown URI: " + uri);
        }
        // For stickers_asset/p1/a.webp the segments are [stickers_asset, p1, a.webp], giving id p1
        // and file a.webp.
        List<String> segments = uri.getPathSegments();
        String id = segments.get(1);
        String fileName = segments.get(2);
        StickerPack pack = findPack(id);
        // All of a pack's files sit under files/stickers_asset/<id>/ in app storage.
        File packDir = new File(getContext().getFilesDir(), "stickers_asset/" + id);
        File file = null;
        // The tray icon is checked first and read from the pack's "try" subfolder; sticker files
        // sit directly in the pack folder.
        if (pack != null && fileName.equals(pack.trayImageFile)) {
            file = new File(packDir, "try/" + fileName);
        } else if (pack != null && pack.stickers != null) {
            for (Sticker sticker : pack.stickers) {
                if (fileName.equals(sticker.imageFileName)) {
                    file = new File(packDir, fileName);
                }
            }
        }
        // A file name not listed in the matched pack, or an unknown pack id, is refused before
        // anything is opened.
        if (file == null) {
            throw new FileNotFoundException("Not in a saved pack: " + uri);
        }
        // Opened read-only from offset 0 with unknown length, so the reader takes the whole file.
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case METADATA:
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + ".metadata";
            case METADATA_SINGLE_PACK:
                return "vnd.android.cursor.item/vnd." + AUTHORITY + ".metadata";
            case STICKERS:
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + ".stickers";
            case STICKERS_ASSET:
                // Only the file extension decides: .png gives image/png and any other name is
                // reported as image/webp.
                return uri.getLastPathSegment().endsWith(".png") ? "image/png" : "image/webp";
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The provider is read-only; insert, delete and update all throw.
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }
}
