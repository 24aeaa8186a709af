package kd.bos.nocode.restapi.filter;

import java.util.List;

import kd.bos.nocode.ext.metadata.entity.filter.pojo.FilterItem;

public interface FilterBuilder {
    /**
     * 构建filter串
     *
     * @param filterRows 过滤条件
     * @return filter串
     */
    String buildFilter(List<FilterItem> filterRows, String entityNumber);

    /**
     * 构建filter串
     *
     * @param filterRows 过滤条件
     * @return filter串
     */
    String buildFilter(List<FilterItem> filterRows);
}
