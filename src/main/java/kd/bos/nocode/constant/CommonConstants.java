package kd.bos.nocode.constant;

/**
 * 公共常量
 */
public class CommonConstants {

    public static final String UNSUPPORTED_REQUEST = "请求不支持";

    private CommonConstants() {
    }
}
