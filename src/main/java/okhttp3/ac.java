package okhttp3;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nullable;

import okhttp3.internal.Util;
import okio.Buffer;
import okio.BufferedSource;

/**
 * close() closes the source returned by c(). d() hands out one cached Reader for the life of the
 * object.
 */
public abstract class ac implements Closeable {
    private Reader a_5;

    @Nullable
    public abstract MediaType a();

    public abstract long b();

    public abstract BufferedSource c();

    /**
     * Only source is null-checked. mediaTypes may be null, and contentLength is returned exactly
     * as given.
     */
    public static ac a(@Nullable final MediaType mediaTypes, final long contentLength, final BufferedSource source) {
        if (source == null) {
            throw new NullPointerException("source == null");
        } else {
            return new ac() {
                @Override
                public MediaType a() {
                    return mediaTypes;
                }

                @Override
                public long b() {
                    return contentLength;
                }

                @Override
                public BufferedSource c() {
                    return source;
                }
            };
        }
    }

    public static ac a(@Nullable MediaType mediaType, byte[] content) {
        // Reports content.length as the length.
        Buffer buffer = new Buffer().write(content);
        return a(mediaType, content.length, buffer);
    }

    private Charset e() {
        MediaType contentTypes = a();
        // Without a media type, UTF-8 is used directly. Otherwise it is passed to contentTypes.charset.
        return contentTypes != null ? contentTypes.charset(StandardCharsets.UTF_8) : StandardCharsets.UTF_8;
    }

    /**
     * Every call returns the same Reader, so later reads continue where earlier ones stopped.
     */
    public final Reader d() {
        Reader reader = this.a_5;
        if (reader == null) {
            reader = new a_2(this.c(), this.e());
            this.a_5 = reader;
        }

        return reader;
    }

    @Override
    public void close() {
        Util.closeQuietly(this.c());
    }

    static final class a_2 extends Reader {
        private final Charset b;
        private boolean c;
        private Reader d;
        private final BufferedSource a;

        a_2(BufferedSource source, Charset charset) {
            this.a = source;
            this.b = charset;
        }

        @Override
        public void close() throws IOException {
            // Marked closed before closing, so later reads fail even if closing throws.
            this.c = true;

            // Only one of the two is closed: the decoding reader if a read created it, or the
            // source otherwise.
            if (this.d != null) {
                this.d.close();
            } else {
                this.a.close();
            }
        }

        @Override
        public int read(char[] cBuf, int offset, int byteCount) throws IOException {
            if (this.c) {
                throw new IOException("Stream closed");
            } else {
                Reader reader = this.d;

                // Opens the decoding reader lazily on first read
                if (reader == null) {
                    // The charset is chosen from the source and b on the first read and stays
                    // fixed after that.
                    Charset charset = Util.bomAwareCharset(this.a, this.b);
                    reader = new InputStreamReader(this.a.inputStream(), charset);
                    this.d = reader;
                }

                return reader.read(cBuf, offset, byteCount);
            }
        }
    }

}
