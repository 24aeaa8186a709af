// Stand-in for the platform's kd.bos.fileservice.FileService: files under a local folder (setting NOCODE_FILES_DIR, default /tmp/nocode-files).
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import kd.bos.host.NoCodeHost;

public class FileService {

    private Path file(String path) {
        Path base = Paths.get(NoCodeHost.setting("NOCODE_FILES_DIR", "/tmp/nocode-files")).toAbsolutePath().normalize();
        Path file = base.resolve(path.startsWith("/") ? path.substring(1) : path).normalize();
        if (!file.startsWith(base)) {
            throw new IllegalArgumentException("bad file path " + path);
        }
        return file;
    }

    /** @return 文件路径 */
    public String upload(FileItem item) {
        try (InputStream in = item.getInputStream()) {
            Path file = file(item.getPath());
            Files.createDirectories(file.getParent());
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            return item.getPath();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes the request's files, by folder, as one zip to the stream. */
    public void batchDownload(BatchDownloadRequest request, java.io.OutputStream out, String userAgent) {
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(out)) {
            for (BatchDownloadRequest.Dir dir : request.getDirs()) {
                for (BatchDownloadRequest.File f : dir.getFiles()) {
                    zip.putNextEntry(new java.util.zip.ZipEntry(dir.getName() + "/" + f.getName()));
                    try (InputStream in = getInputStream(f.getUrl())) {
                        in.transferTo(zip);
                    }
                    zip.closeEntry();
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public InputStream getInputStream(String path) {
        try {
            return Files.newInputStream(file(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
