/*
 * Filter strategy for combo fields that takes over IN and NI. Single-choice fields, and lists with
 * only one value, match the raw option strings directly. Multi-choice fields with two or more
 * values are resolved by scanning the stored rows in Java and then filtering on the matching ids.
 */
package kd.bos.nocode.restapi.service.query.g.parserstrategy;

import com.google.common.base.Splitter;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.nocode.ext.property.NoCodeMulComboProp;
import kd.bos.nocode.restapi.service.query.g.FilterVisitor;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class ComboPropParserStrategy extends AbstractPropParserStrategy {

    @Override
    public QFilter preParse(IDataEntityProperty property, String field, String qcp, String op, String value) {
        // 先处理in，ni操作
        if (!isContainOp(op)) {
            return null;
        }

        String[] itemValues = getItemValues(value);
        if (property instanceof NoCodeMulComboProp && itemValues.length >= 2) {
            return buildMulComboPropFilter(field, op, qcp, itemValues);
        }

        // Items stay strings here, because combo values bypass FilterValueConvertHelper.
        QFilter qFilter = new QFilter(field, qcp, itemValues);
        if (NI.equalsIgnoreCase(op)) {
            qFilter.or(QFilter.emptyOrNotExists(field));
        }
        return qFilter;
    }

    private QFilter buildMulComboPropFilter(String field, String op, String qcp, Object[] values) {
        Set<Object> valueSet = Sets.newHashSet(values);

        List<Long> ids = new ArrayList<>(50);

        // Reads id and the field for every row of the current main entity, since the null filter
        // places no restriction on the query.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("buildMulComboPropFilter",
                FilterVisitor.mainEntityType.get().getName(), "id," + field, null, "")) {

            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String dbValueStr = row.getString(field);

                if (StringUtils.isEmpty(dbValueStr)) {
                    continue;
                }

                Set<String> dbValueSet = Sets.newHashSet(Splitter.on(",").split(dbValueStr));

                // 数据库中的值是传入待查询值的子集时才命中
                if (valueSet.containsAll(dbValueSet)) {
                    // For requested values A and B, stored "A" and "A,B" match but "A,C" does not;
                    // empty stored values were skipped above.
                    ids.add(row.getLong("id"));
                }
            }
        }
        // Filters by id, so the query operator qcp applies to the collected ids rather than to the
        // combo field.
        QFilter qFilter = new QFilter("id", qcp, ids);
        if (NI.equalsIgnoreCase(op)) {
            qFilter.or(QFilter.emptyOrNotExists(field));
        }
        return qFilter;
    }


}
