/*
 * Encodes and decodes text in the form-urlencoded format with UTF-8, so a space becomes + and
 * other reserved characters become percent escapes.
 */
package kd.bos.nocode.utils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * UTF-8 的 URL 编解码（多选下拉等值以编码存储）。
 */
public class URLCodecUtils {

    private URLCodecUtils() {
    }

    public static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    public static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }
}
