/*
 * Checks library pieces on their own, with no app screens. It covers Glide's header parser utils
 * against a byte-counting parser, a real Glide decode under Robolectric, FitBitmapTransform, and
 * the JPEG transcoder. It also covers MediaUtils' progress dialog, UriHolder serialization,
 * Options equality and HttpRequestException messages. The tests share only the Parser helper.
 */
package com.quararo.gif;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import app.torvinia.FitBitmapTransform;
import app.torvinia.MediaUtils;
import app.torvinia.UriHolder;
import app.transform.BitmapBytesTranscoder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.ImageHeaderParser.ImageType;
import com.bumptech.glide.load.ImageHeaderParserUtils;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.engine.bitmap_recycle.LruArrayPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import request.HttpRequestException;
import request.Options;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {

    /** Knows an image whose first byte is {@code first}; always reads four bytes. */
    static class Parser implements ImageHeaderParser {
        /**
         * first is the byte to match, type and orientation are the answers on a match.
         */
        final int first; final ImageType type; final int orientation;
        Parser(int first, ImageType type, int orientation) { this.first = first; this.type = type; this.orientation = orientation; }
        /**
         * Every call consumes four bytes, matched or not, so a later parser only sees byte 0 if
         * the utils rewind between parsers.
         */
        boolean knows(InputStream is) throws IOException { int b = is.read(); is.skip(3); return b == first; }
        /**
         * Masking with 0xFF compares 0x89 as 137 rather than -119; the position is always moved to
         * 4 to mimic a parser that read ahead.
         */
        boolean knows(ByteBuffer buf) { int b = buf.get() & 0xFF; buf.position(4); return b == first; }
        public ImageType getType(InputStream is) throws IOException { return knows(is) ? type : ImageType.UNKNOWN; }
        public ImageType getType(ByteBuffer buf) { return knows(buf) ? type : ImageType.UNKNOWN; }
        /**
         * -1 is the answer when the header is not recognised.
         */
        public int getOrientation(InputStream is, ArrayPool pool) throws IOException { return knows(is) ? orientation : -1; }
        public int getOrientation(ByteBuffer buf, ArrayPool pool) { return knows(buf) ? orientation : -1; }
    }

    @Test
    public void headerParserUtilsAsksParsersInOrderFromTheStart() throws Exception {
        // The first parser reads past the start and knows nothing; the second must see byte 0 again
        // and wins over the third.
        List<ImageHeaderParser> parsers = Arrays.asList(new Parser(0x00, ImageType.JPEG, 3),
                new Parser(0x89, ImageType.PNG, 6), new Parser(0x89, ImageType.GIF, 8));
        // The first byte 0x89 matches the second and third parsers, while the first parser looks
        // for 0x00.
        byte[] header = {(byte) 0x89, 'P', 'N', 'G', 0, 0};
        ArrayPool pool = new LruArrayPool();
        // With mark unsupported, rewinding between parsers cannot rely on the stream's own mark.
        InputStream noMark = new FilterInputStream(new ByteArrayInputStream(header)) {
            @Override public boolean markSupported() { return false; }
        };
        // PNG comes back: the second parser sees 0x89 after the first consumed four bytes, and it
        // wins because it is asked before the GIF parser.
        assertEquals(ImageType.PNG, ImageHeaderParserUtils.getType(parsers, noMark, pool));
        assertEquals(6, ImageHeaderParserUtils.getOrientation(parsers, new ByteArrayInputStream(header), pool));
        assertEquals(ImageType.PNG, ImageHeaderParserUtils.getType(parsers, ByteBuffer.wrap(header)));
        assertEquals(6, ImageHeaderParserUtils.getOrientation(parsers, ByteBuffer.wrap(header), pool));
        // With only the first parser, nothing matches and UNKNOWN comes back.
        assertEquals(ImageType.UNKNOWN, ImageHeaderParserUtils.getType(parsers.subList(0, 1), ByteBuffer.wrap(header)));
        // A null stream gives UNKNOWN and -1 rather than an exception.
        assertEquals(ImageType.UNKNOWN, ImageHeaderParserUtils.getType(parsers, (InputStream) null, pool));
        assertEquals(-1, ImageHeaderParserUtils.getOrientation(parsers, (InputStream) null, pool));
    }

    @Test
    public void glideDecodesAPngThroughTheInTreeHeaderParserUtils() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File png = TestEnv.png(new File(activity.getCacheDir(), "red.png"), Color.RED);
        ImageView view = new ImageView(activity);
        // A fixed 64 by 64 size gives Glide a target size to load into.
        activity.setContentView(view, new android.view.ViewGroup.LayoutParams(64, 64));
        Glide.with(activity).load(png).into(view);
        assertTrue(TestEnv.waitFor(() -> view.getDrawable() instanceof BitmapDrawable));
        assertEquals(Color.RED, ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0));
    }

    @Test
    public void fitTransformAndJpegEncoder() {
        Bitmap wide = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        // 400x200 fitted into 100x100 scales by 0.25 to 100x50; the 999 target sizes passed here
        // do not change the result.
        Bitmap fit = new FitBitmapTransform(100, 100).transform(new BitmapPoolAdapter(), wide, 999, 999);
        assertEquals(100, fit.getWidth());
        assertEquals(50, fit.getHeight());
        Bitmap tall = Bitmap.createBitmap(10, 20, Bitmap.Config.ARGB_8888);
        // A small bitmap is scaled up: 10x20 times 5 gives 50x100.
        fit = new FitBitmapTransform(100, 100).transform(new BitmapPoolAdapter(), tall, 1, 1);
        assertEquals(50, fit.getWidth());
        assertEquals(100, fit.getHeight());

        byte[] jpeg = (byte[]) new BitmapBytesTranscoder().transcode(
                new BitmapResource(wide, new BitmapPoolAdapter()), new com.bumptech.glide.load.Options()).get();
        // JPEG data starts with the bytes 0xFF 0xD8.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }

    @Test
    public void secondProgressDialogDoesNotStrandTheFirst() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The dialog is shown twice before one dismiss; every dialog ever shown must be closed
        // afterwards.
        MediaUtils.showProgressDialog(activity, 3);
        MediaUtils.showProgressDialog(activity, 3);
        MediaUtils.dismissProgressDialog();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void uriHolderSerializes() throws Exception {
        UriHolder holder = new UriHolder();
        holder.setUri(Uri.parse("content://media/external/images/media/7"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A round trip through Java serialization must give back a uri equal to the one stored.
        new ObjectOutputStream(bytes).writeObject(holder);
        Object back = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(holder.getUri(), ((UriHolder) back).getUri());
    }

    @Test
    public void requestOptionsAndHttpRequestException() {
        // size has default 7; name has no default.
        Option<Integer> size = Option.memory("size", 7);
        Option<String> name = Option.memory("name");
        Options a = new Options();
        // An option never set reads as its default.
        assertEquals(7, a.get(size));
        a.set(size, 1).set(name, "a");
        // The same values set in the opposite order must give equal Options with equal hashes.
        Options b = new Options().set(name, "a").set(size, 1);
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        // set changes b in place and returns it, which is what the chained calls rely on.
        b.set(size, 2);
        assertNotEquals(a, b);
        // putAll copies b's values over a's, so size becomes 2 and the two are equal again.
        a.putAll(b);
        assertEquals(2, a.get(size));
        assertEquals(b, a);
        assertEquals(b.hashCode(), a.hashCode());

        // The message is the given text followed by ", status code: " and the code; without text
        // it starts with "Http request failed".
        assertEquals("Timeout, status code: 504", new HttpRequestException("Timeout", 504).getMessage());
        assertEquals("Http request failed, status code: 404", new HttpRequestException(404).getMessage());
    }
}
