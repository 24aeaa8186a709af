package kd.bos.nocode.design;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.designer.dao.DesignerData;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.nocode.ext.metadata.entity.NoCodeBillEntity;
import kd.bos.nocode.ext.metadata.form.NoCodeBillFormAp;
import kd.bos.nocode.restapi.service.util.FormPublishHelper;

/**
 * 表单设计数据的操作
 */
public class NoCodeDesignerData extends DesignerData {

    private static final String NOCODE_MODEL = "NoCodeModel";

    /** 无代码元素所在的包 */
    private static final String[] PACKAGES = {"kd.bos.nocode.ext.metadata.entity.field.", "kd.bos.nocode.ext.metadata.entity.",
            "kd.bos.nocode.ext.metadata.form.control.", "kd.bos.nocode.ext.metadata.form."};

    /** 关联表格内部表单的表名：实体标识 -> 表名 */
    private Map<String, String> tableNameMap = new HashMap<>();

    /** 启用表单：把表单的权限发布到应用 */
    public void enableForm(String appId, String formId) {
        FormPublishHelper.publish(formId, appId);
    }

    public void setTableNameMap(Map<String, String> tableNameMap) {
        this.tableNameMap = tableNameMap;
    }

    /** 空白模型：无代码表单为单据根控件与单据头实体，其他模型按平台 */
    @Override
    public Map<String, Object> createBlankModel(Map<String, Object> parameters) {
        if (!NOCODE_MODEL.equals(parameters.get("modelType"))) {
            return super.createBlankModel(parameters);
        }
        LocaleString name = new LocaleString((String) parameters.get("name"));
        NoCodeBillFormAp root = new NoCodeBillFormAp();
        root.setId((String) parameters.get("id"));
        root.setKey((String) parameters.get("id"));
        root.setName(name);
        NoCodeBillEntity bill = new NoCodeBillEntity();
        bill.setName(name);
        return blankModel(parameters, root, bill);
    }

    /** 保存设计内容：关联表格内部表单使用生成的表名 */
    @Override
    public Map<String, Object> save(Map<String, Object> content) {
        Map<String, Object> entityMeta = (Map<String, Object>) content.get("entitymeta");
        for (Map<String, Object> item : (List<Map<String, Object>>) entityMeta.get("Items")) {
            String tableName = tableNameMap.get(String.valueOf(item.get("Key")));
            if (tableName != null) {
                item.put("TableName", tableName);
            }
        }
        return super.save(content);
    }

    /**
     * 保存设计内容
     *
     * @param fromTemplate 内容来自模板
     * @param copy         内容复制自其他表单
     */
    public Map<String, Object> save(Map<String, Object> content, boolean fromTemplate, boolean copy) {
        content.put("fromTemplate", fromTemplate);
        return save(content);
    }

    /** 由模板的设计内容生成新表单（标识为 id）的元数据 */
    public FormMetadata generateTemplateMeta(Map<String, Object> content, String id) {
        FormMetadata formMeta = (FormMetadata) convertTo(content, NOCODE_MODEL);
        EntityMetadata entityMeta = formMeta.getEntityMetadata();
        String oldAp = formMeta.getRootAp().getId();
        String oldEntity = entityMeta.getRootEntity().getId();
        formMeta.getItems().stream().filter(i -> oldAp.equals(i.getParentId())).forEach(i -> i.setParentId(id));
        entityMeta.getItems().stream().filter(i -> oldEntity.equals(i.getParentId())).forEach(i -> i.setParentId(id));
        formMeta.setId(id);
        formMeta.setKey(id);
        formMeta.setEntityId(id);
        formMeta.getRootAp().setId(id);
        formMeta.getRootAp().setKey(id);
        entityMeta.setId(id);
        entityMeta.setKey(id);
        entityMeta.getRootEntity().setId(id);
        entityMeta.getRootEntity().setKey(id);
        return formMeta;
    }

    @Override
    protected Class<?> elementClass(String type) {
        for (String pkg : PACKAGES) {
            try {
                return Class.forName(pkg + type);
            } catch (ClassNotFoundException e) {
                // 平台元素
            }
        }
        return super.elementClass(type);
    }
}
