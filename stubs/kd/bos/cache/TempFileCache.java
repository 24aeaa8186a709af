// Stand-in for the platform's kd.bos.cache.TempFileCache: temporary files kept by the file service under tempfile/.
package kd.bos.cache;

import java.io.InputStream;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;

public class TempFileCache {

    /** @return 临时文件的相对地址 */
    public String saveAsUrl(String name, InputStream in, int timeout) {
        String path = "tempfile/" + UUID.randomUUID().toString().replace("-", "") + "/" + name;
        return FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, path, in));
    }

    public String saveAsFullUrl(String name, InputStream in, int timeout) {
        String base = RequestContext.get().getClientFullContextPath();
        return (base.endsWith("/") ? base : base + "/") + "files?path=" + saveAsUrl(name, in, timeout);
    }

    /** The file of a relative or full temp file address. */
    public InputStream getInputStream(String url) {
        int at = url.indexOf("tempfile/");
        if (at < 0) {
            throw new IllegalArgumentException("not a temp file url: " + url);
        }
        return FileServiceFactory.getAttachmentFileService().getInputStream(url.substring(at));
    }
}
