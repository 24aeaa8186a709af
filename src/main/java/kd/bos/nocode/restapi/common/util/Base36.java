/*
 * Turns base-36 text back into a UTF-8 string by reading it as one big unsigned number and taking
 * its bytes most significant first. A null or empty input is returned as given. Text with
 * characters outside 0-9 and a-z makes BigInteger throw NumberFormatException.
 */
package kd.bos.nocode.restapi.common.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Base36 解码：把 36 进制文本还原为它所表示的 UTF-8 字符串（字节序列按大端无符号整数编码）。
 */
public final class Base36 {

    private static final int RADIX = 36;

    private Base36() {
    }

    public static Base36 createInstance() {
        return new Base36();
    }

    public String decode(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        // For example, "5k" is 5 × 36 + 20 = 200, and toByteArray gives [0x00, 0xC8], because 0xC8
        // has its top bit set.
        byte[] bytes = new BigInteger(text.toLowerCase(), RADIX).toByteArray();
        // 去掉 BigInteger 为正数补的符号字节
        if (bytes.length > 1 && bytes[0] == 0) {
            // The [0x00, 0xC8] from the example above becomes [0xC8]; the length check keeps the
            // single byte of "0".
            bytes = Arrays.copyOfRange(bytes, 1, bytes.length);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
