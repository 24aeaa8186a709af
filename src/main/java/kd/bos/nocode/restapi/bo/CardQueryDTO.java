/*
 * Copies the filter expression out of a query request for card queries.
 */
package kd.bos.nocode.restapi.bo;

import kd.bos.nocode.restapi.api.params.RestApiQueryParam;

/**
 * 卡片查询条件：请求中的过滤表达式
 */
public class CardQueryDTO {

    private String filter;

    public static CardQueryDTO of(RestApiQueryParam param) {
        CardQueryDTO dto = new CardQueryDTO();
        // The param and its request must be non-null, since the filter is read through
        // getRequest() with no null check.
        dto.filter = param.getRequest().getFilter();
        return dto;
    }

    public String getFilter() {
        return filter;
    }
}
