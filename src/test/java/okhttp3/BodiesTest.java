/*
 * Expects aa.create over "abcdef" with offset 2 and count 3 to write "cde" and report length 3. It
 * also expects ac.charStream to decode "é" from ISO-8859-1 bytes when the media type names that
 * charset, and from UTF-8 bytes when the media type is null.
 */
package okhttp3;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.IOException;

import okio.Buffer;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

public class BodiesTest {

    @Test
    public void requestBodyWritesItsRangeAndResponseBodyReadsItsCharset() throws IOException {
        aa request = aa.create(MediaType.parse("text/plain"), "abcdef".getBytes(UTF_8), 2, 3);
        Buffer sink = new Buffer();
        request.writeTo(sink);
        assertEquals("cde", sink.readUtf8());
        assertEquals(3, request.contentLength());

        // "é" is one byte in ISO-8859-1 and two in UTF-8, so decoding with the wrong charset would
        // not give it back.
        ac latin = ac.create(MediaType.parse("text/plain; charset=ISO-8859-1"), "é".getBytes(ISO_8859_1));
        assertEquals("é", new BufferedReader(latin.charStream()).readLine());
        ac plain = ac.create(null, "é".getBytes(UTF_8));
        assertEquals("é", new BufferedReader(plain.charStream()).readLine());
    }
}
