// Stand-in for the platform's kd.bos.web.actions.utils.FileTypeUtil: the real type of a file from its first bytes.
package kd.bos.web.actions.utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileTypeUtil {

    private FileTypeUtil() {
    }

    /**
     * 按文件头判定真实类型：可执行文件（MZ、ELF）改为其真实后缀，其余保持原名；流读后复位
     */
    public static String getFileRealName(String fileName, BufferedInputStream bis) throws IOException {
        bis.mark(8);
        byte[] head = new byte[4];
        int n = bis.read(head);
        bis.reset();
        String base = fileName.substring(0, fileName.lastIndexOf('.'));
        if (n >= 2 && head[0] == 'M' && head[1] == 'Z') {
            return base + ".exe";
        }
        if (n >= 4 && head[0] == 0x7f && head[1] == 'E' && head[2] == 'L' && head[3] == 'F') {
            return base + ".elf";
        }
        return fileName;
    }

    public static ByteArrayOutputStream cloneInputStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out;
    }
}
