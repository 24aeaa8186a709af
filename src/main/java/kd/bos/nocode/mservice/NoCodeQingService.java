/*
 * Supplies the analysis side with a QFilter built from stored filter-row text, the fields of a
 * form to ignore, and a field's formatted type.
 */
package kd.bos.nocode.mservice;

import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;

/**
 * 轻分析调用的无代码服务
 */
public interface NoCodeQingService {

    QFilter getQFilter(String formId, String configuredFilterRowsStr);

    Set<String> getIgnoreFields(String formId);

    String getFormattedType(IDataEntityProperty fieldProp);
}
