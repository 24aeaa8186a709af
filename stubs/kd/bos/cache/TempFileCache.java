// Stand-in for the platform's kd.bos.cache.TempFileCache: temporary files kept by the file service under tempfile/.
package kd.bos.cache;

import java.io.InputStream;
import java.util.UUID;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;

public class TempFileCache {

    /** @return 临时文件的相对地址 */
    public String saveAsUrl(String name, InputStream in, int timeout) {
        String path = "tempfile/" + UUID.randomUUID().toString().replace("-", "") + "/" + name;
        return FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, path, in));
    }
}
