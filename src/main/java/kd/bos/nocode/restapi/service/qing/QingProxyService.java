/*
 * Contract for the proxy to the analysis card service, covering reading card and filter
 * parameters, saving, deleting, exporting, importing and cloning cards by id.
 */
package kd.bos.nocode.restapi.service.qing;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.nocode.restapi.service.qing.impl.QingProxyServiceImpl;

public interface QingProxyService {

    /**
     * Each call builds a fresh QingProxyServiceImpl, whose only fields are static constants.
     */
    static QingProxyService create() {
        return new QingProxyServiceImpl();
    }

    Map<String, Object> getQingCardParams(String cardId);

    Map<String, Object> getQingCardFilterParams(String cardId);

    String saveOrUpdateQingCard(Map<String, Object> allQingCardParams);

    List<String> deleteQingCard(List<String> cardIds);

    List<String> exportNoCodeCards(Set<String> cardIds);

    void importNoCodeCards(List<String> cardJsonStrList);

    Map<String, String> createFromExistQingCard(Map<String, Map<String, String>> cardInfos);
}
