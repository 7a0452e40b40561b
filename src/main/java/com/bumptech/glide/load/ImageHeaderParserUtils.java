/*
 * Asks a list of image header parsers, one at a time in list order, for an image's orientation or
 * type, and returns the first real answer: any value but -1 for orientation, anything but UNKNOWN
 * for type. Each public overload wraps its source (a descriptor rewinder, an InputStream or a
 * ByteBuffer) in a reader that calls one parser and then puts the source back at its start, and
 * hands that reader to a shared loop. Because every attempt rewinds, each parser sees the same
 * bytes, and an exception from any parser ends the search.
 */
package com.bumptech.glide.load;

import com.bumptech.glide.util.ByteBufferUtil;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

public abstract class ImageHeaderParserUtils {
  /**
   * Implementations must leave the source back at its start on return, since the loop passes the
   * same source on to the next parser.
   */
  private interface TypeReader {
    ImageHeaderParser.ImageType getTypeAndRewind(ImageHeaderParser imageHeaderParser) throws IOException;
  }

  private interface OrientationReader {
    int getOrientationAndRewind(ImageHeaderParser imageHeaderParser) throws IOException;
  }

  /**
   * Every parser reads from a new FileInputStream over the rewinder's descriptor. rewinder.rewindAndGet() is
   * called again after each attempt, whether it succeeded or threw.
   */
  public static int getOrientation(List list, final ParcelFileDescriptorRewinder rewinder, final ArrayPool arrayPool)
      throws IOException {
    return getOrientationInternal(list, new OrientationReader() {
      @Override 
      public int getOrientationAndRewind(ImageHeaderParser imageHeaderParser) throws IOException {
        int orientation;
        RecyclableBufferedInputStream bufferedStream = null;
        try {
          // The descriptor is rewound before each read, then wrapped in a fresh FileInputStream
          // and a buffered stream whose buffer comes from arrayPool.
          bufferedStream = new RecyclableBufferedInputStream(new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), arrayPool);
          orientation = imageHeaderParser.getOrientation(bufferedStream, arrayPool);
        } catch (Throwable th) {
          // Null when rewindAndGet() or a stream constructor threw, so there is no buffer to give
          // back.
          if (bufferedStream != null) {
            bufferedStream.release();
          }
          rewinder.rewindAndGet();
          // Rethrown after the rewind, so the exception leaves getOrientationInternal() and the
          // remaining parsers are not tried.
          throw th;
        }
        bufferedStream.release();
        rewinder.rewindAndGet();
        return orientation;
      }
    });
  }

  public static int getOrientation(List list, InputStream is, final ArrayPool arrayPool)
      throws IOException {
    // A null stream gives -1, the same value as no parser finding an orientation.
    if (is == null) {
      return -1;
    }
    // Parsers are reset to a mark between attempts, so a stream without mark support is wrapped in
    // a buffered one.
    if (!is.markSupported()) {
      is = new RecyclableBufferedInputStream(is, arrayPool);
    }
    // Read limit for reset(): a parser that reads more than 5242880 bytes past this mark can make
    // reset() throw an IOException, which ends the search.
    is.mark(5242880);
    final InputStream markedStream = is;
    return getOrientationInternal(list, new OrientationReader() {
      @Override
      public int getOrientationAndRewind(ImageHeaderParser imageHeaderParser) throws IOException {
        int orientation;
        try {
          orientation = imageHeaderParser.getOrientation(markedStream, arrayPool);
        } finally {
          // In finally so the stream is back at the mark even when this parser throws.
          markedStream.reset();
        }
        return orientation;
      }
    });
  }

  public static int getOrientation(List list, final ByteBuffer byteBuffer, final ArrayPool arrayPool)
      throws IOException {
    if (byteBuffer == null) {
      return -1;
    }
    return getOrientationInternal(list, new OrientationReader() {

      @Override

      public int getOrientationAndRewind(ImageHeaderParser imageHeaderParser) throws IOException {
        int orientation;
        try {
          orientation = imageHeaderParser.getOrientation(byteBuffer, arrayPool);
          return orientation;
        } finally {
          // Rewinds the buffer after every attempt, whether the parser returned or threw.
          ByteBufferUtil.rewind(byteBuffer);
        }
      }
    });
  }

  /**
   * Stops at the first value other than -1. For example, with parsers [A, B, C] where A gives -1
   * and B gives 6, the result is 6 and C is never called; an empty list gives -1.
   */
  private static int getOrientationInternal(List list, OrientationReader reader) throws IOException {
    int orientation;

    int size = list.size();
    for (int i = 0; size > i; i++) {
      orientation = reader.getOrientationAndRewind((ImageHeaderParser) list.get(i));
        if (orientation != -1) {
          return orientation;
        }
    }
    return -1;
  }

  /**
   * Same per-attempt steps as the descriptor overload of getOrientation(), but the parser's
   * getType() is given only the stream.
   */
  public static ImageHeaderParser.ImageType getType(List list, final ParcelFileDescriptorRewinder rewinder, final ArrayPool arrayPool) throws IOException {
    return getTypeInternal(list, new TypeReader() {
      @Override
      public ImageHeaderParser.ImageType getTypeAndRewind(ImageHeaderParser imageHeaderParser) throws IOException {
        ImageHeaderParser.ImageType imageType;

        RecyclableBufferedInputStream bufferedStream = null;
        try {
          bufferedStream = new RecyclableBufferedInputStream(new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), arrayPool);
          imageType = imageHeaderParser.getType(bufferedStream);
        } catch (Throwable th) {
          if (bufferedStream != null) {
            bufferedStream.release();
          }
          rewinder.rewindAndGet();
          throw th;
        }
        bufferedStream.release();
        rewinder.rewindAndGet();
        return imageType;
      }
    });
  }

  public static ImageHeaderParser.ImageType getType(List list, InputStream is, final ArrayPool arrayPool) throws IOException {
    // A null stream gives UNKNOWN, the same as no parser recognising the data.
    if (is == null) {
      return ImageHeaderParser.ImageType.UNKNOWN;
    }
    if (!is.markSupported()) {
      is = new RecyclableBufferedInputStream(is, arrayPool);
    }
    // Same read limit and reset rule as the InputStream overload of getOrientation().
    is.mark(5242880);
    final InputStream markedStream = is;
    return getTypeInternal(list, new TypeReader() {
      @Override
      public ImageHeaderParser.ImageType getTypeAndRewind(ImageHeaderParser imageHeaderParser) throws IOException {
        ImageHeaderParser.ImageType imageType;
        try {
          imageType = imageHeaderParser.getType(markedStream);
        } finally {
          markedStream.reset();
        }
        return imageType;
      }
    });
  }

  public static ImageHeaderParser.ImageType getType(List list, final ByteBuffer byteBuffer) throws IOException {
    if (byteBuffer == null) {
      return ImageHeaderParser.ImageType.UNKNOWN;
    }
    return getTypeInternal(list, new TypeReader() {
      @Override
      public ImageHeaderParser.ImageType getTypeAndRewind(ImageHeaderParser imageHeaderParser) throws IOException {
        ImageHeaderParser.ImageType imageType;
        try {
          imageType = imageHeaderParser.getType(byteBuffer);
        } finally {
          // Rewinds after each attempt so the next parser reads the buffer from the start.
          ByteBufferUtil.rewind(byteBuffer);
        }
        return imageType;
      }
    });
  }

  /**
   * Same first-match loop as getOrientationInternal(), with UNKNOWN as the "no answer" value.
   */
  private static ImageHeaderParser.ImageType getTypeInternal(List list, TypeReader reader) throws IOException {
    int size = list.size();
    for (int i = 0; size > i; i++)
    {
      ImageHeaderParser.ImageType type = reader.getTypeAndRewind((ImageHeaderParser) list.get(i));
      if (type != ImageHeaderParser.ImageType.UNKNOWN)
        return type;
    }

    return ImageHeaderParser.ImageType.UNKNOWN;
  }
}
