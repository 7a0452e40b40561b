/*
 * Drives the sticker feature end to end under Robolectric. A loopback HTTP server on a free port
 * serves pack zips and a tray image, TestEnv seeds the pack list as JSON, and the tests walk from
 * MainActivity's sticker list through the download screen to the content provider that serves a
 * saved pack. Downloads run through FileDownloader, whose service bindDownloadService wires into
 * the test application before any download. The @After method undoes that binding and the data
 * settings, because both outlive a single test. A separate test checks that a category model keeps
 * its fields through a Parcel.
 */
package com.quararo.gif;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.MessageSnapshotGate;
import com.liulishuo.filedownloader.message.MessageSnapshotFlow;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.quararo.gif.provider.StickerContentProvider;
import com.quararo.gif.stickers.ActivityDownloadSticker;
import com.quararo.gif.stickers.StickerCategoryModel;
import com.quararo.gif.stickers.StickerModel;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StickersTest {
    /**
     * Action that every offer-the-pack intent must carry; assertEnable checks it together with the
     * pack id, authority and name.
     */
    private static final String ENABLE = "com.whatsapp.intent.action.ENABLE_STICKER_PACK";

    /** Nine packs listed out of order: sorted, with ad slots after the 4th and 8th; p1 is downloaded. */
    @Test
    public void listDownloadShareAndAddToWhatsApp() throws Exception {
        // Maps request paths to response bodies; only /p1.zip and /tray.png exist, so serve
        // answers 404 for every other pack's zip and for t.png.
        Map<String, byte[]> files = new HashMap<>();
        // Each entry's content is its own name in UTF-8, so the provider reads later can compare
        // bytes with "p1/" + name.
        files.put("/p1.zip", zip("p1/one.webp", "p1/two.webp"));
        // With color 0, TestEnv.png draws a 16x16 red PNG; its file bytes are what the server
        // sends.
        files.put("/tray.png", Files.readAllBytes(TestEnv.png(new java.io.File(
                RuntimeEnvironment.getApplication().getCacheDir(), "tray.png"), 0).toPath()));
        HttpServer server = serve(files);
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            StringBuilder db = new StringBuilder("{\"WhatsSticker\":{");
            // Entries are written from 9 down to 1, so the list must sort by order. The separator
            // is "," except after i == 1, where "}}" closes the pack map and the root object.
            for (int i = 9; i >= 1; i--) {
                db.append(String.format("\"k%d\":{\"name\":\"Pack %d\",\"order\":%d,\"id\":\"p%d\",\"count\":2,"
                        + "\"turl\":\"%s/t.png\",\"url\":\"%s/t.png\",\"icon\":\"%s/tray.png\",\"zip\":\"%s/p%d.zip\","
                        + "\"size\":\"1 KB\",\"isads\":0}%s", i, i, i, i, base, base, base, base, i, i > 1 ? "," : "}}"));
            }
            TestEnv.database(db.toString());
            TestEnv.mediaStore();
            // Must run before the download tap so that FileDownloader finds a bound service.
            bindDownloadService();

            MainActivity main = TestEnv.start(MainActivity.class, null);
            shadowOf(main).clearNextStartedActivities(); // the permission request
            ((ViewPager2) main.findViewById(R.id.main_pager)).setCurrentItem(3, false);
            TestEnv.idleFor(500);
            RecyclerView list = main.findViewById(R.id.sticker_list);
            assertTrue(TestEnv.waitFor(() -> list.getAdapter() != null));
            // 9 packs plus 2 ad rows.
            assertEquals(11, list.getAdapter().getItemCount());
            for (int i = 0; i < 11; i++) {
                // Ad rows sit at 4 and 9: packs at 0-3, an ad, packs at 5-8, an ad, the last pack
                // at 10. Any view type other than 0 counts as an ad.
                assertEquals("position " + i, i == 4 || i == 9, list.getAdapter().getItemViewType(i) != 0);
            }
            TestEnv.idleFor(100);
            // After sorting, position 0 must hold Pack 1; the preceding idle lets layout bind its
            // view holder.
            View first = list.findViewHolderForAdapterPosition(0).itemView;
            assertEquals("Pack 1", ((android.widget.TextView) first.findViewById(R.id.sticker_title)).getText().toString());
            first.performClick();
            TestEnv.idle();
            Intent open = shadowOf(main).peekNextStartedActivity();
            assertEquals(ActivityDownloadSticker.class.getName(), open.getComponent().getClassName());
            assertEquals("p1", ((StickerModel) open.getSerializableExtra("KEY")).getId());
            // Launches the detail screen with the intent the list sent, so the serialized p1 model
            // reaches it.
            Activity detail = TestEnv.startNext(main);

            // Download, extract, show the grid and offer the pack; then the "add to WhatsApp" tap.
            detail.findViewById(R.id.action_button).performClick();
            // The first tap downloads, extracts and then offers the pack; await rather than
            // waitFor, because the download callbacks are posted ahead on the looper clock.
            assertTrue("pack offered", await(() -> shadowOf(detail).peekNextStartedActivity() != null));
            // getNextStartedActivity consumes the intent, so the check after the second tap sees
            // only what that tap starts.
            assertEnable(shadowOf(detail).getNextStartedActivity());
            RecyclerView grid = detail.findViewById(R.id.sticker_grid);
            assertEquals(View.VISIBLE, grid.getVisibility());
            assertEquals(2, grid.getAdapter().getItemCount());
            // A second tap once the pack is saved must offer the pack again.
            detail.findViewById(R.id.action_button).performClick();
            assertTrue(await(() -> shadowOf(detail).peekNextStartedActivity() != null));
            assertEnable(shadowOf(detail).getNextStartedActivity());

            // The provider serves the saved pack to WhatsApp.
            ContentResolver resolver = detail.getContentResolver();
            String content = "content://" + StickerContentProvider.AUTHORITY + "/";
            // The icon column holds the tray's file name, not a path.
            try (Cursor c = resolver.query(Uri.parse(content + "metadata/p1"), null, null, null, null)) {
                assertTrue(c.moveToFirst());
                assertEquals("Pack 1", c.getString(c.getColumnIndexOrThrow("sticker_pack_name")));
                assertEquals("tray.png", c.getString(c.getColumnIndexOrThrow("sticker_pack_icon")));
            }
            // Column 0 is a sticker's file name; reading its asset must return exactly that zip
            // entry's content.
            try (Cursor c = resolver.query(Uri.parse(content + "stickers/p1"), null, null, null, null)) {
                assertEquals(2, c.getCount());
                while (c.moveToNext()) {
                    String name = c.getString(0);
                    assertTrue(name, name.endsWith(".webp"));
                    assertArrayEquals(("p1/" + name).getBytes(StandardCharsets.UTF_8),
                            read(resolver, Uri.parse(content + "stickers_asset/p1/" + name)));
                }
            }
            // The tray is served from the same pack folder; only a non-empty body is checked.
            assertTrue(read(resolver, Uri.parse(content + "stickers_asset/p1/tray.png")).length > 0);

            // Sharing one sticker.
            TestEnv.idleFor(100);
            // Tapping the first grid image must start a chooser that wraps an ACTION_SEND carrying
            // a stream.
            grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.sticker_image).performClick();
            Intent chooser = shadowOf(detail).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        } finally {
            // Runs in finally, so a failed assertion still stops the server; 0 means no grace
            // period.
            server.stop(0);
        }
    }

    /** A pack tapped in dialog-mode ads opens when the ad flow closes, though the list's screen was destroyed meanwhile. */
    @Test
    public void packOpensAfterAdClosesOnDestroyedList() throws Exception {
        TestEnv.database("{\"WhatsSticker\":{\"k1\":{\"name\":\"Pack 1\",\"order\":1,\"id\":\"p1\",\"turl\":\"t.png\"}}}");
        // Enables dialog interstitials with an interval of 0, so the tap below goes through the ad
        // flow.
        TestEnv.remoteConfig("{\"Ads_dialog_Interstitial\":true,\"InterstitialAd_interval\":0,\"failed_in_re_ads_rurl\":\"no\"}");
        // Built with a controller rather than TestEnv.start, so the test can drive the activity to
        // destroyed.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        TestEnv.idle();
        shadowOf(main).clearNextStartedActivities(); // the permission request
        ((ViewPager2) main.findViewById(R.id.main_pager)).setCurrentItem(3, false);
        TestEnv.idleFor(500);
        RecyclerView list = main.findViewById(R.id.sticker_list);
        assertTrue(TestEnv.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null));
        list.findViewHolderForAdapterPosition(0).itemView.performClick(); // the ad loads
        // The activity is destroyed before the looper runs the ad's posted no-fill failure.
        controller.pause().stop().destroy();
        TestEnv.idle(); // no fill closes the ad flow
        // The start must still be recorded on the destroyed activity once the ad flow closes.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityDownloadSticker.class.getName(), open.getComponent().getClassName());
        assertEquals("p1", ((StickerModel) open.getSerializableExtra("KEY")).getId());
    }

    @Test
    public void categoryKeepsSizeAndCountThroughParcel() {
        StickerCategoryModel category = new StickerCategoryModel();
        category.setTitle("Cats");
        category.setSize("2 MB");
        category.setCount(7);
        Parcel parcel = Parcel.obtain();
        category.writeToParcel(parcel, 0);
        // Rewinds to the start; without it, createFromParcel would read from past the written
        // data.
        parcel.setDataPosition(0);
        StickerCategoryModel copy = StickerCategoryModel.CREATOR.createFromParcel(parcel);
        assertEquals("Cats", copy.getTitle());
        assertEquals("2 MB", copy.getSize());
        assertEquals(7, copy.getCount());
    }

    /** FileDownloader keeps its connection in statics, which outlive this test's application; so do the data settings. */
    @After
    public void unbindDownloadService() throws Exception {
        FileDownloader.getImpl().unBindService();
        // Activates empty values first, then clearData drops both properties, so the next test
        // starts with neither setting.
        TestEnv.remoteConfig("{}");
        TestEnv.clearData();
    }

    /** A pack whose zip is missing (404) or is no zip: the user is told, no grid, nothing offered to WhatsApp. */
    @Test
    public void downloadFailureIsReported() throws Exception {
        // An empty map, so every request, including the zip below, gets a 404.
        HttpServer server = serve(java.util.Collections.emptyMap());
        try {
            bindDownloadService();
            StickerModel model = new StickerModel();
            model.setId("missing");
            model.setName("missing");
            model.setZip("http://127.0.0.1:" + server.getAddress().getPort() + "/missing.zip");
            // Cleared so that a toast from an earlier test cannot satisfy the wait.
            ShadowToast.reset();
            Activity detail = TestEnv.start(ActivityDownloadSticker.class,
                    new Intent(RuntimeEnvironment.getApplication(), ActivityDownloadSticker.class).putExtra("KEY", model));
            detail.findViewById(R.id.action_button).performClick();
            assertTrue(await(() -> ShadowToast.getLatestToast() != null));
            // The message shown must carry the HTTP status.
            assertTrue(ShadowToast.getTextOfLatestToast().contains("404"));
            assertEquals(View.GONE, detail.findViewById(R.id.sticker_grid).getVisibility());
            // Null means the failed download started nothing.
            assertNull(shadowOf(detail).getNextStartedActivity());
        } finally {
            server.stop(0);
        }
    }

    /** As TestEnv.waitFor, but lets the main looper's clock run too: FileDownloader posts its callbacks 10 ms ahead. */
    private static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Deadline of 10 seconds; the final check's result is returned, so a timeout yields false.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Advances the looper clock 20 ms per round so callbacks posted ahead run, while the
            // sleep gives the download threads real time.
            TestEnv.idleFor(20);
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    private static void assertEnable(Intent intent) {
        assertEquals(ENABLE, intent.getAction());
        assertEquals("p1", intent.getStringExtra("sticker_pack_id"));
        assertEquals(StickerContentProvider.AUTHORITY, intent.getStringExtra("sticker_pack_authority"));
        assertEquals("Pack 1", intent.getStringExtra("sticker_pack_name"));
    }

    /** FileDownloader binds its service; the host answers with the service Robolectric builds. */
    private static void bindDownloadService() {
        Application app = RuntimeEnvironment.getApplication();
        Class<FileDownloadService.SeparateProcessService> type = FileDownloadService.SeparateProcessService.class;
        Intent intent = new Intent(app, type);
        // Robolectric answers bindService for this component with the binder of a service it built
        // and created.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
                Robolectric.buildService(type, intent).create().get().onBind(intent));
        // Both processes share one JVM here: the service took the snapshot flow the app reads; give it back.
        MessageSnapshotFlow.getImpl().setReceiver(new MessageSnapshotGate());
    }

    private static byte[] zip(String... names) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // try-with-resources closes the stream, which writes the archive's central directory;
        // reading the bytes inside the block would give an incomplete zip.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static byte[] read(ContentResolver resolver, Uri uri) throws Exception {
        try (InputStream in = resolver.openInputStream(uri)) {
            // Reads to the end; the stream is closed even when the read throws.
            return in.readAllBytes();
        }
    }

    private static HttpServer serve(Map<String, byte[]> files) throws Exception {
        // Port 0 picks a free port; a backlog of 0 leaves it to the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // Length -1 sends a 404 with no body; a 200 declares the exact body length.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            // Closing ends the exchange; without it the client would wait for more of the
            // response.
            exchange.close();
        });
        server.start();
        return server;
    }
}
