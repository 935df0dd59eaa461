/*
 * Abstract request body that writes its bytes to an okio sink and reports its media type and
 * length, where -1 means the length is unknown. The static factories wrap a byte array range or a
 * ByteString in anonymous subclasses. These report an exact length and write the bytes they hold
 * each time writeTo is called.
 */
package okhttp3;

import java.io.IOException;

import javax.annotation.Nullable;

import okhttp3.internal.Util;
import okio.BufferedSink;
import okio.ByteString;

public abstract class aa {

    @Nullable
    public abstract MediaType contentType();

    public abstract void writeTo(BufferedSink sink) throws IOException;
    /**
     * Defaults to -1 for bodies whose size is not known before writing.
     */
    public long contentLength() {
        return -1L;
    }

    public static aa create(@Nullable final MediaType mediaType, final byte[] content) {
        // A null array throws NullPointerException here, at content.length, instead of getting the
        // overload's message.
        return create(mediaType, content, 0, content.length);
    }

    public static aa create(@Nullable final MediaType mediaType, final byte[] content, final int offset, final int byteCount) {
        if (content == null) {
            throw new NullPointerException("content == null");
        } else {
            // The body keeps a reference to content, not a copy. Only the given range is written,
            // e.g. offset 2 and byteCount 3 write bytes 2 to 4.
            Util.checkOffsetAndCount(content.length, offset, byteCount);
            return new aa() {
                @Override
                public MediaType contentType() {
                    return mediaType;
                }

                @Override
                public long contentLength() {
                    return byteCount;
                }

                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    sink.write(content, offset, byteCount);
                }
            };
        }
    }

    public static aa create(@Nullable final MediaType mediaType, final ByteString content) {
        return new aa() {
            @Override
            public MediaType contentType() {
                return mediaType;
            }

            @Override
            public long contentLength() {
                return content.size();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                sink.write(content);
            }
        };
    }
}
