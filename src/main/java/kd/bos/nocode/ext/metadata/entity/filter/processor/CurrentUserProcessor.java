/*
 * Turns the current-user compare type into filter text bound to the user of the current request.
 */
package kd.bos.nocode.ext.metadata.entity.filter.processor;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.entity.filter.FilterField;
import kd.bos.nocode.ext.metadata.entity.filter.CompareType;
import kd.bos.nocode.ext.metadata.entity.filter.pojo.FilterValue;

/**
 * 比较方式“当前用户”：用户字段等于当前用户
 */
public class CurrentUserProcessor {

    /**
     * Uses only fieldName and the operator; for example, field creator with operator = gives
     * (creator = 1001) when the current user id is 1001.
     */
    public String process(String fieldName, FilterField filterField, CompareType compareType, List<FilterValue> valueList) {
        return String.format("(%s %s %s)", fieldName, compareType.getOperate(), RequestContext.get().getCurrUserId());
    }
}
