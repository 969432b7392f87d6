/*
 * Stand-in for the host platform's decoding of text a client control sends: the stand-in client
 * sends it URL-encoded in UTF-8.
 */
package kd.bos.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public final class KDEncodeUtil {

    private KDEncodeUtil() {
    }

    public static String kdDecoding(String text) {
        try {
            return text == null ? null : URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
