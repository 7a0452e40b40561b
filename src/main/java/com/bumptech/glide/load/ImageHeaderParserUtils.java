package com.bumptech.glide.load;

import buffer.ByteBuffers;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;

import pool.BufferPool;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import stream.PooledBufferedInputStream;

/**
 * Each public method asks the parsers in list order and returns the first answer other than -1 or
 * UNKNOWN. An empty list gives that "no answer" value.
 */
public abstract class ImageHeaderParserUtils {
  private interface h_2 {
    ImageHeaderParser.ImageType a(ImageHeaderParser imageHeaderParser) throws IOException;
  }

  private interface g_2 {
    int a(ImageHeaderParser imageHeaderParser) throws IOException;
  }

  /**
   * Every parser reads from a new FileInputStream over the rewinder's descriptor. rewinder.a() is
   * called again after each attempt, whether it succeeded or threw.
   */
  public static int a(List list, final ParcelFileDescriptorRewinder rewinder, final BufferPool arrayPool)
      throws IOException {
    return d(list, new g_2() {
      @Override 
      public int a(ImageHeaderParser imageHeaderParser) throws IOException {
        int orientation;
        PooledBufferedInputStream bufferedStream = null;
        try {
          bufferedStream = new PooledBufferedInputStream(new FileInputStream(rewinder.a().getFileDescriptor()), arrayPool);
          orientation = imageHeaderParser.getOrientation(bufferedStream, arrayPool);
        } catch (Throwable th) {
          // The stream is still null if opening the descriptor or building the stream threw, so
          // release is skipped.
          if (bufferedStream != null) {
            bufferedStream.release();
          }
          rewinder.a();
          throw th;
        }
        bufferedStream.release();
        rewinder.a();
        return orientation;
      }
    });
  }

  public static int b(List list, InputStream is, final BufferPool arrayPool)
      throws IOException {
    // A null stream gives -1, the same value as "no parser found an orientation".
    if (is == null) {
      return -1;
    }
    // mark/reset makes every parser start at the same byte. A stream without mark support is
    // wrapped in a pooled buffered stream first.
    if (!is.markSupported()) {
      is = new PooledBufferedInputStream(is, arrayPool);
    }
    // 5242880 = 5 × 1024 × 1024, a 5 MiB read limit. reset() may throw if a parser reads past it.
    is.mark(5242880);
    final InputStream invalidHeaderEncoder = is;
    return d(list, new g_2() {
      @Override
      public int a(ImageHeaderParser imageHeaderParser) throws IOException {
        int orientation;
        try {
          orientation = imageHeaderParser.getOrientation(invalidHeaderEncoder, arrayPool);
        } finally {
          // The reset is in finally, so the next parser starts at the mark even after one throws.
          invalidHeaderEncoder.reset();
        }
        return orientation;
      }
    });
  }

  public static int c(List list, final ByteBuffer byteBuffer, final BufferPool arrayPool)
      throws IOException {
    if (byteBuffer == null) {
      return -1;
    }
    return d(list, new g_2() {

      @Override

      public int a(ImageHeaderParser imageHeaderParser) throws IOException {
        int orientation;
        try {
          orientation = imageHeaderParser.getOrientation(byteBuffer, arrayPool);
          return orientation;
        } finally {
          // This runs in finally, after every parser, including one that throws.
          ByteBuffers.rewind(byteBuffer);
        }
      }
    });
  }

  /**
   * An exception from any parser propagates and stops the loop. Later parsers are not tried.
   */
  private static int d(List list, g_2 orientationParser) throws IOException {
    int orientation;

    int size = list.size();
    for (int i = 0; size > i; i++) {
      orientation = orientationParser.a((ImageHeaderParser) list.get(i));
        if (orientation != -1) {
          return orientation;
        }
    }
    return -1;
  }

  public static ImageHeaderParser.ImageType e(List list, final ParcelFileDescriptorRewinder rewinder, final BufferPool arrayPool) throws IOException {
    return h(list, new h_2() {
      @Override
      public ImageHeaderParser.ImageType a(ImageHeaderParser imageHeaderParser) throws IOException {
        ImageHeaderParser.ImageType imageType;

        PooledBufferedInputStream bufferedStream = null;
        try {
          bufferedStream = new PooledBufferedInputStream(new FileInputStream(rewinder.a().getFileDescriptor()), arrayPool);
          imageType = imageHeaderParser.getType(bufferedStream);
        } catch (Throwable th) {
          if (bufferedStream != null) {
            bufferedStream.release();
          }
          rewinder.a();
          throw th;
        }
        bufferedStream.release();
        rewinder.a();
        return imageType;
      }
    });
  }

  /**
   * A null stream gives UNKNOWN, the same value as "no parser recognised it".
   */
  public static ImageHeaderParser.ImageType f(List list, InputStream is, final BufferPool arrayPool) throws IOException {
    if (is == null) {
      return ImageHeaderParser.ImageType.UNKNOWN;
    }
    if (!is.markSupported()) {
      is = new PooledBufferedInputStream(is, arrayPool);
    }
    is.mark(5242880);
    final InputStream invalidHeaderEncoder = is;
    return h(list, new h_2() {
      @Override
      public ImageHeaderParser.ImageType a(ImageHeaderParser imageHeaderParser) throws IOException {
        ImageHeaderParser.ImageType imageType;
        try {
          imageType = imageHeaderParser.getType(invalidHeaderEncoder);
        } finally {
          invalidHeaderEncoder.reset();
        }
        return imageType;
      }
    });
  }

  public static ImageHeaderParser.ImageType g(List list, final ByteBuffer byteBuffer) throws IOException {
    if (byteBuffer == null) {
      return ImageHeaderParser.ImageType.UNKNOWN;
    }
    return h(list, new h_2() {
      @Override
      public ImageHeaderParser.ImageType a(ImageHeaderParser imageHeaderParser) throws IOException {
        ImageHeaderParser.ImageType imageType;
        try {
          imageType = imageHeaderParser.getType(byteBuffer);
        } finally {
          ByteBuffers.rewind(byteBuffer);
        }
        return imageType;
      }
    });
  }

  /**
   * Same first-match loop as d(), with UNKNOWN as the "no answer" value.
   */
  private static ImageHeaderParser.ImageType h(List list, h_2 imageTypeParser) throws IOException {
    int size = list.size();
    for (int i = 0; size > i; i++)
    {
      ImageHeaderParser.ImageType type = imageTypeParser.a((ImageHeaderParser) list.get(i));
      if (type != ImageHeaderParser.ImageType.UNKNOWN)
        return type;
    }

    return ImageHeaderParser.ImageType.UNKNOWN;
  }
}
