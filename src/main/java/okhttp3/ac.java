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
 * close() closes the source returned by source(). charStream() hands out one cached Reader for
 * the life of the object.
 */
public abstract class ac implements Closeable {
    private Reader reader;

    @Nullable
    public abstract MediaType contentType();

    public abstract long contentLength();

    public abstract BufferedSource source();

    /**
     * Only source is null-checked. mediaType may be null, and contentLength is returned exactly
     * as given.
     */
    public static ac create(@Nullable final MediaType mediaType, final long contentLength, final BufferedSource source) {
        if (source == null) {
            throw new NullPointerException("source == null");
        } else {
            return new ac() {
                @Override
                public MediaType contentType() {
                    return mediaType;
                }

                @Override
                public long contentLength() {
                    return contentLength;
                }

                @Override
                public BufferedSource source() {
                    return source;
                }
            };
        }
    }

    public static ac create(@Nullable MediaType mediaType, byte[] content) {
        // Reports content.length as the length.
        Buffer buffer = new Buffer().write(content);
        return create(mediaType, content.length, buffer);
    }

    private Charset charset() {
        MediaType contentType = contentType();
        // Without a media type, UTF-8 is used directly. Otherwise it is passed to contentType.charset.
        return contentType != null ? contentType.charset(StandardCharsets.UTF_8) : StandardCharsets.UTF_8;
    }

    /**
     * Every call returns the same Reader, so later reads continue where earlier ones stopped.
     */
    public final Reader charStream() {
        Reader reader = this.reader;
        if (reader == null) {
            reader = new BomAwareReader(this.source(), this.charset());
            this.reader = reader;
        }

        return reader;
    }

    @Override
    public void close() {
        Util.closeQuietly(this.source());
    }

    static final class BomAwareReader extends Reader {
        private final Charset charset;
        private boolean closed;
        private Reader delegate;
        private final BufferedSource source;

        BomAwareReader(BufferedSource source, Charset charset) {
            this.source = source;
            this.charset = charset;
        }

        @Override
        public void close() throws IOException {
            // Marked closed before closing, so later reads fail even if closing throws.
            this.closed = true;

            // Only one of the two is closed: the decoding reader if a read created it, or the
            // source otherwise.
            if (this.delegate != null) {
                this.delegate.close();
            } else {
                this.source.close();
            }
        }

        @Override
        public int read(char[] cbuf, int offset, int charCount) throws IOException {
            if (this.closed) {
                throw new IOException("Stream closed");
            } else {
                Reader reader = this.delegate;

                // Opens the decoding reader lazily on first read
                if (reader == null) {
                    // The charset is chosen from the source and charset on the first read and
                    // stays fixed after that.
                    Charset charset = Util.bomAwareCharset(this.source, this.charset);
                    reader = new InputStreamReader(this.source.inputStream(), charset);
                    this.delegate = reader;
                }

                return reader.read(cbuf, offset, charCount);
            }
        }
    }

}
