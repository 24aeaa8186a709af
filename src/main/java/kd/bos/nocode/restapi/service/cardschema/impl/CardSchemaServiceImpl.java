/*
 * Manages card views for users, stored in three tables: a view record in bos_nocode_cardschema, a
 * per-user link row in bos_nocode_wuserschema that holds the active flag, and card layout rows in
 * bos_nocode_cardcontainer keyed by schemaId. Listing first creates an active default view when
 * the user has no link rows. It then loads the links and the views they point to, turns the views
 * into maps, adds active and owner flags, and leaves one active row in the result. Creation,
 * copying and deletion run inside new transactions that mark rollback and rethrow on any
 * exception. Renaming or toggling a view is allowed only for its creator.
 */
package kd.bos.nocode.restapi.service.cardschema.impl;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.handle.PropertyHandleUtil;
import kd.bos.nocode.restapi.service.cardschema.CardSchemaRepository;
import kd.bos.nocode.restapi.service.cardschema.CardSchemaService;
import kd.bos.nocode.restapi.service.sys.repository.CardRepository;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Repository access for views and links goes through the injected repositories, while link-row
 * reads, activation saves and card copies call the ORM and service helpers directly.
 */
public class CardSchemaServiceImpl implements CardSchemaService {

    /**
     * Entity holding the view records themselves: id, name and creater.
     */
    private static final String CARD_SCHEMA = "bos_nocode_cardschema";

    /**
     * Entity linking a user to a view through userId, schemaId and active. Access checks in this
     * class look only at this table, not at the view's creator.
     */
    private static final String USER_CARD_SCHEMA = "bos_nocode_wuserschema";

    /**
     * Name given to the view that is created automatically for a user with no views.
     */
    public static final String DEFAULT_SCHEMA_NAME = "默认视图";

    public static final String USER_ID = "userId";

    public static final int DLOCK_TIMEOUT_MILLIS = 30 * 1000;

    public static final String OWNER = "owner";

    public static final String CREATER = "creater";

    public static final String NAME = "name";

    public static final String COPY_SCHEMA_ID = "copySchemaId";

    public static final String ID = "id";

    public static final String SCHEMA_ID = "schemaId";
    /**
     * Reads and writes both view records and user link rows.
     */
    private final CardSchemaRepository cardSchemaRepository;

    /**
     * Used only by deletion, to remove the cards of a deleted view.
     */
    private final CardRepository cardRepository;

    /**
     * Builds both repositories through their static factories.
     */
    public CardSchemaServiceImpl() {
        this.cardSchemaRepository = CardSchemaRepository.create();
        this.cardRepository = CardRepository.create();
    }

    /**
     * Uses repositories supplied by the caller instead of the factories.
     */
    public CardSchemaServiceImpl(CardSchemaRepository cardSchemaRepository,
                                 CardRepository cardRepository) {
        this.cardSchemaRepository = cardSchemaRepository;
        this.cardRepository = cardRepository;
    }

    @Override
    public List<Map<String, Object>> getCardSchemas(long userId) {
        // 不存在，则添加默认视图并激活
        this.createDefaultCardSchemaIfNotExist(userId);

        /* 获取当前用户的视图列表 */
        DynamicObject[] userCardSchemas = this.cardSchemaRepository.getUserCardSchemas(userId);

        // 构建 schemaId 集合
        Set<Long> schemaIds =
                Arrays.stream(userCardSchemas)
                        .map(e -> (Long) e.get(SCHEMA_ID))
                        .collect(Collectors.toSet());

        /* 获取视图列表 */
        DynamicObject[] cardSchemas = this.cardSchemaRepository.getCardSchemas(schemaIds);

        // Only id, name and creater are copied from each view, with "$" as the root path; active
        // and owner are filled in afterwards.
        List<Map<String, Object>> rows =
                PropertyHandleUtil.toMapListRoot(
                        CARD_SCHEMA, "$", cardSchemas, this.getSchemaSelectSet());

        // Must run before handleActiveStatus, which reads the ACTIVE values written here.
        this.addExtraFields(userId, rows, userCardSchemas);

        this.handleActiveStatus(rows);

        return rows;
    }

    /**
     * 处理激活状态，若没有，则强制把第一个激活，若有激活，则保留第一条激活的，取消激活其他
     *
     * @param rows 卡片视图列表
     */
    private void handleActiveStatus(List<Map<String, Object>> rows) {
        // This only changes the returned maps and never saves anything. For rows A(false),
        // B(true), C(true), B stays active and C is set to false. If all are false, A becomes
        // true. An empty list stays empty.
        boolean hasActive = rows.stream().anyMatch(e -> (boolean) e.get(ACTIVE));
        if (!hasActive) {
            rows.stream().findFirst().ifPresent(e -> e.put(ACTIVE, true));
        } else {
            // 处理第一条激活，其他取消激活
            Long activeSchemaId =
                    (Long) rows.stream()
                            .filter(e -> (boolean) e.get(ACTIVE))
                            .findFirst()
                            .map(e -> e.get(ID))
                            .orElse(0L);
            // The id falls back to 0 only when the first active row has no id. In that case no row
            // is reset.
            if (activeSchemaId != 0) {
                rows.stream()
                        .filter(e -> !((Long) e.get(ID)).equals(activeSchemaId))
                        .forEach(e -> e.put(ACTIVE, false));
            }
        }
    }

    /**
     * The default view is created already active, so a new user's first listing has an active view
     * in storage.
     */
    private void createDefaultCardSchemaIfNotExist(Long userId) {
        if (!this.existCardSchema(userId)) {
            doAddCardSchema(userId, DEFAULT_SCHEMA_NAME, true);
        }
    }

    /**
     * Property set passed to PropertyHandleUtil for converting view records into maps.
     */
    private Set<String> getSchemaSelectSet() {
        return Sets.newHashSet(ID, NAME, CREATER);
    }

    /**
     * Keys the user's link rows by schemaId; Collectors.toMap throws IllegalStateException if two
     * links share a schemaId. For each row, owner is true only when the view's creater id equals
     * userId. A row with no matching link gets neither flag.
     */
    private void addExtraFields(
            long userId, List<Map<String, Object>> rows, DynamicObject[] userCardSchemas) {
        // 设置额外的数据
        Map<Long, DynamicObject> id2UserCardSchema =
                Arrays.stream(userCardSchemas)
                        .collect(Collectors.toMap(e -> e.getLong(SCHEMA_ID), Function.identity()));
        for (Map<String, Object> row : rows) {
            long schemaId = (long) row.get(ID);
            Map<String, Object> creater = (Map<String, Object>) row.get(CREATER);
            DynamicObject userCardSchema = id2UserCardSchema.get(schemaId);
            if (Objects.nonNull(userCardSchema)) {
                row.put(ACTIVE, userCardSchema.getBoolean(ACTIVE));
                // 设置卡片 owner
                row.put(OWNER, (long) creater.get(ID) == userId);
            }
        }
    }

    /**
     * 判断当前用户是否存在视图
     *
     * @param userId userId
     * @return true 存在视图，false 不存在视图
     */
    @Override
    public boolean existCardSchema(long userId) {
        // Any link row counts, whether the user created the view or copied it.
        QFilter userFilter = new QFilter(USER_ID, "=", userId);
        QFilter[] filters = {userFilter};
        return ORM.create().exists(USER_CARD_SCHEMA, filters);
    }

    /**
     * 判断当前用户是否存在这个视图
     *
     * @param userId    userId
     * @param schemaId 方案 schemaId
     * @return 是否存在
     */
    @Override
    public boolean existCardSchema(long userId, long schemaId) {
        // True only when this exact user-and-view pair has a link row.
        QFilter userFilter = new QFilter(USER_ID, "=", userId);
        QFilter schemaFilter = new QFilter(SCHEMA_ID, "=", schemaId);
        QFilter[] filters = {userFilter, schemaFilter};
        return ORM.create().exists(USER_CARD_SCHEMA, filters);
    }

    /**
     * 判断当前方案是否可以编辑
     *
     * @param userId    userId
     * @param schemaId 方案 Id
     * @return 可以编辑时，返回 True
     */
    @Override
    public boolean canEdit(long userId, long schemaId) {
        // 仅创建人可以编辑
        DynamicObject cardSchema = this.cardSchemaRepository.get(schemaId);
        // Only the creator may edit, and having a link row is not enough. The creater reference on
        // the view must be loaded for this comparison.
        return cardSchema.getDynamicObject(CREATER).getLong(ID) == userId;
    }

    /**
     * 激活卡片视图，其他取消激活
     *
     * @param userId    userId
     * @param schemaId 视图id，可以是创建的也可以是复制的
     */
    @Override
    public void activate(long userId, long schemaId) {
        /* 判断当前用户是否存在视图 */
        boolean existSchema = this.existCardSchema(userId, schemaId);
        // The link row must exist, otherwise there would be no row to mark active.
        if (!existSchema) {
            throw new RestApiException("当前用户无法访问此视图，schemaId=%s", schemaId);
        }

        /* 把用户下的其他视图设定为不激活 */
        // 获取 wUserSchema
        QFilter userFilter = new QFilter(USER_ID, "=", userId);
        // Every link row of the user is loaded, so that each can be rewritten in a single save.
        DynamicObject[] userCardSchemas =
                BusinessDataServiceHelper.load(USER_CARD_SCHEMA, "userId, schemaId, active", userFilter.toArray());

        // 激活目标 schema
        for (DynamicObject userCardSchema : userCardSchemas) {
            // Each row is set active exactly when its schemaId matches. For links 10, 11 and 12,
            // activating 11 gives false, true and false, leaving one active view.
            long itemSchemaId = userCardSchema.getLong(SCHEMA_ID);
            userCardSchema.set(ACTIVE, itemSchemaId == schemaId);
        }

        // 更新结果
        SaveServiceHelper.update(userCardSchemas);
    }

    /**
     * 取消激活卡片视图
     *
     * @param userId    userId
     * @param schemaId 视图id，可以是创建的也可以是复制的
     */
    private void inactivate(long userId, long schemaId) {
        /* 判断当前用户是否存在视图 */
        boolean existSchema = this.existCardSchema(userId, schemaId);
        if (!existSchema) {
            throw new RestApiException("当前用户无法访问此视图，schemaId=%s", schemaId);
        }

        // Only this link row is changed, so the user may end up with no active view.
        // getActiveSchemaId then throws, while getCardSchemas reports the first row as active
        // without saving it.
        QFilter userFilter = new QFilter(USER_ID, "=", userId);
        QFilter schemaIdFilter = new QFilter(SCHEMA_ID, "=", schemaId);
        QFilter[] filters = {userFilter, schemaIdFilter};
        DynamicObject userCardSchema =
                BusinessDataServiceHelper.loadSingle(USER_CARD_SCHEMA, "userId, schemaId, active", filters);

        userCardSchema.set(ACTIVE, false);

        // 更新结果
        SaveServiceHelper.update(new DynamicObject[]{userCardSchema});
    }

    /**
     * 获取当前激活的视图 id
     *
     * @param userId userId
     * @return schemaId
     */
    @Override
    public long getActiveSchemaId(long userId) {
        // A null result means no link row of the user is flagged active.
        DynamicObject activeSchema = this.getActiveSchema(userId);
        if (Objects.isNull(activeSchema)) {
            throw new RestApiException("当前没有激活的视图");
        }
        return activeSchema.getLong(SCHEMA_ID);
    }

    private DynamicObject getActiveSchema(long userId) {
        QFilter userFilter = new QFilter(USER_ID, "=", userId);
        QFilter activeFilter = new QFilter(ACTIVE, "=", true);
        QFilter[] filters = {userFilter, activeFilter};
        // The filter is the user together with active = true; activate keeps at most one such row
        // per user.
        return BusinessDataServiceHelper.loadSingle(USER_CARD_SCHEMA, filters);
    }

    @Override
    public DynamicObject addCardSchema(Map<String, Object> dataItem) {
        // The new view is owned by the current request's user and starts inactive.
        long userId = RequestContext.get().getCurrUserId();
        String name = (String) dataItem.get(NAME);
        return doAddCardSchema(userId, name, false);
    }

    private DynamicObject doAddCardSchema(long userId, String name, boolean isActive) {
        // The view and its link row are written in one new transaction. A failure in either step
        // marks it for rollback, so a view without a link is not committed.
        try (TXHandle ignored = TX.requiresNew()) {
            try {
                DynamicObject cardSchema = this.cardSchemaRepository.add(userId, name);
                long schemaId = cardSchema.getLong(ID);
                this.cardSchemaRepository.addUserCardSchema(userId, schemaId, isActive);
                return cardSchema;
            } catch (Exception e) {
                ignored.markRollback();
                throw e;
            }
        }
    }

    @Override
    public DynamicObject updateCardSchema(Map<String, Object> dataItem) {
        long userId = RequestContext.get().getCurrUserId();
        String schemaIdStr = (String) dataItem.get(ID);
        // The id arrives as a string; a non-numeric value makes Long.parseLong throw
        // NumberFormatException before any check runs.
        long schemaId = Long.parseLong(schemaIdStr);

        // The creator check runs before any change. The activation branch then also needs a link
        // row for this user.
        if (!this.canEdit(userId, schemaId)) {
            throw new RestApiException("没有权限编辑此视图");
        }
        // Activation is applied before the rename, and each part is applied only when its key is
        // present in dataItem.
        if (dataItem.containsKey(ACTIVE)) {
            boolean active = (boolean) dataItem.get(ACTIVE);
            if (active) {
                this.activate(userId, schemaId);
            } else {
                this.inactivate(userId, schemaId);
            }
        }

        if (dataItem.containsKey(NAME)) {
            String name = (String) dataItem.get(NAME);
            this.cardSchemaRepository.update(schemaId, name);
        }
        // Reloads the view so the caller sees the name after the update.
        return this.cardSchemaRepository.get(schemaId);
    }

    @Override
    public DynamicObject copyCardSchema(Map<String, Object> dataItem) {
        // The outer transaction covers both creating the new view and copying its cards. Any
        // exception marks rollback and is rethrown.
        try (TXHandle ignored = TX.requiresNew()) {
            try {
                String copySchemaIdStr = (String) dataItem.get(COPY_SCHEMA_ID);
                Long copySchemaId = Long.parseLong(copySchemaIdStr);
                long userId = RequestContext.get().getCurrUserId();

                // Copying needs only a link row to the source, so a user can copy a view created
                // by someone else.
                boolean existCardSchema = this.existCardSchema(userId, copySchemaId);
                if (!existCardSchema) {
                    throw new RestApiException("当前用户没有权限复制此视图，schemaId=%s", copySchemaId);
                }
                // 添加卡片视图
                String name = (String) dataItem.get(NAME);
                // The copy is created inactive for the current user, under the name given in
                // dataItem.
                DynamicObject cardSchema = this.doAddCardSchema(userId, name, false);
                long targetSchemaId = cardSchema.getLong(ID);

                this.copyCardInfo(copySchemaId, targetSchemaId);
                return cardSchema;
            } catch (Exception e) {
                ignored.markRollback();
                throw e;
            }
        }
    }

    /**
     * Duplicates every card row of the source view under the target view. Card id, x, y, w and h
     * are kept, and only schemaId is replaced.
     */
    private void copyCardInfo(Long sourceSchemaId, Long targetSchemaId) {
        // 复制 card 信息到数据库
        Set<String> selectSet = Sets.newHashSet(CARD_ID, X, Y, W, H, SCHEMA_ID);
        String selectProperties = String.join(",", selectSet);
        QFilter sourceSchemaFilter = new QFilter(SCHEMA_ID, "=", sourceSchemaId);
        QFilter[] filters = {sourceSchemaFilter};
        DynamicObject[] sources = BusinessDataServiceHelper.load("bos_nocode_cardcontainer", selectProperties, filters);

        // A source with no cards leaves the new view empty and saves nothing.
        if (ArrayUtils.isEmpty(sources)) {
            return;
        }
        DynamicObject[] targets =
                Arrays.stream(sources)
                        .map(
                                e -> {
                                    DynamicObject saveObj =
                                            BusinessDataServiceHelper.newDynamicObject("bos_nocode_cardcontainer");
                                    saveObj.set(CARD_ID, e.get(CARD_ID));
                                    saveObj.set(SCHEMA_ID, targetSchemaId);
                                    saveObj.set(X, e.get(X));
                                    saveObj.set(Y, e.get(Y));
                                    saveObj.set(W, e.get(W));
                                    saveObj.set(H, e.get(H));
                                    return saveObj;
                                })
                        .toArray(DynamicObject[]::new);

        SaveServiceHelper.save(targets);
    }

    @Override
    public void deleteCardSchema(long schemaId) {
        // The view, all user links to it and its cards are removed in one transaction. No
        // ownership check is made here.
        try (TXHandle ignored = TX.requiresNew()) {
            try {
                // 删除视图
                this.cardSchemaRepository.delete(schemaId);
                // 删除用户方案
                this.cardSchemaRepository.deleteUserCardSchema(schemaId);
                // 删除卡片
                this.cardRepository.deleteBySchemaId(schemaId);
            } catch (Exception e) {
                ignored.markRollback();
                throw e;
            }
        }
    }

    /**
     * Key for the flag in both link rows and the maps returned by getCardSchemas.
     */
    public static final String ACTIVE = "active";

    /**
     * Card id field of bos_nocode_cardcontainer, carried over unchanged when cards are copied.
     */
    public static final String CARD_ID = "cardid";

    public static final String PAGE_ID = "pageid";

    /**
     * x, y, w and h are a card's position and size in bos_nocode_cardcontainer, copied as-is into
     * duplicated cards.
     */
    public static final String X = "x";

    public static final String Y = "y";

    public static final String W = "w";

    public static final String H = "h";
}
