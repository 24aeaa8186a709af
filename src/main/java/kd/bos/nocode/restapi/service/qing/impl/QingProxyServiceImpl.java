/*
 * Forwards analysis card operations to the remote QingService of the qing app through
 * DispatchServiceHelper.invokeBOSService, naming the remote method for each call and logging
 * inputs and results. Card parameters travel as JSON. Reading parses the reply and its nested
 * filters and qingCardParams strings into a list and a map. Saving turns those two entries back
 * into JSON strings before sending. Cloning turns each JSON reply into a pair mapping the old card
 * id to the new one.
 */
package kd.bos.nocode.restapi.service.qing.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.qing.QingProxyService;
import kd.bos.servicehelper.DispatchServiceHelper;

public class QingProxyServiceImpl implements QingProxyService {

    private static final Log log = LogFactory.getLog(QingProxyServiceImpl.class);
    private static final String APP_ID = "qing";
    private static final String SERVICE_NAME = "QingService";
    /**
     * Keys of the card parameter map whose values are JSON strings on the wire and parsed objects
     * inside this service.
     */
    public static final String FILTERS = "filters";
    public static final String QING_CARD_PARAMS = "qingCardParams";

    @Override
    public Map<String, Object> getQingCardParams(String cardId) {
        log.info("查询轻分析卡片参数，cardId={}", cardId);
        String cardParamsStr = (String) DispatchServiceHelper.invokeBOSService(APP_ID, SERVICE_NAME, "getNocodeCardInfo",
            new Object[] {cardId});
        Map<String, Object> cardParamsMap = SerializationUtils.fromJsonString(cardParamsStr, Map.class);
        // The reply nests filters and qingCardParams as JSON strings, so they are parsed a second
        // time. A missing or empty string leaves an empty list or map, and the parsed values
        // replace the strings in the same map that is returned.
        String filtersStr = (String) cardParamsMap.get(FILTERS);
        String qingCardParamsStr = (String) cardParamsMap.get(QING_CARD_PARAMS);
        List<Map<String, Object>> filters = new ArrayList(0);
        Map<String, Object> qingCardParams = new HashMap(0);
        if (StringUtils.isNotEmpty(filtersStr)) {
            filters = SerializationUtils.fromJsonStringToList(filtersStr, Map.class);
        }
        if (StringUtils.isNotEmpty(qingCardParamsStr)) {
            qingCardParams = SerializationUtils.fromJsonString(qingCardParamsStr, Map.class);
        }
        cardParamsMap.put(FILTERS, filters);
        cardParamsMap.put(QING_CARD_PARAMS, qingCardParams);
        return cardParamsMap;
    }

    @Override
    public Map<String, Object> getQingCardFilterParams(String cardId) {
        // Unlike getQingCardParams, the reply is parsed once, with no nested decoding.
        String filterParams = (String) DispatchServiceHelper.invokeBOSService(APP_ID, SERVICE_NAME, "getQingCardFilterParams",
            new Object[] {cardId});
        return SerializationUtils.fromJsonString(filterParams, Map.class);
    }

    @Override
    public String saveOrUpdateQingCard(Map<String, Object> allParams) {
        // TX.notSupported runs the remote call outside any transaction the caller has open.
        try (TXHandle h = TX.notSupported()) {
            String userId = (String) allParams.get("userId");
            String cardId = (String) allParams.get("cardId");
            // An empty card id is sent as null rather than as an empty string.
            if (StringUtils.isEmpty(cardId)) {
                cardId = null;
            }
            String cardPath = (String) allParams.get("cardPath");
            String formId = (String) allParams.get("formId");
            // Filters and card parameters are sent as JSON strings, the reverse of the parsing in
            // getQingCardParams.
            String filters = SerializationUtils.toJsonString(allParams.get(FILTERS));
            String qingCardParams = SerializationUtils.toJsonString(allParams.get(QING_CARD_PARAMS));
            log.info("保存轻分析卡片，userId={}, cardId={}, cardPath={}, filters={}, qingCardParams={}", userId, cardId, cardPath, filters, qingCardParams);
            // The remote reply replaces the local card id, and that reply is what the caller gets
            // back.
            cardId = (String) DispatchServiceHelper.invokeBOSService(APP_ID, SERVICE_NAME, "saveOrUpdateNocodeCardInfo",
                new Object[] {userId, cardId, cardPath, formId, filters, qingCardParams});
            log.info("保存轻分析卡片结果：{}", cardId);
            return cardId;
        }
    }

    @Override
    public List<String> deleteQingCard(List<String> cardIds) {
        log.info("删除轻分析卡片，cardIds={}", SerializationUtils.toJsonString(cardIds));
        List<String> deletedCardIds = (List) DispatchServiceHelper.invokeBOSService(APP_ID, SERVICE_NAME, "deleteNocodeCards",
            new Object[] {cardIds});
        log.info("删除轻分析卡片结果，deletedCardIds={}", deletedCardIds);
        return deletedCardIds;
    }

    @Override
    public List<String> exportNoCodeCards(Set<String> cardIds) {
        log.info("导出轻分析卡片，cardIds={}", SerializationUtils.toJsonString(cardIds));
        List<String> jsonStrings = (List) DispatchServiceHelper.invokeBOSService(APP_ID, SERVICE_NAME, "exportNocodeCards",
            new Object[] {cardIds});
        log.info("导出轻分析卡片结果，jsonStrings={}", jsonStrings);
        return jsonStrings;
    }

    @Override
    public void importNoCodeCards(List<String> cardJsonStrList) {
        log.info("导入轻分析卡片，jsonStrings={}", cardJsonStrList);
        DispatchServiceHelper.invokeBOSService(APP_ID, SERVICE_NAME, "importNocodeCards", new Object[] {cardJsonStrList});
    }

    @Override
    public Map<String, String> createFromExistQingCard(Map<String, Map<String, String>> cardInfos) {
        log.info("从已有卡片创建新的轻分析统计卡，cardInfos={}", SerializationUtils.toJsonString(cardInfos));
        List<String> responseList = (List) DispatchServiceHelper.invokeBOSService(APP_ID, SERVICE_NAME, "createCardsBasedOnExistingOnes",
            new Object[] {cardInfos});
        log.info("从已有卡片创建新的轻分析统计卡，responseList={}", responseList);
        // Each reply element is a JSON object holding the new card id under cardId and its source
        // under refCardId. A blank value in either aborts the whole call with RestApiException.
        // The result maps source id to new id, so {refCardId: a, cardId: b} gives a -> b.
        // Collectors.toMap throws IllegalStateException if two replies share a source id.
        return responseList.stream().map(e -> {
            Map<String, Object> cardInfo = SerializationUtils.fromJsonString(e, Map.class);
            String newCardId = (String) cardInfo.get("cardId");
            String oldCardId = (String) cardInfo.get("refCardId");
            if (StringUtils.isBlank(oldCardId) || StringUtils.isBlank(newCardId)) {
                throw new RestApiException("轻分析卡片创建失败");
            }
            return new Tuple(oldCardId, newCardId);
        }).collect(Collectors.toMap(e -> (String) e.item1, e -> (String) e.item2));
    }
}
