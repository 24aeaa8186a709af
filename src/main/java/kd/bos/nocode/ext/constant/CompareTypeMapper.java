/*
 * Decides whether a compare type applies to a field and, if so, returns its operator code. The
 * field is sorted into a compare group by CompareGroupMapper, and the type must be one listed for
 * that group in NoCodeFilterMetadata, matched by id.
 */
package kd.bos.nocode.ext.constant;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.nocode.ext.metadata.entity.filter.CompareGroupMapper;
import kd.bos.nocode.ext.metadata.entity.filter.NoCodeFilterMetadata;

/**
 * 无代码比较方式到平台过滤行比较方式（SimpleFilterRow.compareType）的映射。
 */
public class CompareTypeMapper {

    private CompareTypeMapper() {
    }

    /**
     * @return 该字段可用此比较方式时返回平台比较方式键，否则返回 null
     */
    public static String getMapperKey(IDataEntityProperty fieldProp, CompareTypeEnum compareTypeEnum) {
        // Either argument null means no mapping.
        if (fieldProp == null || compareTypeEnum == null) {
            return null;
        }
        String groupId = CompareGroupMapper.getCompareGroupId(fieldProp);
        boolean usable = NoCodeFilterMetadata.get().getCompareTypes(groupId).stream()
                .anyMatch(t -> t.getId().equals(compareTypeEnum.getId()));
        // 日期“不在…中”拆成早于/晚于两行
        if (!usable && !(CompareGroupMapper.DATE.equals(groupId)
                && (compareTypeEnum == CompareTypeEnum.DATE_LT || compareTypeEnum == CompareTypeEnum.DATE_BT))) {
            return null;
        }
        // The result is the operator, not the id: a date field with DATE_LT yields LT even when
        // the date group does not list DATE_LT, while the same type on a text field yields null
        // unless the text group lists it.
        return compareTypeEnum.getOperate();
    }
}
