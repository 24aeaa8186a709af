/*
 * Sorts a field property into one of five compare groups and lists each group's compare types for
 * the front end. getCompareGroupId tests types in order: related bill first, then combo, number
 * and date. Anything else falls to text, null included.
 */
package kd.bos.nocode.ext.metadata.entity.filter;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.nocode.property.INoCodeComboProp;
import kd.bos.nocode.property.INoCodeRefBillProp;

/**
 * 字段到比较组的映射。
 */
public class CompareGroupMapper {
    public static final String TEXT = "text";
    public static final String NUMBER = "number";
    public static final String DATE = "date";
    public static final String ENUM = "enum";
    public static final String REF = "ref";

    private CompareGroupMapper() {
    }

    public static String getCompareGroupId(IDataEntityProperty prop) {
        // Checked first, so a property that is also a combo or a number still counts as a related
        // bill.
        if (prop instanceof INoCodeRefBillProp) {
            return REF;
        }
        if (prop instanceof ComboProp || prop instanceof INoCodeComboProp) {
            return ENUM;
        }
        if (prop instanceof DecimalProp || prop instanceof IntegerProp) {
            return NUMBER;
        }
        if (prop instanceof DateTimeProp) {
            return DATE;
        }
        return TEXT;
    }

    /** 各比较组的比较方式 */
    public static Map<String, Object> getCompareTypesForQueryResult() {
        NoCodeFilterMetadata metadata = NoCodeFilterMetadata.get();
        Map<String, Object> result = new LinkedHashMap<>();
        // Groups keep the order the metadata returns, and each value is the DTO list built from
        // that group's compare types.
        for (String groupId : metadata.getGroupIds()) {
            result.put(groupId, metadata.getCompareTypeDTOList(metadata.getCompareTypes(groupId)));
        }
        return result;
    }
}
