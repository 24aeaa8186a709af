package kd.bos.nocode.design;

import kd.bos.nocode.restapi.service.util.FormPublishHelper;

/**
 * 表单设计数据的操作
 */
public class NoCodeDesignerData {

    /** 启用表单：把表单的权限发布到应用 */
    public void enableForm(String appId, String formId) {
        FormPublishHelper.publish(formId, appId);
    }
}
