// Stand-in for the platform's kd.bos.cache.TempFileCache: temporary files under NOCODE_FILES_DIR/tempfile, addressed by a download url.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.host.NoCodeHost;

public class TempFileCache {

    private static final Pattern ID = Pattern.compile("[?&]id=([0-9a-f-]+)");

    private static Path dir() {
        return Paths.get(NoCodeHost.setting("NOCODE_FILES_DIR", "/tmp/nocode-files"), "tempfile");
    }

    /** @return 相对地址 tempfile/download.do?id=… */
    public String saveAsUrl(String fileName, InputStream in, int timeoutSeconds) {
        String id = UUID.randomUUID().toString();
        try {
            Files.createDirectories(dir());
            Files.copy(in, dir().resolve(id), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return "tempfile/download.do?id=" + id + "&name=" + fileName;
    }

    public String saveAsFullUrl(String fileName, InputStream in, int timeoutSeconds) {
        String base = RequestContext.get().getClientFullContextPath();
        return (base.endsWith("/") ? base : base + "/") + saveAsUrl(fileName, in, timeoutSeconds);
    }

    public InputStream getInputStream(String url) {
        Matcher m = ID.matcher(url);
        if (!m.find()) {
            throw new IllegalArgumentException("not a temp file url: " + url);
        }
        try {
            return Files.newInputStream(dir().resolve(m.group(1)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
