/*
 * Abstract one-shot response body whose subclasses supply media type, length and a byte source.
 * string() decodes the source using the content type's charset, defaulting to UTF-8, and a
 * byte-order mark can override it. create wraps a byte array in an in-memory buffer.
 */
package okhttp3;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.Charset;

import javax.annotation.Nullable;

import okhttp3.internal.Util;
import okio.Buffer;
import okio.BufferedSource;

public abstract class ResponseBody implements Closeable {
    @Nullable
    public abstract MediaType contentType();

    public abstract long contentLength();

    public abstract BufferedSource source();

    public final String string() throws IOException {
        BufferedSource source = source();
        try {
            MediaType contentType = contentType();
            // A content type without a charset parameter also falls back to UTF-8.
            Charset charset = contentType != null ? contentType.charset(Util.UTF_8) : Util.UTF_8;
            return source.readString(Util.bomAwareCharset(source, charset));
        } finally {
            // Closing in finally means the body can be read as a string once, even when decoding
            // throws.
            Util.closeQuietly(source);
        }
    }

    @Override public void close() {
        Util.closeQuietly(source());
    }

    /** Returns a new response body that transmits {@code content}. */
    public static ResponseBody create(final byte[] content) {
        return create(null, content);
    }

    /** The same with a media type; okhttp's own Util makes its empty body with this form. */
    public static ResponseBody create(@Nullable final MediaType contentType, final byte[] content) {
        final Buffer buffer = new Buffer().write(content);
        // The length is the array's size, so a 5-byte array reports 5.
        final long length = content.length;
        if (buffer == null) {
            throw new NullPointerException("source == null");
        }
        return new ResponseBody() {
            @Override @Nullable public MediaType contentType() {
                return contentType;
            }

            @Override public long contentLength() {
                return length;
            }

            // Returns the same buffer on each call, so reading it consumes the content.
            @Override public BufferedSource source() {
                return buffer;
            }
        };
    }
}
