/*
 * Each filter constant carries the string code that is sent in requests, which getCode returns.
 */
package kd.bos.nocode.restapi.constant;

/**
 * 应用列表的筛选（请求参数 app_filter）
 */
public enum AppFilterEnum {
    /** 我创建的 */
    MY_CREATE("1"),
    /** 我收藏的 */
    MY_COLLECT("2");

    private final String code;

    AppFilterEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
