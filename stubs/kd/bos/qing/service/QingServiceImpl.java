// Stand-in for the platform's Qing analytics service (by name "QingService"), plain: the no-code statistics card definitions
// (card path, form, filters and chart parameters as JSON text) kept in t_qing_nocode_card; no charts are computed.
package kd.bos.qing.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class QingServiceImpl {

    private static final String[] COLUMNS = {"cardId", "userId", "cardPath", "formId", "filters", "qingCardParams"};

    public QingServiceImpl() {
        DB.execute(DBRoute.basedata, "create table if not exists t_qing_nocode_card (fcardid varchar(64) primary key, fuserid varchar(64),"
                + " fcardpath varchar(500), fformid varchar(100), ffilters text, fqingcardparams text)");
    }

    private static JSONObject card(String cardId) {
        return DB.query(DBRoute.basedata, "select fcardid, fuserid, fcardpath, fformid, ffilters, fqingcardparams from t_qing_nocode_card where fcardid = ?",
                new Object[]{cardId}, rs -> {
                    if (!rs.next()) {
                        return null;
                    }
                    JSONObject card = new JSONObject(true);
                    for (int i = 0; i < COLUMNS.length; i++) {
                        card.put(COLUMNS[i], rs.getString(i + 1));
                    }
                    return card;
                });
    }

    private static void put(JSONObject card) {
        DB.execute(DBRoute.basedata, "delete from t_qing_nocode_card where fcardid = ?", new Object[]{card.getString("cardId")});
        DB.execute(DBRoute.basedata, "insert into t_qing_nocode_card (fcardid, fuserid, fcardpath, fformid, ffilters, fqingcardparams) values (?, ?, ?, ?, ?, ?)",
                new Object[]{card.getString("cardId"), card.getString("userId"), card.getString("cardPath"), card.getString("formId"),
                        card.getString("filters"), card.getString("qingCardParams")});
    }

    /** {cardId, userId, cardPath, formId, filters, qingCardParams} (the last two JSON text) */
    public String getNocodeCardInfo(String cardId) {
        JSONObject card = card(cardId);
        return card == null ? "{}" : card.toJSONString();
    }

    /** {filters: [...]} */
    public String getQingCardFilterParams(String cardId) {
        JSONObject card = card(cardId);
        JSONObject ret = new JSONObject();
        ret.put("filters", card == null || card.getString("filters") == null ? new ArrayList<>() : JSON.parseArray(card.getString("filters")));
        return ret.toJSONString();
    }

    /** Saves a card (a new one when cardId is null): its id. */
    public String saveOrUpdateNocodeCardInfo(String userId, String cardId, String cardPath, String formId, String filters, String qingCardParams) {
        JSONObject card = new JSONObject();
        card.put("cardId", cardId == null ? UUID.randomUUID().toString().replace("-", "") : cardId);
        card.put("userId", userId);
        card.put("cardPath", cardPath);
        card.put("formId", formId);
        card.put("filters", filters);
        card.put("qingCardParams", qingCardParams);
        put(card);
        return card.getString("cardId");
    }

    /** The ids of the cards deleted. */
    public List<String> deleteNocodeCards(List<String> cardIds) {
        List<String> deleted = new ArrayList<>();
        for (String id : cardIds) {
            if (DB.update(DBRoute.basedata, "delete from t_qing_nocode_card where fcardid = ?", new Object[]{id}) > 0) {
                deleted.add(id);
            }
        }
        return deleted;
    }

    /** Each card as JSON text. */
    public List<String> exportNocodeCards(Collection<String> cardIds) {
        List<String> ret = new ArrayList<>();
        for (String id : cardIds) {
            JSONObject card = card(id);
            if (card != null) {
                ret.add(card.toJSONString());
            }
        }
        return ret;
    }

    public void importNocodeCards(List<String> cards) {
        cards.forEach(c -> put(JSON.parseObject(c)));
    }

    /** Copies of existing cards (by old card id: {formId, cardPath}): each {cardId, refCardId} as JSON text. */
    public List<String> createCardsBasedOnExistingOnes(Map<String, Map<String, String>> cardInfos) {
        List<String> ret = new ArrayList<>();
        cardInfos.forEach((oldId, info) -> {
            JSONObject card = card(oldId);
            if (card == null) {
                return;
            }
            card.put("cardId", UUID.randomUUID().toString().replace("-", ""));
            info.forEach(card::put);
            put(card);
            JSONObject r = new JSONObject();
            r.put("cardId", card.getString("cardId"));
            r.put("refCardId", oldId);
            ret.add(r.toJSONString());
        });
        return ret;
    }
}
