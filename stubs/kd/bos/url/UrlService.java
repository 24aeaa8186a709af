// Stand-in for the platform's kd.bos.url.UrlService: URLs of stored images (the file service's download path).
package kd.bos.url;

public class UrlService {

    private UrlService() {
    }

    public static String getCheckAuthImageUrl(String path) {
        return "/nocode/image/" + (path.startsWith("/") ? path.substring(1) : path);
    }
}
