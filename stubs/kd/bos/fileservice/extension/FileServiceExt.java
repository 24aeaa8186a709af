// Stand-in for the platform's file-service extension: an attachment url is its path in the file service.
package kd.bos.fileservice.extension;

public class FileServiceExt {

    /** The file's path in the file service: the url without its query string. */
    public String getRealPath(String url) {
        int q = url.indexOf('?');
        return q < 0 ? url : url.substring(0, q);
    }
}
