/*
 * Checks that ResponseBody.create on raw bytes reports the byte count as its length and decodes as
 * UTF-8, unless a leading byte order mark names another charset, which is then dropped from the
 * text.
 */
package okhttp3;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Job I1: ResponseBody.create(bytes).string(). */
public class ResponseBodyTest {

    @Test
    public void readsBytesAsUtf8() throws Exception {
        ResponseBody body = ResponseBody.create("Løb 5 km".getBytes(StandardCharsets.UTF_8));
        // ø takes two bytes in UTF-8, so eight characters give nine bytes.
        assertEquals(9, body.contentLength());
        assertEquals("Løb 5 km", body.string());
    }

    @Test
    public void byteOrderMarkChoosesTheCharset() throws Exception {
        byte[] utf16 = "\uFEFFløb".getBytes(StandardCharsets.UTF_16BE);
        assertEquals("løb", ResponseBody.create(utf16).string());
        byte[] utf8 = "\uFEFFrun".getBytes(StandardCharsets.UTF_8);
        assertEquals("run", ResponseBody.create(utf8).string());
    }
}
