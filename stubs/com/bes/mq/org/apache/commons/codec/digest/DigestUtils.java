// Stand-in for the platform's shaded commons-codec DigestUtils: hands on to org.apache.commons.codec.
package com.bes.mq.org.apache.commons.codec.digest;

import java.io.IOException;
import java.io.InputStream;

public class DigestUtils {

    private DigestUtils() {
    }

    public static String md5Hex(InputStream in) throws IOException {
        return org.apache.commons.codec.digest.DigestUtils.md5Hex(in);
    }
}
