/*
 * Persists statistic cards in bos_nocode_stat_card and their membership in list schemas in
 * bos_nc_statschema. Each link row carries a card id, a schema id, a display flag and an ordering
 * index. saveOrUpdateCard adds or retitles a card and then reconciles its schema links, and
 * deleteCards removes both kinds of rows. Both run in a new transaction that is rolled back when
 * any step throws. getStatCards joins a schema's link rows with card titles, and update rewrites
 * only the display flags of a schema's links.
 */
package kd.bos.nocode.restapi.service.qing.impl;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.handle.PropertyHandleUtil;
import kd.bos.nocode.restapi.service.qing.StatCardRepository;
import kd.bos.nocode.restapi.service.sys.service.ListSchemaService;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class StatCardRepositoryImpl implements StatCardRepository {

    public static final String BOS_NOCODE_STAT_CARD = "bos_nocode_stat_card";
    public static final String ENV = "env";
    public static final String CARD_ID = "cardId";
    public static final String APP_ID = "appId";
    public static final String FORM_ID = "formId";
    public static final String USER_ID = "userId";
    public static final String CONFIG = "config";
    public static final String CARD_PATH = "cardPath";
    public static final String TITLE = "title";
    public static final ListSchemaService LIST_SCHEMA_SERVICE = ListSchemaService.create();
    public static final String BOS_NC_STATSCHEMA = "bos_nc_statschema";
    public static final String DISPLAY = "display";
    public static final String SCHEMA_ID = "schemaId";
    public static final String INDEX = "index";

    @Override
    public void saveOrUpdateCard(Map<String, Object> dataMap) {
        // A new transaction keeps the card row and its schema links in step. The catch marks
        // rollback before rethrowing, so a failure in saveCardSchema, such as an empty schemaIds
        // list, also undoes the card insert or title change.
        try (TXHandle h = TX.requiresNew()) {
            try {
                String cardId = (String) dataMap.get(CARD_ID);
                // An existing card only gets a new title; otherwise a full row is inserted.
                if (exist(cardId)) {
                    doUpdate(dataMap);
                } else {
                    doAdd(dataMap);
                }
                // 处理schema
                saveCardSchema(dataMap, cardId);
            } catch (Exception ex) {
                h.markRollback();
                throw ex;
            }
        }
    }

    @Override
    public void update(long schemaId, List<Map<String, Object>> dataList) {
        if (CollectionUtils.isEmpty(dataList)) {
            return;
        }
        // cardId -> item
        Map<String, Map<String, Object>> cardId2DataItem = dataList.stream().collect(Collectors.toMap(e -> (String) e.get(CARD_ID), Function.identity()));
        DynamicObject[] statSchemaMiddles = getStatSchemaMiddles(schemaId);
        for (DynamicObject statSchemaMiddle : statSchemaMiddles) {
            String cardId = statSchemaMiddle.getString(CARD_ID);
            Map<String, Object> dataItem = cardId2DataItem.get(cardId);
            // Links with no matching item, or with a matching but empty item, keep their display
            // flag, yet all loaded links are still written back.
            if (MapUtils.isNotEmpty(dataItem)) {
                statSchemaMiddle.set(DISPLAY, dataItem.get(DISPLAY));
            }
        }
        // 保存
        SaveServiceHelper.update(statSchemaMiddles);
    }

    private void saveCardSchema(Map<String, Object> dataMap, String cardId) {
        // Incoming schema ids are strings while stored ones are longs, so the diff compares the
        // stored ids in string form. For example, stored [1, 2] with incoming ["2", "3"] deletes
        // the link to 1, keeps 2 and adds 3.
        List<String> lastSchemaIdList = (List<String>) dataMap.get("schemaIds");
        if (CollectionUtils.isEmpty(lastSchemaIdList)) {
            throw new RestApiException("选择的视图不能为空");
        }
        List<Long> oldSchemaIdList = getSchemaIdsByCardId(cardId);

        List<Long> deleteSchemaIdList = oldSchemaIdList.stream().filter(e -> !lastSchemaIdList.contains(e + "")).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(deleteSchemaIdList)) {
            QFilter cardSchemaFilter = new QFilter(CARD_ID, "=", cardId).and(SCHEMA_ID, "in", deleteSchemaIdList);
            DeleteServiceHelper.delete(BOS_NC_STATSCHEMA, cardSchemaFilter.toArray());
        }

        // Long.parseLong throws NumberFormatException on a non-numeric id, which rolls back the
        // whole save.
        List<Long> newSchemaIdLists = lastSchemaIdList.stream().map(Long::parseLong).filter(e -> !oldSchemaIdList.contains(e)).collect(Collectors.toList());
        List<DynamicObject> statSchemaMiddles = new ArrayList<>(newSchemaIdLists.size());
        for (Long schemaId : newSchemaIdLists) {
            DynamicObject statSchemaMiddle = BusinessDataServiceHelper.newDynamicObject(BOS_NC_STATSCHEMA);
            statSchemaMiddle.set(SCHEMA_ID, schemaId);
            statSchemaMiddle.set(CARD_ID, cardId);
            // Each new link goes to the end of its schema's ordering and starts visible.
            statSchemaMiddle.set(INDEX, getMaxIndex(schemaId) + 1);
            statSchemaMiddle.set(DISPLAY, Boolean.TRUE);
            statSchemaMiddles.add(statSchemaMiddle);
        }
        if (CollectionUtils.isNotEmpty(statSchemaMiddles)) {
            SaveServiceHelper.save(statSchemaMiddles.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Reads the highest index among the schema's links by sorting descending and taking one row. A
     * schema with no links yields -1, so its first link gets index 0.
     */
    private int getMaxIndex(long schemaId) {
        QFilter schemaIdFilter = new QFilter(SCHEMA_ID, "=", schemaId);
        QFilter[] filters = new QFilter[] {schemaIdFilter};
        DynamicObjectCollection query = QueryServiceHelper.query(BOS_NC_STATSCHEMA, INDEX, filters, INDEX + " desc", 1);
        if (CollectionUtils.isEmpty(query)) {
            return -1;
        }
        return query.get(0).getInt(INDEX);
    }

    private void doUpdate(Map<String, Object> dataMap) {
        String cardId = (String) dataMap.get(CARD_ID);
        String title = (String) dataMap.get(TITLE);
        DynamicObject statCard = this.getByCardId(cardId);
        // A null result ends the save with RestApiException, which rolls back the outer
        // transaction.
        if (Objects.isNull(statCard)) {
            throw new RestApiException("您要操作的数据在系统中不存在，可能已经被删除或者无权访问");
        }
        statCard.set(TITLE, title);
        SaveServiceHelper.update(statCard);
    }

    private void doAdd(Map<String, Object> dataMap) {
        String cardId = (String) dataMap.get(CARD_ID);
        // The card's appId column is filled from the map's cardPath entry, and the owner comes
        // from the current request's user rather than from the map.
        String appId = (String) dataMap.get(CARD_PATH);
        String formId = (String) dataMap.get(FORM_ID);
        String title = (String) dataMap.get(TITLE);
        long userId = RequestContext.get().getCurrUserId();

        DynamicObject statCard = BusinessDataServiceHelper.newDynamicObject(BOS_NOCODE_STAT_CARD);
        statCard.set(CARD_ID, cardId);
        statCard.set(TITLE, title);
        statCard.set(APP_ID, appId);
        statCard.set(FORM_ID, formId);
        statCard.set(USER_ID, userId);
        SaveServiceHelper.save(new DynamicObject[] {statCard});
    }

    @Override
    public DynamicObject saveStatCard(DynamicObject statCard) {
        SaveServiceHelper.save(new DynamicObject[] {statCard});
        return statCard;
    }

    @Override
    public DynamicObject getStatCard(String appId, String formId, long userId) {
        QFilter appIdFilter = new QFilter(APP_ID, "=", appId);
        QFilter formIdFilter = new QFilter(FORM_ID, "=", formId);
        QFilter userIdFilter = new QFilter(USER_ID, "=", userId);

        QFilter[] qFilters = new QFilter[] {appIdFilter, formIdFilter, userIdFilter};
        return BusinessDataServiceHelper.loadSingle(BOS_NOCODE_STAT_CARD, qFilters);
    }

    @Override
    public void deleteCards(List<String> cardIds) {
        try (TXHandle h = TX.requiresNew()) {
            try {
                // One card-id filter drives both deletes, so cards and every link row naming them
                // are removed together or, on an exception, not at all.
                QFilter qFilter = new QFilter(CARD_ID, "in", cardIds);
                DeleteServiceHelper.delete(BOS_NOCODE_STAT_CARD, qFilter.toArray());
                DeleteServiceHelper.delete(BOS_NC_STATSCHEMA, qFilter.toArray());
            } catch (Exception ex) {
                h.markRollback();
                throw ex;
            }
        }
    }

    @Override
    public boolean exist(String cardId) {
        // Existence check used by saveOrUpdateCard to choose between update and insert.
        QFilter qFilter = new QFilter(CARD_ID, "=", cardId);
        return ORM.create().exists(BOS_NOCODE_STAT_CARD, qFilter.toArray());
    }

    @Override
    public DynamicObject getByCardId(String cardId) {
        QFilter qFilter = new QFilter(CARD_ID, "=", cardId);
        return BusinessDataServiceHelper.loadSingle(BOS_NOCODE_STAT_CARD, qFilter.toArray());
    }

    @Override
    public List<Long> getSchemaIdsByCardId(String cardId) {
        // Loads only the schemaId field of every link row for the card. A card with no link rows
        // gives an empty list, which makes every incoming id new in saveCardSchema.
        QFilter cardIdFilter = new QFilter(CARD_ID, "=", cardId);
        DynamicObject[] oldSchemaList = BusinessDataServiceHelper.load(BOS_NC_STATSCHEMA, SCHEMA_ID, cardIdFilter.toArray());
        return Arrays.stream(oldSchemaList).map(e -> e.getLong(SCHEMA_ID)).collect(Collectors.toList());
    }

    @Override
    public List<Map<String, Object>> getStatCards(long schemaId) {
        DynamicObject[] statSchemaMiddles = getStatSchemaMiddles(schemaId);
        // Link rows are read first, then the ids and titles of the cards they name.
        // Collectors.toMap fails if two card rows share a card id.
        List<String> cardIds = Arrays.stream(statSchemaMiddles).map(e -> e.getString(CARD_ID)).collect(Collectors.toList());
        QFilter cardIdsFilter = new QFilter(CARD_ID, "in", cardIds);
        DynamicObject[] cards = BusinessDataServiceHelper.load(BOS_NOCODE_STAT_CARD, CARD_ID + "," + TITLE, cardIdsFilter.toArray());
        Map<String, String> cardId2TitleMap = Arrays.stream(cards).collect(Collectors.toMap(e -> e.getString(CARD_ID), e -> e.getString(TITLE)));
        Set<String> existCardIds = cardId2TitleMap.keySet();

        // Rows built from the link objects are read by the lowercase key cardid and rewritten
        // under cardId.
        List<Map<String, Object>> rows = PropertyHandleUtil.toMapListRoot(BOS_NC_STATSCHEMA, "$", statSchemaMiddles, Sets.newHashSet("cardId", "index", "display"));
        Iterator<Map<String, Object>> rowIterator = rows.iterator();
        // Link rows whose card is absent from the card table are dropped. Each kept row gets its
        // title plus a separate query for all schemas the card belongs to, so the cost is one
        // extra query per card.
        while (rowIterator.hasNext()) {
            Map<String, Object> row = rowIterator.next();
            String cardId = (String) row.get("cardid");
            if (existCardIds.contains(cardId)) {
                row.put("cardId", cardId);
                row.put("title", cardId2TitleMap.get(cardId));
                row.remove("cardid");
                row.put("schemaIds", getSchemaIdsByCardId(cardId));
            } else {
                rowIterator.remove();
            }
        }
        return rows;
    }

    /**
     * Loads a schema's link rows with only cardId, index and display; it is shared by update and
     * getStatCards, and update saves these partially loaded objects back.
     */
    private DynamicObject[] getStatSchemaMiddles(long schemaId) {
        QFilter schemaIdFilter = new QFilter(SCHEMA_ID, "=", schemaId);
        QFilter[] filters = new QFilter[] {schemaIdFilter};
        return BusinessDataServiceHelper.load(BOS_NC_STATSCHEMA, CARD_ID + "," + INDEX + "," + DISPLAY, filters);
    }
}
