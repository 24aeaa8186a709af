/*
 * Expression context for the workflow trigger node: the constructor stores the entity number,
 * primary key, expression and a variable map, then loads the matching record at once. Variable
 * lookups check that record first, then the supplied map, and otherwise return the key itself.
 */
package kd.bos.nocode.wf;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.express.NoCodeExpBillCtx;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 流程触发节点计算环境
 *
 */
public class WfExpressionBillCtx implements NoCodeExpBillCtx {

    String entityNumber;

    Object pkId;

    String expression;

    Map varValMap;

    DynamicObject rec;

    public WfExpressionBillCtx(String entityNumber, Object pkId, String expression, Map varValMap) {
        this.entityNumber = entityNumber;
        this.pkId = pkId;
        this.expression = expression;
        this.varValMap = varValMap;
        //加载单据
        loadData();
    }

    private void loadData() {
        // The comma-split select set is built here, but the load call below receives only pkId and
        // entityNumber.
        String selectProperties = NcEntityTypeUtil.getSelectPropertiesIncludePkId(entityNumber);
        String[] splitFields = selectProperties.split(",");
        Set<String> selectSet = new HashSet<>(splitFields.length);
        Collections.addAll(selectSet, splitFields);

        // If no record matches, rec may be left null; getVarValue guards against that and falls
        // back to the variable map.
        rec = BusinessDataServiceHelper.loadSingle(pkId, entityNumber);
    }

    @Override
    public String getEntityNumber() {
        return entityNumber;
    }

    @Override
    public Object getPkId() {
        return pkId;
    }

    @Override
    public String getExpression() {
        return expression;
    }

    @Override
    public Object getVarValue(String key) {
        if (rec != null && rec.containsProperty(key)) {
            return rec.get(key);
        }
        if (varValMap != null && !varValMap.isEmpty() && varValMap.containsKey(key)) {
            return varValMap.get(key);
        }
        return key;
    }
}
