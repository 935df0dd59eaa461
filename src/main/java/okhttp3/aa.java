package okhttp3;

import javax.annotation.Nullable;

import okhttp3.a.c_2;

public abstract class aa {

    @Nullable
    public abstract u a();

    public abstract void a(a.d sink);
    /**
     * Returns -1 unless overridden; both factories below override it.
     */
    public long b() {
        return -1L;
    }

    public static aa a(@Nullable final u mediaType, final byte[] content) {
        return a(mediaType, content, 0, content.length);
    }

    public static aa a(@Nullable final u mediaType, final byte[] content, final int onset, final int byteCount) {
        if (content == null) {
            throw new NullPointerException("content == null");
        } else {
            // The body keeps a reference to content, not a copy. Only the given range is written,
            // e.g. onset 2 and byteCount 3 write bytes 2 to 4.
            c_2.a(content.length, onset, byteCount);
            return new aa() {
                @Override
                public u a() {
                    return mediaType;
                }

                @Override
                public long b() {
                    // Reports byteCount, not content.length.
                    return byteCount;
                }

                @Override
                public void a(a.d sink) {
                    sink.c(content, onset, byteCount);
                }
            };
        }
    }

    /**
     * Both the length and the writing defer to content on every call.
     */
    public static aa a(@Nullable final u mediaType, final a.f content) {
        return new aa() {
            @Override
            public u a() {
                return mediaType;
            }

            @Override
            public long b() {
                return content.g();
            }

            @Override
            public void a(a.d sink) {
                sink.b(content);
            }
        };
    }
}
