/*
 * Maps the two configuration environments, design and runtime, to the code text they use in the
 * env parameter.
 */
package kd.bos.nocode.restapi.common.constant;

/**
 * 配置所属环境：设计态、运行态（请求参数 env 的取值）。
 */
public enum NoCodeEnvironmentEnum {

    DESIGN("design"),
    RUNTIME("runtime"),
    ;

    private final String code;

    NoCodeEnvironmentEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
