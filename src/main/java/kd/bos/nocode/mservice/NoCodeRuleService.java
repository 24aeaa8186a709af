package kd.bos.nocode.mservice;

import kd.bos.nocode.constant.TemplateTypeEnum;

/**
 * 无代码规则服务（平台按名称调用：NoCodeRuleService）
 */
public interface NoCodeRuleService {

    /** 复制表单的规则到另一表单 */
    void copyRules(String sourceFormId, String targetFormId);

    /** 从模板复制表单的规则：表单模板不复制关联其他表单的规则 */
    void copyRules(String sourceFormId, String targetFormId, TemplateTypeEnum templateType);
}
