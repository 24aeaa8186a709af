/*
 * Contract for turning one field, a compare type and its values into a list of SimpleFilterRow
 * entries.
 */
package kd.bos.nocode.restapi.filter;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.nocode.ext.constant.CompareTypeEnum;

public interface SimpleFilterRowConverter {

    List<SimpleFilterRow> convert(IDataEntityProperty fieldProp, CompareTypeEnum compareTypeEnum, List<Object> valueList);

}
