/*
 * Returns the address from which the import template can be fetched.
 */
package kd.bos.nocode.restapi.api.result;

/**
 * 导入模板下载结果。
 */
public class RestApiLoadTemplateResult {

    private String templateUrl;

    public String getTemplateUrl() {
        return templateUrl;
    }

    public void setTemplateUrl(String templateUrl) {
        this.templateUrl = templateUrl;
    }
}
