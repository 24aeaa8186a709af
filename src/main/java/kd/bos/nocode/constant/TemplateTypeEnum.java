/*
 * Names the two template kinds by the type code stored in template configuration.
 */
package kd.bos.nocode.constant;

import java.util.Arrays;
import java.util.Optional;

/**
 * 模板类型：应用模板、表单模板（模板配置 bos_nocode_templateconfig 的 type）
 */
public enum TemplateTypeEnum {
    APP("app"),
    FORM("form");

    private final String code;

    TemplateTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Matches the exact, case-sensitive code; a null or unknown code gives an empty Optional,
     * because equals is called on each constant's own code.
     */
    public static Optional<TemplateTypeEnum> getByCode(String code) {
        return Arrays.stream(values()).filter(e -> e.code.equals(code)).findFirst();
    }
}
