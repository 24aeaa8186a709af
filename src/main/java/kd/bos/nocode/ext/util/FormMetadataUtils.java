package kd.bos.nocode.ext.util;

import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.ext.metadata.form.control.NoCodeBizButtonAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetaCategory;
import java.util.stream.Collectors;
import java.util.List;
import java.util.Comparator;
import java.util.ArrayList;
import kd.bos.entity.EntityMetadataCache;

/**
 * 表单元数据工具
 */
public final class FormMetadataUtils {

    private FormMetadataUtils() {
    }

    /**
     * 表单（实体）是否存在
     */
    public static boolean existByFormNumber(String formNumber) {
        if (formNumber == null || formNumber.isEmpty()) {
            return false;
        }
        try {
            return EntityMetadataCache.getDataEntityType(formNumber) != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * 表单（按表单 id）是否存在
     */
    public static boolean existByFormId(String formId) {
        return existByFormNumber(formId);
    }

    /**
     * 引用单据字段所引用的表单是否已删除
     */
    public static boolean isRefBillDeleted(INoCodeRefBillProp prop) {
        return !existByFormNumber(prop.getBillEntityNumber());
    }

    /**
     * 表单设计中的业务按钮，按顺序
     */
    public static List<NoCodeBizButtonAp> getBizButtonsRuntimeMeta(String formId) {
        if (!existByFormNumber(formId)) {
            return new ArrayList<>(0);
        }
        FormMetadata formMetadata = (FormMetadata) MetadataDao.readMeta(formId, MetaCategory.Form);
        if (formMetadata == null) {
            return new ArrayList<>(0);
        }
        return formMetadata.getItems().stream().filter(i -> i instanceof NoCodeBizButtonAp)
                .sorted(Comparator.comparingInt(ControlAp::getIndex))
                .map(i -> (NoCodeBizButtonAp) i).collect(Collectors.toList());
    }
}
