// Stand-in for the platform's kd.bos.url.UrlService: URLs of stored images (the file service's download path).
package kd.bos.url;

public class UrlService {

    private UrlService() {
    }

    /** 服务的访问地址（含上下文路径） */
    public static String getDomainContextUrl() {
        return kd.bos.host.NoCodeHost.setting("NOCODE_DOMAIN_URL",
                "http://127.0.0.1:" + kd.bos.host.NoCodeHost.setting("NOCODE_HTTP_PORT", "8090") + "/nocode");
    }

    public static String getCheckAuthImageUrl(String path) {
        return "/nocode/image/" + (path.startsWith("/") ? path.substring(1) : path);
    }

    /** 文件服务中文件的下载地址前缀（主机的 /files 路由） */
    public static String getAttachmentPrefixUrl() {
        return getDomainContextUrl() + "/files?path=";
    }

    public static String getAttachmentFullUrl(String path) {
        return getAttachmentPrefixUrl() + (path.startsWith("/") ? path.substring(1) : path);
    }

    public static String getImageFullUrl(String path) {
        return getDomainContextUrl() + getCheckAuthImageUrl(path).substring("/nocode".length());
    }
}
