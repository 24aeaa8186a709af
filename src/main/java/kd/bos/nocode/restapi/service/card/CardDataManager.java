/*
 * Maps each card type to the query object that produces that card's data. A static registry is
 * filled once when the class loads, with one shared instance per card type. Callers ask getQuery
 * for a type and then call execute on the result. Types that are not registered fall back to a
 * single DefaultQuery instance rather than failing.
 */
package kd.bos.nocode.restapi.service.card;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.constant.CardTypeEnum;
import kd.bos.nocode.restapi.service.card.impl.AppEntryQuery;
import kd.bos.nocode.restapi.service.card.impl.DefaultQuery;
import kd.bos.nocode.restapi.service.card.impl.FormEntryQuery;
import kd.bos.nocode.restapi.service.card.impl.FormListQuery;
import kd.bos.nocode.restapi.service.card.impl.FrequentlyUsedAppQuery;
import kd.bos.nocode.restapi.service.card.impl.OperationEntryQuery;
import kd.bos.nocode.restapi.service.card.impl.StatisticsQuery;
import kd.bos.nocode.restapi.service.card.impl.WfStatQuery;

public class CardDataManager {

    private CardDataManager() {}

    /**
     * Package-visible mutable registry shared by all callers; the same query instances serve every
     * request, so they hold no per-request state in the shown implementations.
     */
    final static Map<CardTypeEnum, CardDataQuery> MAPPER = new HashMap<>();
    final static CardDataQuery DEFAULT_QUERY = new DefaultQuery();

    static {
        MAPPER.put(CardTypeEnum.FREQUENTLY_USED_APP, new FrequentlyUsedAppQuery());
        MAPPER.put(CardTypeEnum.APP_ENTRY, new AppEntryQuery());
        MAPPER.put(CardTypeEnum.FORM_ENTRY, new FormEntryQuery());
        MAPPER.put(CardTypeEnum.OPERATION_ENTRY, new OperationEntryQuery());
        MAPPER.put(CardTypeEnum.FORM_LIST, new FormListQuery());
        MAPPER.put(CardTypeEnum.STATISTICS, new StatisticsQuery());
        MAPPER.put(CardTypeEnum.WF_STATISTICS, new WfStatQuery());
    }

    /**
     * getOrDefault returns DEFAULT_QUERY for any key not put in the static block, including a null
     * card type, since HashMap accepts a null key lookup.
     */
    public static CardDataQuery getQuery(CardTypeEnum cardTypeEnum) {
        CardDataQuery query = MAPPER.getOrDefault(cardTypeEnum, DEFAULT_QUERY);
        if (Objects.isNull(query)) {
            throw new RestApiException("invalid card type.");
        }
        return query;
    }
}
