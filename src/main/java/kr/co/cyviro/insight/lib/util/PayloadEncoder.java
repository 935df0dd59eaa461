/*
 * Turns a JSON text into one Base64 line over its UTF-8 bytes, so non-ASCII text survives; NO_WRAP
 * keeps the padding, so n bytes always give 4 × ceil(n / 3) characters, e.g. 3 bytes give 4.
 */
package kr.co.cyviro.insight.lib.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class PayloadEncoder {
    // The request body is the document's UTF-8 text in Base64 (no line breaks).
    public static String encode(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
