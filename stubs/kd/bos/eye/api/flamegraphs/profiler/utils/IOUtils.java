// Stand-in for the platform's kd.bos.eye...IOUtils: unpacks a zip file into a folder (entries kept inside it).
package kd.bos.eye.api.flamegraphs.profiler.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class IOUtils {

    private IOUtils() {
    }

    public static void unzip(String zipFile, String destDir) throws IOException {
        Path dest = Paths.get(destDir).toAbsolutePath().normalize();
        try (InputStream in = Files.newInputStream(Paths.get(zipFile)); ZipInputStream zis = new ZipInputStream(in)) {
            for (ZipEntry entry; (entry = zis.getNextEntry()) != null; ) {
                Path file = dest.resolve(entry.getName()).normalize();
                if (!file.startsWith(dest)) {
                    throw new IOException("Entry is outside of the target dir: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(file);
                } else {
                    Files.createDirectories(file.getParent());
                    Files.copy(zis, file);
                }
            }
        }
    }
}
