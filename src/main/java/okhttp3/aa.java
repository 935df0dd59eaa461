package okhttp3;

import java.io.IOException;

import javax.annotation.Nullable;

import okhttp3.internal.Util;
import okio.BufferedSink;
import okio.ByteString;

public abstract class aa {

    @Nullable
    public abstract MediaType a();

    public abstract void a(BufferedSink sink) throws IOException;
    /**
     * Returns -1 unless overridden; both factories below override it.
     */
    public long b() {
        return -1L;
    }

    public static aa a(@Nullable final MediaType mediaType, final byte[] content) {
        return a(mediaType, content, 0, content.length);
    }

    public static aa a(@Nullable final MediaType mediaType, final byte[] content, final int onset, final int byteCount) {
        if (content == null) {
            throw new NullPointerException("content == null");
        } else {
            // The body keeps a reference to content, not a copy. Only the given range is written,
            // e.g. onset 2 and byteCount 3 write bytes 2 to 4.
            Util.checkOffsetAndCount(content.length, onset, byteCount);
            return new aa() {
                @Override
                public MediaType a() {
                    return mediaType;
                }

                @Override
                public long b() {
                    // Reports byteCount, not content.length.
                    return byteCount;
                }

                @Override
                public void a(BufferedSink sink) throws IOException {
                    sink.write(content, onset, byteCount);
                }
            };
        }
    }

    /**
     * Both the length and the writing defer to content on every call.
     */
    public static aa a(@Nullable final MediaType mediaType, final ByteString content) {
        return new aa() {
            @Override
            public MediaType a() {
                return mediaType;
            }

            @Override
            public long b() {
                return content.size();
            }

            @Override
            public void a(BufferedSink sink) throws IOException {
                sink.write(content);
            }
        };
    }
}
