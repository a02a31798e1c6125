/*
 * Stand-in for the core library's ZipUtils: Base64 text of gzip bytes to the UTF-8 string.
 */
package cn.thinkingdata.core.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

public class ZipUtils {
    public static String unGzip(String base64) {
        byte[] zipped = Base64.getMimeDecoder().decode(base64);
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(zipped))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
