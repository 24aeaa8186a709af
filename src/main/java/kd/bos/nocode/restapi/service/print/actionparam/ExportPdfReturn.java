/*
 * Result bean for PDF export; the URL list starts empty, so getUrlList returns a list rather than
 * null unless setUrlList(null) is called.
 */
package kd.bos.nocode.restapi.service.print.actionparam;

import java.util.ArrayList;
import java.util.List;

/**
 * 导出 PDF 的结果：各文件的下载地址。
 */
public class ExportPdfReturn {
    private List<String> urlList = new ArrayList<>(1);

    public List<String> getUrlList() {
        return urlList;
    }

    public void setUrlList(List<String> urlList) {
        this.urlList = urlList;
    }
}
