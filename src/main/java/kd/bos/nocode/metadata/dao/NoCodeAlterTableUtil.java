/*
 * Creates or extends the database tables behind a no-code entity so that they match its metadata.
 * createTable checks the main table and each split table (main name plus "_" and a suffix) through
 * the IAlterTableUtilDB in dbImpl. It then builds CREATE or ALTER statements with
 * genCreateTableSql or genAlterTableSql. Either path can also queue statements for the
 * multi-language "_L" table, the "_SN" sign table, and the per-field multi-basedata and attachment
 * tables. The statements run in the order they were queued, inside a lock per table name held in
 * the static lockMap. Newly created split tables are then filled with the key values of the main
 * table's existing rows, under a sharding hint when sharding is on.
 */
package kd.bos.nocode.metadata.dao;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataColumnCollection;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.FieldInfo;
import kd.bos.db.SqlObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ca.CertRule;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.IAlterTableUtilDB;
import kd.bos.metadata.dao.ShardingUtil;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.LinkEntryEntity;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.SplitTable;
import kd.bos.metadata.entity.SubEntryEntity;
import kd.bos.metadata.entity.TreeEntryEntity;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IDBField;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;
import kd.bos.mservice.svc.attach.IAttachmentField;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;

/**
 * Instances share only the static lockMap; each instance has its own dbImpl, which
 * setAlterTableUtilDB can replace.
 */
public class NoCodeAlterTableUtil
{
    private static final Log log = LogFactory.getLog(NoCodeAlterTableUtil.class);
    /**
     * Template for key columns: table, column, type. With t_demo, fid and BIGINT it gives "ALTER
     * TABLE t_demo ADD fid BIGINT DEFAULT(0) NOT NULL;".
     */
    private static final String SQL = "ALTER TABLE %s ADD %s %s DEFAULT(0) NOT NULL;";
    private static final String ALTER_ADD_SQL = "ALTER TABLE %s ADD %s;";
    private static final String ALTER_ADD_NCLOB_SQL = "ALTER TABLE %s ADD %s NCLOB NULL;";
    /**
     * A CREATE statement is built as CREATE_SQL, then column fragments that each end in a comma
     * (NOT_NULL carries it), then CONSTRAINT, a name, and PRIMARY_KEY, which closes both the
     * column list and the statement.
     */
    private static final String CREATE_SQL = "CREATE TABLE %s (";
    private static final String NOT_NULL = " NOT NULL,";
    private static final String CONSTRAINT = "CONSTRAINT ";
    private static final String PRIMARY_KEY = " PRIMARY KEY(%s));";
    private static final String FCLEAR_TEXT = "FClearText";
    private static final String FSIGN_TEXT = "FSignText";
    private static final String FUSER_ID = "FuserId";
    private static final String NOT_NULL_END = " NOT NULL;";
    private static final String NOTNULL = " NOT NULL";
    /**
     * The default clauses carry the closing semicolon, so they must be the last piece appended to
     * an ADD_COLUMN statement.
     */
    private static final String DEFAULT_NVARCHAR = " DEFAULT(' ');";
    private static final String DEFAULT_BIGINT = " DEFAULT(0);";
    private static final String FPK_ID = "FPKID";
    private static final String FLOCALE_ID = "FLocaleID";
    /**
     * Callers append type, NOT NULL and a default to this template before formatting it, so only
     * table and column fill the two placeholders.
     */
    public static final String ADD_COLUMN = "ALTER TABLE %s ADD %s ";
    /**
     * Compared by string equality against getPkFieldType results to choose DEFAULT_NVARCHAR or
     * DEFAULT_BIGINT.
     */
    public final static String NVARCHAR_36 = "NVARCHAR(36)";
    public final static String BIGINT = "BIGINT";
    /**
     * Maps a table name to the monitor that serializes concurrent createTable calls for that
     * table; it is static, so all instances share it.
     */
    private static ConcurrentHashMap<String, Object> lockMap = new ConcurrentHashMap<>();
    /**
     * Used for schema lookups, statement execution and queries in createTable and
     * genAlertMulLangTableSQL. The sign, multi-basedata and attachment paths call the static
     * getTableSchema instead.
     */
    private IAlterTableUtilDB dbImpl = new NoCodeAlterTableUtilDB();

    /**
     * Passes extSchema=true, so the alter path picks fields flagged isExt instead of fields that
     * are not inherited.
     */
    protected boolean createExtTable(EntityMetadata entityMetadata, Entity<?, ?> entity, boolean useSharding,String trackParentTableName)
    {
        return createTable(entityMetadata,entity,useSharding, trackParentTableName,true);
    }
    /**
     * Same as the four-argument overload with no tracked parent table and no extension mode.
     */
    protected boolean createTable(EntityMetadata entityMetadata, Entity<?, ?> entity, boolean useSharding){
        return createTable(entityMetadata,entity,useSharding,null,false);
    }

    /**
     * trackParentTableName only reaches ShardingUtil when a table is created with sharding on.
     */
    protected boolean createTable(EntityMetadata entityMetadata, Entity<?, ?> entity, boolean useSharding,String trackParentTableName) {
        return createTable(entityMetadata,entity,useSharding, trackParentTableName,false);
    }
    /**
     * Returns true only when at least one statement was generated and every one of them ran. It
     * returns false for a blank or skipped table name, when getSplitTables returns null, or when
     * the schema already matches.
     */
    private boolean createTable(EntityMetadata entityMetadata, Entity<?, ?> entity, boolean useSharding,String trackParentTableName,boolean extSchema){
        boolean result = false;
        // The try-with-resources closes the not-supported transaction handle on every exit path,
        // including the early returns.
        try (TXHandle txHandle = TX.notSupported()) {
            List<SplitTable> splitTables = entity.getSplitTables();
            // A blank table name, or one equal to t_isv_xxx (trimmed, ignoring case), ends the
            // call before any lookup or DDL.
            if (StringUtils.isBlank(entity.getTableName()) || StringUtils.equalsIgnoreCase("t_isv_xxx",entity.getTableName().trim())) {
                return false;
            }
            List<String> suffixList = new ArrayList<>();
            // All schema work sits inside this block, so an entity whose getSplitTables returns
            // null gets no table work at all. An empty list still processes the main table.
            if(splitTables != null) {
                String suffix = null;
                for(SplitTable s : splitTables) {
                    suffix = s.getSuffix();
                    // Null and empty suffixes are dropped, so a split table is never named after
                    // the main table with a bare trailing underscore.
                    if(suffix != null && StringUtils.isNotEmpty(suffix)) {
                        suffixList.add(suffix);
                    }
                }
                // key fields used to copy existing rows into newly created split tables
                String queryFields = "fid";
                // The column named in the sharding hint when rows are copied into split tables;
                // queryFields may hold a second column after it.
                String hintFkField = "fid";
                // A mutable holder is needed because the query lambda below reads this flag and
                // Java lambdas can only capture effectively final locals.
                AtomicBoolean isSingleField = new AtomicBoolean(true);
                // Resolved once before the branches below, because entry and sub-entry tables take
                // their foreign key column from the parent's key field.
                Entity parentEntity = findParentEntity(entityMetadata,entity);
                // Case examples: a bill copies only its pk ("fid"); an entry copies the parent
                // bill pk plus its own entry pk ("fid,fentryid"); a sub-entry copies the parent
                // entry pk plus its own pk. Any other entity keeps "fid".
                if (entity instanceof BillEntity) {
                    hintFkField = queryFields = ((BillEntity)entity).getPkFieldName();
                } else if(entity instanceof EntryEntity && !(entity instanceof SubEntryEntity)) {
                    // With no parent found, "fid" is used; a found parent is cast to BillEntity.
                    hintFkField = parentEntity != null ? ((BillEntity)parentEntity).getPkFieldName() : "fid";
                    queryFields = hintFkField + ',' + ((EntryEntity)entity).getEntryPkFieldName();
                    isSingleField.set(false);
                } else if(entity instanceof SubEntryEntity) {
                    // With no parent found, "fentryid" is used; a found parent is cast to
                    // EntryEntity.
                    hintFkField = parentEntity != null ? ((EntryEntity)parentEntity).getEntryPkFieldName() : "fentryid";
                    queryFields = hintFkField + ',' + ((SubEntryEntity)entity).getEntryPkFieldName();
                    isSingleField.set(false);
                }

                List<SqlObject> sqlList = new ArrayList<>();
                List<String> tableNameSuffix = new ArrayList<>();
                // The empty suffix comes first, so index 0 is always the main table; only later
                // indexes are split tables that get copy statements.
                tableNameSuffix.add("");
                tableNameSuffix.addAll(suffixList);
                String newTableName = null, t_suffix = null;
                DbMetadataTable entityMainTableSchema = null,tableSchema = null;
                // dbRoueKey and dbRouteKey hold the same route key; the first is final so the
                // query lambda below can use it.
                final String dbRoueKey = entityMetadata.getDBRouteKey();
                List<SqlObject> splitTableSqlList = new ArrayList<>();

                String tableName = entity.getTableName();
                Object newLock = new Object();
                // putIfAbsent makes all concurrent callers for the same table name share one
                // monitor. The first caller's newLock wins, and later callers take the returned
                // existing object.
                Object lockObj = lockMap.putIfAbsent(tableName, newLock);
                if(lockObj == null){
                    lockObj = newLock;
                }
                String dbRouteKey = entityMetadata.getDBRouteKey();
                DBRoute dbRoute = new DBRoute(dbRouteKey);
                DBType dbType = DB.getDBType(dbRoute);
                // For DM and OceanBase in Oracle mode, this flag is passed to the column helpers
                // on both the create and the alter path.
                boolean notSupportBlobFilter =
                    dbType ==DBType.DM || dbType == DBType.OceanBase_Oracle;
                synchronized (lockObj) {
                    // Statements for all tables are only collected in this loop; nothing runs
                    // until every table has been inspected.
                    for(int i = 0, length = tableNameSuffix.size(); i < length; ++i){
                        t_suffix = tableNameSuffix.get(i);
                        newTableName = tableName;
                        if(StringUtils.isNotBlank(t_suffix)){
                            // For example, table t_demo with suffix "a" becomes t_demo_a.
                            newTableName = String.format("%s_%s", tableName, t_suffix);
                        }
                        // A null schema means the table does not exist, which selects the create
                        // path below.
                        tableSchema = dbImpl.getTableSchema(dbRoueKey,newTableName,false);
                        if(StringUtils.isBlank(t_suffix)){
                            // The main table's schema is kept here but is not read again later in
                            // this method.
                            entityMainTableSchema = tableSchema;
                        }
                        if(tableSchema == null){
                            //create table
                            genCreateTableSql(entityMetadata,entity,newTableName,sqlList,useSharding,trackParentTableName, notSupportBlobFilter);
                            // Only a newly created split table gets a copy statement; for example,
                            // an entry split table t_demo_a gets "insert into
                            // t_demo_a(fid,fentryid) values(?,?)". Its parameters come from the
                            // main-table query below.
                            if(i > 0){
                                StringBuilder insertSql = new StringBuilder();
                                if(isSingleField.get()){
                                    insertSql.append("insert into ").append(newTableName).append("(").append(queryFields).append(") values(?)");
                                }else {
                                    insertSql.append("insert into ").append(newTableName).append("(").append(queryFields).append(") values(?,?)");
                                }
                                splitTableSqlList.add(new SqlObject(insertSql.toString(), null));
                            }
                        }else {
                            //alter table
                            genAlterTableSql(entityMetadata,entity,tableSchema,newTableName,sqlList,useSharding,extSchema, notSupportBlobFilter);
                        }
                    }
                    // Statements run one by one in queue order. A side table's CREATE always
                    // precedes its ALTER ADD statements, so reordering the list would break the
                    // added columns.
                    if (sqlList != null && sqlList.size() > 0){
                        for (SqlObject list : sqlList) {
                            try {
                                dbImpl.execute(dbRoute,list.getSql(), list.getParams());
                            } catch (Exception e1) {
                                log.warn(e1);
                                if (e1.getMessage().contains("cannot cast type")){
                                    throw new KDException("因数据转换失败，字段类型切换不成功");
                                }
                                else if (e1.getMessage().contains("numeric field overflow")){
                                    throw new KDException("存在数字溢出，部分数据转换不成功");
                                }
                                else if (e1.getMessage().contains("tables can have at most 1600 columns")){
                                    throw new KDException("字段过多，请删除不使用的字段");
                                }
                                else if (e1.getMessage().contains("Row size too large")){
                                    throw new KDException("列长度超过了最大长度限制");
                                }
                                throw new KDException("数据表创建失败");
                            }
                        }
                        // Reached only when every queued statement succeeded.
                        result = true;
                    }
                    // Runs only when at least one split table was created in this call, so
                    // existing split tables are never refilled.
                    if(!splitTableSqlList.isEmpty()){
                        // Reads the key columns from the main table; their order matches the
                        // placeholders of the insert statements.
                        String sql = "select "+queryFields+" from "+entity.getTableName();
                        List<Object> inRange = new ArrayList<>();
                        // Each row becomes an array of one or two values, matching isSingleField.
                        // For example, the rows (1,10) and (1,11) give two arrays, and inRange
                        // gets 1 twice.
                        List<Object[]> dataSet = dbImpl.query(new DBRoute(dbRoueKey), sql, rs->{
                            List<Object[]> list = new ArrayList<>();
                            while (rs.next()){
                                if(isSingleField.get()){
                                    list.add(new Object[]{rs.getObject(1)});
                                }else {
                                    list.add(new Object[]{rs.getObject(1),rs.getObject(2)});
                                }
                                inRange.add(rs.getObject(1));
                            }
                            return list;
                        });
                        if(!dataSet.isEmpty()){
                            for(SqlObject sqlObject : splitTableSqlList){
                                // With sharding on, the batch runs with a hint on the parent table
                                // (or on the entity's own table when there is no parent). The hint
                                // limits hintFkField to the collected first-column values, so the
                                // insert can be routed to the right shards.
                                if(useSharding){
                                    String parentTableName;
                                    if(parentEntity == null){
                                        parentTableName = entity.getTableName();
                                    }else{
                                        parentTableName = parentEntity.getTableName();
                                    }
                                    try ( ShardingHintContext ignored = ShardingHintContext.createAndSet(parentTableName, new HintCondition[]{new HintCondition(hintFkField, FilterType.in_range, inRange)}) ) {
                                        dbImpl.executeBatch(new DBRoute(dbRoueKey), sqlObject.getSql(), dataSet);
                                    }
                                }else{
                                    dbImpl.executeBatch(new DBRoute(dbRoueKey), sqlObject.getSql(), dataSet);
                                }
                            }
                        }
                    }
                    // Removed while the monitor is still held, so the next caller for this table
                    // creates and registers a fresh lock object.
                    lockMap.remove(tableName);
                }
            }
        }
        return result;
    }

    /**
     * The search starts at the root entity's items, with the root as the parent of top-level
     * entries.
     */
    private Entity findParentEntity(EntityMetadata entityMetadata, Entity<?, ?> entity) {
        MainEntity rootEntity = entityMetadata.getRootEntity();
        List<EntityItem<?>> items = rootEntity.getItems();
        return collectExplicitlyParentEntity(items,entity,rootEntity);
    }

    /**
     * Walks EntryEntity items depth-first and returns the container of the entry whose key
     * matches: the root for a top-level entry, or an enclosing EntryEntity for a nested one. Items
     * that are not entries are skipped, and it returns null when no key matches.
     */
    private Entity collectExplicitlyParentEntity(List<EntityItem<?>> items, Entity<?, ?> entity, Entity parentEntity) {
        for(EntityItem<?> item : items) {
            if(item instanceof EntryEntity) {
                if(StringUtils.equals(entity.getKey(), item.getKey())) {
                    return parentEntity;
                }
                Entity explicitlyParentEntity = collectExplicitlyParentEntity(((EntryEntity)item).getItems(), entity, (EntryEntity)item);
                if(explicitlyParentEntity != null) {
                    return explicitlyParentEntity;
                }
            }
        }
        return null;
    }

    /**
     * Build a table modification statement
     *
     * @param entityMetadata
     * @param entity
     * @param tableSchema
     * @param tableName
     * @param sqlList
     */
    private void genAlterTableSql( EntityMetadata entityMetadata,Entity<?, ?> entity, DbMetadataTable tableSchema,String tableName,List<SqlObject> sqlList,
        boolean useSharding,boolean isExtMeta , boolean notSupportBlobFilter ) {
        // Queues ALTER statements only for columns the existing schema lacks, plus any side
        // tables; it never drops or changes columns. tableName may be the main table or one of its
        // split tables.
        String sql = "";
        List<Entity<?, ?>> entityList = entityMetadata.getEntitys();
        String pkFieldName = null;
        String pkFieldType = null;
        // A blank entity table name or physical table name leaves sqlList untouched.
        if (!StringUtils.isEmpty(entity.getTableName()) && !StringUtils.isEmpty(tableName)) {
            // The key column name and type come from the first BillEntity in the metadata. A pk
            // type of 0 maps to NVARCHAR(36), and any other value maps to BIGINT.
            for (Entity<?, ?> billEntity : entityList)
            {
                if (billEntity instanceof BillEntity)
                {
                    pkFieldName = ((BillEntity) billEntity).getPkFieldName();
                    pkFieldType = getPkFieldType(((BillEntity)billEntity).getPkType() == 0 ? -9 : -5);
                    break;
                }
            }
            // Sub-entries and link entries are keyed by the parent entry's pk column. When the
            // parent item cannot be found, no statements are generated for this table.
            if (entity instanceof SubEntryEntity || entity instanceof LinkEntryEntity) {
                EntityItem<?> parentItem = entityMetadata.getItemById(entity.getParentId());
                if(!(parentItem instanceof BillEntity)) {
                    if(parentItem instanceof EntryEntity) {
                        pkFieldName = ((EntryEntity) parentItem).getEntryPkFieldName();
                    } else if(parentItem == null){
                        return;
                    }
                }
            }

            //add entity-pkfield
            if (!existsFieldInTableSchema(tableSchema, pkFieldName) && !StringUtils.isEmpty(pkFieldName)) {
                // The missing key column is added with DEFAULT(0) NOT NULL, so existing rows
                // receive a value and the NOT NULL constraint can hold.
                sql = String.format(SQL, tableName, pkFieldName, pkFieldType);
                sqlList.add(new SqlObject(sql, new SqlParameter[0]));
            }
            if (entity instanceof MainEntity) {
                if(entity instanceof BillEntity){
                    // The entity-type column goes only on the bill's own table, not on its split
                    // tables, and only when the id is non-blank and missing.
                    if (!existsFieldInTableSchema((DbMetadataTable)tableSchema, ((BillEntity)entity).getEntityTypeId())
                        && StringUtils.isNotBlank(((BillEntity)entity).getEntityTypeId()) && tableName.equalsIgnoreCase(entity.getTableName())){
                        sql = String.format("ALTER TABLE  %s ADD  %s varchar(36) DEFAULT('') NOT NULL;", tableName,
                            ((BillEntity)entity).getEntityTypeId());
                        sqlList.add(new SqlObject(sql, new SqlParameter[0]));
                    }
                }
            } else {
                //add entryEntity pkfield
                String entryPkField = (( EntryEntity) entity).getEntryPkFieldName();
                String entrySeqField = ((EntryEntity) entity).getSeqFieldName();
                // The entry pk column uses the bill pk type, so both key columns of an entry table
                // share one type.
                if (!existsFieldInTableSchema(tableSchema, entryPkField) && !StringUtils.isEmpty(entryPkField)) {
                    sql = String.format(SQL, tableName, entryPkField, pkFieldType);
                    sqlList.add(new SqlObject(sql, new SqlParameter[0]));
                }

                // Tree entries also need a parent-row key column of the same type.
                if(entity instanceof TreeEntryEntity) {
                    String entryParentPkField = ((TreeEntryEntity) entity).getEntryParentPkFieldName();
                    if (!existsFieldInTableSchema(tableSchema, entryParentPkField) && !StringUtils.isEmpty(entryParentPkField)) {
                        sql = String.format(SQL, tableName, entryParentPkField, pkFieldType);
                        sqlList.add(new SqlObject(sql, new SqlParameter[0]));
                    }
                }

                //add entity-seq field
                if (!StringUtils.isEmpty(entrySeqField)
                        && !existsFieldInTableSchema(tableSchema, entrySeqField)
                        && tableName.equalsIgnoreCase(entity.getTableName()))
                {
                    sql = String.format("ALTER TABLE %s ADD %s int DEFAULT(0) NOT NULL;", tableName,
                        entrySeqField);
                    sqlList.add(new SqlObject(sql, new SqlParameter[0]));
                }
            }
            //in column
            List<MuliLangTextField> mulLangFields = new ArrayList<>();
            List<MulBasedataField> mulBDFields =  new ArrayList<>();
            List<IAttachmentField> attachmentFields = new ArrayList<>();
            List<Field<?>> listFields =  new ArrayList<>();
            Field<?> itemField = null;
            List<EntityItem<?>> entityItem = entity.getItems();

            // In extension mode only fields flagged isExt are checked; otherwise only fields that
            // are not inherited are checked.
            for(EntityItem<?> item : entityItem)
            {
                if(item instanceof Field<?>){
                    itemField = (Field<?>)item;
                    if((isExtMeta && itemField.isExt()) || ( !isExtMeta && !itemField.isInherit() )){
                        listFields.add(itemField);
                    }
                }
            }

            for (Field<?> field : listFields) {
                // Every multi-language field is collected for the "_L" table, but only those with
                // isGL set also get columns in this table.
                if (field instanceof MuliLangTextField) {
                    mulLangFields.add((MuliLangTextField)field);
                    if(!((MuliLangTextField)field).isGL())
                        continue;
                }
                // Attachment and multi-basedata fields live in their own tables, so they never add
                // columns here.
                if( field instanceof IAttachmentField ){
                    attachmentFields.add((IAttachmentField)field);
                    continue;
                }
                if( field instanceof MulBasedataField ){
                    mulBDFields.add((MulBasedataField)field);
                    continue;
                }
                // Only fields mapped to this physical table are added, which spreads fields across
                // the main and split tables.
                if (tableName.equalsIgnoreCase(field.getTableName(entity))) {
                	// a field may map to several db columns, add each of them
                	List<IDBField> dbFields = field.getDBFields();
                	for (IDBField dbField : dbFields) {
                		  AlterTableFieldHelper.addAlterTableField(sqlList,tableName, (Field<?>)dbField,tableSchema, notSupportBlobFilter);
					}
                }
            }
            //如果有多语字段，则需要创建多语附表
            if (mulLangFields.size() > 0 && tableName.equalsIgnoreCase(entity.getTableName())){
                genAlertMulLangTableSQL(entityMetadata,entity, mulLangFields, sqlList,useSharding);
            }
            // The sign table is needed only when the bill has sign fields and the first rule has
            // at least one sign operation. This check does not look at whether tableName is a
            // split table.
            if (entity instanceof BillEntity && ((BillEntity) entity).getSignField().size() > 0
                && ((CertRule) ((BillEntity) entity).getSignField().get(0)).getSignoperate().size() > 0){
                genAlertSignTableSQL(entityMetadata,entity, sqlList);
            }
            //若存在BD_MULTIBASEDATA字段，则需要创建多选基础资料附表
            if(mulBDFields.size() > 0 && tableName.equalsIgnoreCase(entity.getTableName()) ){
                genAlertMulBsdTableSQL(entityMetadata, entity,mulBDFields,sqlList );
            }
            //若存在SYS_ATTACHMENT字段，则需要创建附件附表
            if( attachmentFields.size() > 0  && tableName.equalsIgnoreCase(entity.getTableName()) )
            {
                genAlertAttachmentTableSQL(entityMetadata,entity, attachmentFields, sqlList);
            }
            return;
        } else {
            return;
        }
    }

    /**
     * Builds a column-only schema from DB field info and returns null when the table does not
     * exist, which callers read as "create it". It reads the database through DB directly, not
     * through dbImpl.
     */
    public static DbMetadataTable getTableSchema(String dbKey, String tableName, boolean withPkInfo){
        if(!DB.exitsTable(DBRoute.of(dbKey), tableName))
            return null;
        List<FieldInfo> fieldInfo = DB.getFieldInfo(DBRoute.of(dbKey), tableName);
        DbMetadataTable metadataTable = new DbMetadataTable();
        DbMetadataColumnCollection col = new DbMetadataColumnCollection(metadataTable);
        for(FieldInfo info : fieldInfo){
            DbMetadataColumn dbMetadataColumn = new DbMetadataColumn(info.getFieldName());
            dbMetadataColumn.setDbType(info.getJDBCDataType());
            // The data length is narrowed to int and the scale to byte.
            dbMetadataColumn.setSize((int)info.getDataLength());
            dbMetadataColumn.setScale((byte)info.getDataScale());
            col.add(dbMetadataColumn);
        }
        // Primary key columns are looked up only on request; createTable asks without them.
        if(withPkInfo){
            List<String> pks = DB.getPrimaryKeys(DBRoute.of(dbKey), tableName);
            for (String pk : pks) {
                metadataTable.setPrimaryKey(new DbMetadataColumn(pk));
            }
        }
        metadataTable.setColumns(col);
        return metadataTable;
    }

    /**
     * build create statement
     *
     * @param entityMetadata
     * @param entity
     * @param tableName
     * @param sqlList
     */
    private void genCreateTableSql(EntityMetadata entityMetadata, Entity<?, ?> entity, String tableName,
            List<SqlObject> sqlList,boolean useSharding,String trackParentTableName, boolean notSupportBlobFilter) {
        // Builds a single CREATE TABLE statement, plus an index for entry tables, and queues it
        // ahead of any side-table statements. All of the entity's fields are included here, with
        // no extension or inheritance filter.
        List<Entity<?, ?>> entityList = entityMetadata.getEntitys();
        String pkFieldName = null;
        String pkFieldType = null;
        for (Entity<?, ?> billEntity : entityList)
        {
            if ((billEntity instanceof BillEntity))
            {
                pkFieldName = ((BillEntity) billEntity).getPkFieldName();
                pkFieldType = getPkFieldType(((BillEntity)billEntity).getPkType() == 0 ? -9 : -5);
                break;
            }
        }

        boolean existsEntryPKFieldName = false;
        EntityItem<?> parentItem = null;
        StringBuilder sb = new StringBuilder();
        //create table
        if (useSharding) {
            // With sharding on, the table is first registered in the runtime sharding
            // configuration, and the statement gets no existence guard.
            ShardingUtil.ensureAdd2CurrentRuntimeShardingConfig(entityMetadata, entity,tableName, trackParentTableName);// 确保表增加到分表配置中

        } else {
            // Without sharding, the statement is prefixed with a KSQL_USERTABLES lookup so it does
            // nothing if the table already exists.
            sb.append(String.format("IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '%s') ",tableName));
        }
        sb.append(String.format(CREATE_SQL, tableName));
        // The first column of a sub-entry or link-entry table is the parent entry's pk. When the
        // parent item is missing, nothing is queued.
        if(entity instanceof SubEntryEntity || entity instanceof LinkEntryEntity) {
            parentItem = entityMetadata.getItemById(entity.getParentId());
            if(!(parentItem instanceof BillEntity)) {
                if(parentItem instanceof EntryEntity) {
                    pkFieldName = ((EntryEntity) parentItem).getEntryPkFieldName();
                } else if(parentItem == null){
                    return;
                }
            }
            sb.append(pkFieldName).append(" ").append(pkFieldType).append(NOT_NULL);
        } else {
            //create table pkfield;
            if (entity instanceof EntryEntity && ((EntryEntity) entity).getFkFieldName() != null)
            {
                // An entry that names a foreign key column uses it as the first column instead of
                // the bill pk name.
                pkFieldName = ((EntryEntity) entity).getFkFieldName();
            }
            sb.append(pkFieldName).append(" ").append(pkFieldType).append(NOT_NULL);
        }
        // existsEntryPKFieldName later decides whether the primary key is the entry pk or the
        // first column.
        if (!(entity instanceof MainEntity) ){
            if ( !StringUtils.isEmpty(((EntryEntity) entity).getEntryPkFieldName())){
                sb.append(((EntryEntity) entity).getEntryPkFieldName()).append(" ").append(pkFieldType)
                    .append(NOT_NULL);
                existsEntryPKFieldName = true;
            }
        }

        //create table seqfield
        if (!(entity instanceof MainEntity)  && !StringUtils.isEmpty(entity.getKey()) && tableName.equalsIgnoreCase(entity.getTableName())){
            // The sequence column appears only in the entry's own table, not in its split tables.
            sb.append(((EntryEntity) entity).getSeqFieldName()).append(" int DEFAULT(0) NOT NULL,");
        }

        if(entity instanceof TreeEntryEntity) {
            String entryParentPkField = ((TreeEntryEntity) entity).getEntryParentPkFieldName();
            if (StringUtils.isNotBlank(entryParentPkField)) {
                // The parent-row key has DEFAULT(0), while the other key columns have no default.
                sb.append(entryParentPkField).append(" ").append(pkFieldType).append(" DEFAULT(0) NOT NULL,");
            }
        }

        // The trailing ", " keeps the column list comma-separated before the next fragment.
        if(entity instanceof BillEntity && StringUtils.isNotBlank(((BillEntity)entity).getEntityTypeId()) && tableName.equalsIgnoreCase(entity.getTableName())){
            sb.append(((BillEntity)entity).getEntityTypeId()).append(" varchar(36) DEFAULT('') NOT NULL , ");
        }
        //create table srcentityid
        if (!StringUtils.isEmpty(entity.getSrcEntityDisaKey())){
        }

        //create table in column
        List<MuliLangTextField> mulLangFields = new ArrayList<>();
        List<MulBasedataField> mulBDFields =  new ArrayList<>();
        List<IAttachmentField> attachmentFields = new ArrayList<>();
        List<Field<?>> listFields =  new ArrayList<>();
        Field<?> itemField = null;
        List<EntityItem<?>> entityItem = entity.getItems();

        for(EntityItem<?> item : entityItem)
        {
            // Unlike the alter path, every field is taken here; flags such as isExt or isInherit
            // are not checked.
            if(item instanceof Field<?>){
                itemField = (Field<?>)item;
                listFields.add(itemField);
            }
        }
        for (Field<?> field : listFields) {
            if( field instanceof IAttachmentField ){
                attachmentFields.add((IAttachmentField)field);
                continue;
            }
            if( field instanceof MulBasedataField ){
                mulBDFields.add((MulBasedataField)field);
                continue;
            }
            // A multi-language field with an empty field name is not collected for the "_L" table
            // and falls through to the column step.
            if (field instanceof MuliLangTextField && !StringUtils.isEmpty(field.getFieldName()))
            {
                mulLangFields.add((MuliLangTextField)field);
                if(!((MuliLangTextField)field).isGL())
                    continue;
            }
            if (tableName.equalsIgnoreCase(field.getTableName(entity)))
            {
                List<IDBField> fields = field.getDBFields();
                for (IDBField idbField : fields) {
                    // A field may expand to several DB columns; empty descriptions are skipped.
                    String fieldDesc = AlterTableFieldHelper.getCreateTableFieldDesc((IDBField)idbField, notSupportBlobFilter);
                    if(fieldDesc.length() > 0){
                        sb.append(fieldDesc);
                    }
                }
            }
        }

        // create table pk
        sb.append(CONSTRAINT);
        // The constraint name drops the first two characters: t_demo becomes pk_demo, and names of
        // two characters or fewer are used whole.
        String pkName = "pk_" + (tableName.length() > 2 ? tableName.substring(2) : tableName);
        sb.append(pkName);
        sb.append(PRIMARY_KEY);
        if (existsEntryPKFieldName)
        {
            // PRIMARY_KEY was appended with its literal "%s", so its exact length is replaced by
            // the formatted form. For example, an entry table ends with " PRIMARY KEY(fentryid));"
            // and other tables end with the first-column name.
            sb.replace(sb.length() - PRIMARY_KEY.length(), sb.length(),
                String.format(PRIMARY_KEY, ((EntryEntity) entity).getEntryPkFieldName()));
        }
        else
        {
            sb.replace(sb.length() - PRIMARY_KEY.length(), sb.length(),
                String.format(PRIMARY_KEY, pkFieldName));
        }
        // getShardingTableSql returns the statement unchanged.
        String sql = getShardingTableSql(tableName, pkFieldName, sb.toString());
        sqlList.add(new SqlObject(sql, new SqlParameter[0]));
        // When the entry pk is the primary key, the first column gets its own index, e.g. "create
        // index idx_demo_fk on t_demo(fid ASC)".
        if (existsEntryPKFieldName)
        {
            String sqlFKIndex = String.format("create index idx_%s_fk on %s(%s ASC)",
                tableName.length() > 2 ? tableName.substring(2) : tableName, tableName, pkFieldName);
            sqlList.add(new SqlObject(sqlFKIndex, new SqlParameter[0]));
        }

        //create multi text field table.
        if (mulLangFields.size() > 0 && tableName.equalsIgnoreCase(entity.getTableName()))
        {
            genAlertMulLangTableSQL(entityMetadata,entity, mulLangFields, sqlList,useSharding);
        }
        //create signtext field table.
        if (entity instanceof BillEntity && ((BillEntity) entity).getSignField().size() > 0
            && ((CertRule) ((BillEntity) entity).getSignField().get(0)).getSignoperate().size() > 0)
        {
            genAlertSignTableSQL(entityMetadata,entity, sqlList);
        }
        //若存在BD_MULTIBASEDATA字段，则需要创建多选基础资料附表
        if( mulBDFields.size() > 0 && tableName.equalsIgnoreCase(entity.getTableName()) )
        {
            genAlertMulBsdTableSQL(entityMetadata,entity,mulBDFields,sqlList);
        }
        //若存在SYS_ATTACHMENT字段，则需要创建附件附表
        if( attachmentFields.size() > 0 && tableName.equalsIgnoreCase(entity.getTableName()) )
        {
            genAlertAttachmentTableSQL(entityMetadata,entity, attachmentFields, sqlList);
        }
    }

    /**
     * Returns createTableSql as given; tableName and shardingColumn do not change the result.
     */
    private String getShardingTableSql(String tableName, String shardingColumn, String createTableSql){
        return createTableSql;
    }

    /**
     * sign content entry table
     *
     * @param entityMetadata
     * @param entity
     * @param sqlList
     */
    private void genAlertSignTableSQL(EntityMetadata entityMetadata,Entity<?, ?> entity, List<SqlObject> sqlList) {
        // Queues statements for the "<table>_SN" sign table keyed by the bill pk. A new table gets
        // the key in its CREATE, then ALTER statements for the clear text (NCLOB), the sign text,
        // the user id and an index on FID. An existing table only gets its missing columns.
        StringBuilder sb = new StringBuilder();
        String sql = "";
        String pkFieldName = null;
        String pkFieldType = null;
        if (StringUtils.isEmpty(entity.getTableName())) {
            return;
        }
        for (Entity<?, ?> billEntity : entityMetadata.getEntitys()) {
            if (billEntity instanceof BillEntity) {
                pkFieldName = ((BillEntity) billEntity).getPkFieldName();
                pkFieldType = getPkFieldType(((BillEntity) billEntity).getPkType() == 0 ? -9 : -5);
                break;
            }
        }
        String signTableName = entity.getTableName() + "_SN";
        // The lookup uses the static getTableSchema, which reads the database directly, not
        // through dbImpl.
        DbMetadataTable tableSchema = getTableSchema(entityMetadata.getDBRouteKey(), signTableName,false);
        if (null == tableSchema) {
            sb.append(String.format(CREATE_SQL, signTableName));
            sb.append(pkFieldName).append(" ").append(pkFieldType).append(NOT_NULL);
            sb.append(CONSTRAINT);
            // For example, t_demo_SN gives the constraint name pk_demo_SN.
            String pkName = "pk_" + (signTableName.length() > 2 ? signTableName.substring(2) : signTableName);
            sb.append(pkName);
            sb.append(String.format(PRIMARY_KEY, pkFieldName));

            sql = getShardingTableSql(signTableName, pkFieldName, sb.toString());
            sqlList.add(new SqlObject(sql, new SqlParameter[0]));

            // The extra columns are added after the CREATE, so their statements must stay behind
            // it in sqlList.
            sql = String.format("ALTER TABLE %s ADD %s NCLOB NOT NULL;", signTableName, FCLEAR_TEXT);
            sqlList.add(new SqlObject(sql, new SqlParameter[0]));
            sql = String.format(ALTER_ADD_SQL, signTableName, FSIGN_TEXT + " varchar(500) NOT NULL");
            sqlList.add(new SqlObject(sql, new SqlParameter[0]));
            sql = String.format(ALTER_ADD_SQL, signTableName, FUSER_ID + " varchar(20) NOT NULL");
            sqlList.add(new SqlObject(sql, new SqlParameter[0]));
            sql = String.format("CREATE INDEX %s ON %s(FID);","idx_" + signTableName + "_SIGNID",signTableName);
            sqlList.add(new SqlObject(sql, new SqlParameter[0]));
        } else {
            // The alter branch adds columns but creates no index.
            if (!existsFieldInTableSchema(tableSchema, pkFieldName)) {
                sql = String.format(ALTER_ADD_SQL, signTableName, pkFieldName + " " + pkFieldType + NOTNULL);
                sqlList.add(new SqlObject(sql, new SqlParameter[0]));
            }
            if (!existsFieldInTableSchema(tableSchema, FCLEAR_TEXT)) {
                sql = String.format("ALTER TABLE %s ADD %s NCLOB NOT NULL;", signTableName, FCLEAR_TEXT);
                sqlList.add(new SqlObject(sql, new SqlParameter[0]));
            }
            if (!existsFieldInTableSchema(tableSchema, FSIGN_TEXT)) {
                sql = String.format(ALTER_ADD_SQL, signTableName, FSIGN_TEXT + " varchar(500) NOT NULL");
                sqlList.add(new SqlObject(sql, new SqlParameter[0]));
            }
            if (!existsFieldInTableSchema(tableSchema, FUSER_ID)) {
                sql = String.format(ALTER_ADD_SQL, signTableName, FUSER_ID + " varchar(20) NOT NULL");
                sqlList.add(new SqlObject(sql, new SqlParameter[0]));
            }
        }

    }

    /**
     * Multilingual table
     *
     * @param entityMetadata
     * @param entity
     * @param multiLangFields
     * @param sqlList
     */
    private void genAlertMulLangTableSQL(EntityMetadata entityMetadata,Entity<?, ?> entity ,
            List<MuliLangTextField> multiLangFields, List<SqlObject> sqlList,boolean useSharding) {
        // Queues statements for the "<table>_L" multi-language table. A new table gets FPKID as
        // primary key, the owner key column, FLocaleID and an index on owner key plus locale. An
        // existing table gets the missing columns. Each field's columns are then added when
        // absent.
        StringBuilder sb = new StringBuilder();
        String mulLangTablePKField = FPK_ID;
        String sql = "";
        String defaultValue = "";
        String pkFieldName = null;
        String pkFieldType = null;
        String mulLangPkFieldType = null;
        if (StringUtils.isEmpty(entity.getTableName())) {
            return;
        }
        for (Entity<?, ?> billEntity : entityMetadata.getEntitys()) {
            if (billEntity instanceof BillEntity) {
                pkFieldName = ((BillEntity) billEntity).getPkFieldName();
                // The FPKID type in a new "_L" table is always NVARCHAR(36), whatever the bill pk
                // type is.
                mulLangPkFieldType = getPkFieldType(-9);
                pkFieldType = getPkFieldType(((BillEntity) billEntity).getPkType() == 0 ? -9 : -5);
                break;
            }
        }

        String mulLangTableName = entity.getTableName() + "_L";
        DbMetadataTable tableSchema = dbImpl.getTableSchema(entityMetadata.getDBRouteKey(), mulLangTableName,false);

            // The default follows the bill pk type: NVARCHAR(36) gives " DEFAULT(' ');" and BIGINT
            // gives " DEFAULT(0);". Any other type gets no default clause and so no closing
            // semicolon.
            if (StringUtils.equals(NVARCHAR_36, pkFieldType)) {
                defaultValue = DEFAULT_NVARCHAR;
            } else if (StringUtils.equals(BIGINT, pkFieldType)) {
                defaultValue = DEFAULT_BIGINT;
            }
        if(null == tableSchema) {
            if(useSharding) {
                // The "_L" table is registered in lower case, with no tracked parent table.
                ShardingUtil.ensureAdd2CurrentRuntimeShardingConfig(entityMetadata, entity,mulLangTableName.toLowerCase(),null);
            }
            sb.append(String.format(CREATE_SQL, mulLangTableName));
            sb.append(mulLangTablePKField).append(" ").append(mulLangPkFieldType)
                .append(NOT_NULL);
            sb.append(CONSTRAINT);
            String pkName = "pk_" + (mulLangTableName.length() > 2 ? mulLangTableName.substring(2) : mulLangTableName);
            sb.append(pkName);
            sb.append(String.format(PRIMARY_KEY, mulLangTablePKField));

            sql = getShardingTableSql(mulLangTableName, pkFieldName, sb.toString());
            sqlList.add(new SqlObject(sql, new SqlParameter[0]));

            if (entity instanceof MainEntity) {
                // For example, BIGINT with table t_demo_L and column fid gives "ALTER TABLE
                // t_demo_L ADD fid BIGINT NOT NULL DEFAULT(0);".
                sql = String.format(ADD_COLUMN + pkFieldType + NOTNULL + defaultValue, mulLangTableName, pkFieldName);
                sqlList.add(new SqlObject(sql, new SqlParameter[0]));
            }
            if (!(entity instanceof MainEntity) && !StringUtils.isEmpty(((EntryEntity) entity).getEntryPkFieldName())){
                sql = String.format(ADD_COLUMN + pkFieldType + NOTNULL + defaultValue, mulLangTableName, ((EntryEntity)entity).getEntryPkFieldName());
                sqlList.add(new SqlObject(sql, new SqlParameter[0]));
            }
            sql = String.format("ALTER TABLE %s ADD %s varchar(10) NOT NULL DEFAULT('');", mulLangTableName, FLOCALE_ID);
            sqlList.add(new SqlObject(sql, new SqlParameter[0]));

            // An entry is indexed by its entry pk; any other entity is cast to BillEntity and
            // indexed by its pk.
            String entryPkId = entity instanceof  EntryEntity ? ((EntryEntity)entity).getEntryPkFieldName() : ((BillEntity)entity).getPkFieldName();
            // The index name drops the first two characters, so t_demo_L gives idx_demo_L_0.
            sql = String.format("CREATE INDEX %s ON %s("+ entryPkId +",FLocaleId);","idx_" + mulLangTableName.substring(2) + "_0",mulLangTableName);
            sqlList.add(new SqlObject(sql, new SqlParameter[0]));
        } else {
            // In the alter branch, a missing FPKID is added with the bill pk type and default.
            if (!existsFieldInTableSchema(tableSchema, mulLangTablePKField)) {
                sql = String.format(ADD_COLUMN + pkFieldType + NOTNULL + defaultValue, mulLangTableName, mulLangTablePKField);
                sqlList.add(new SqlObject(sql, new SqlParameter[0]));
            }
            if (entity instanceof MainEntity && !existsFieldInTableSchema(tableSchema, pkFieldName)) {
                sql = String.format(ADD_COLUMN + pkFieldType + NOTNULL + defaultValue, mulLangTableName, pkFieldName);
                sqlList.add(new SqlObject(sql, new SqlParameter[0]));
            }
            if (!(entity instanceof MainEntity)&&!existsFieldInTableSchema(tableSchema, ((EntryEntity) entity).getEntryPkFieldName())) {
                sql = String.format(ADD_COLUMN + pkFieldType + NOTNULL + defaultValue, mulLangTableName, ((EntryEntity) entity).getEntryPkFieldName());
                sqlList.add(new SqlObject(sql, new SqlParameter[0]));
            }
            if (!existsFieldInTableSchema(tableSchema, FLOCALE_ID)) {
                sql = String.format("ALTER TABLE %s ADD %s varchar(10) NOT NULL DEFAULT('');", mulLangTableName, FLOCALE_ID);
                sqlList.add(new SqlObject(sql, new SqlParameter[0]));
            }
        }
        // After a fresh CREATE, tableSchema is null and existsFieldInTableSchema returns false, so
        // every field column is queued. A field may add its own column, an encrypted NCLOB column,
        // and a privacy column named with a "_pr" suffix.
        for (MuliLangTextField field : multiLangFields) {
            if (StringUtils.isNotEmpty(field.getFieldName()) && !existsFieldInTableSchema(tableSchema, field.getFieldName())) {
                sql = String.format(ALTER_ADD_SQL, mulLangTableName, IDBField.genFieldDesc(field));
                sqlList.add(new SqlObject(sql, new SqlParameter[0]));
            }
            if (field.isEncrypt() && StringUtils.isNotEmpty(field.getEncryptFieldName())
                && !existsFieldInTableSchema(tableSchema, field.getEncryptFieldName())) {
                sql = String.format(ALTER_ADD_NCLOB_SQL, mulLangTableName, field.getEncryptFieldName());
                sqlList.add(new SqlObject(sql, new SqlParameter[0]));
            }
            if (field.isPrivacyField() && StringUtils.isNotEmpty(field.getFieldName())
                && !existsFieldInTableSchema(tableSchema, field.getFieldName() + "_pr")) {
                sql = String.format(ALTER_ADD_NCLOB_SQL, mulLangTableName, field.getFieldName() + "_pr");
                sqlList.add(new SqlObject(sql, new SqlParameter[0]));
            }
        }
    }

    /**
     * 多选基础资料附表
     */
    private void genAlertMulBsdTableSQL(EntityMetadata entityMetadata,Entity<?, ?> entity, List<MulBasedataField> mulBasedataFields,
        List<SqlObject> sqlList)
    {
        // Each multi-basedata field has its own table, named by the field. A table is created only
        // when it is missing and is never altered. The root entity must be a BillEntity.
        String mulBsdTablePKField = FPK_ID;
        String bsdFKField = "FBasedataId";
        if(StringUtils.isEmpty(entity.getTableName())){
            return;
        }

        Entity<?, ?> rootEntity = entityMetadata.getRootEntity();
        if(rootEntity != null && rootEntity instanceof BillEntity){
            String pkFieldName = ((BillEntity) rootEntity).getPkFieldName();
            String pkFieldType = getPkFieldType(((BillEntity) rootEntity).getPkType() == 0 ? -9 : -5);

            String fkFieldName = pkFieldName;
            // Multi-basedata rows of an entry link to the entry pk; for the bill they link to the
            // bill pk. A blank key name stops the whole method.
            if(entity instanceof EntryEntity){
                fkFieldName = ((EntryEntity) entity).getEntryPkFieldName();
            }
            if(StringUtils.isBlank(fkFieldName)){
                return;
            }

            String sql = "";

            for (MulBasedataField mulBsdfield : mulBasedataFields)
            {
                String mulBsdTableName = mulBsdfield.getTableName();
                DbMetadataTable tableSchema = getTableSchema(entityMetadata.getDBRouteKey(), mulBsdTableName,false);

                StringBuilder sb = new StringBuilder();
                if (null == tableSchema && StringUtils.isNotBlank(mulBsdTableName)) {
                    sb.append("CREATE TABLE ").append(mulBsdTableName).append("(");
                    sb.append(mulBsdTablePKField).append(" ").append(pkFieldType).append(NOT_NULL);
                    sb.append(fkFieldName).append(" ").append(pkFieldType).append(NOT_NULL);
                    // The basedata column type comes from the field's DB type code: -9 gives
                    // NVARCHAR(36), -5 gives BIGINT, 4 gives INTEGER, 12 gives VARCHAR(36), and
                    // any other code gives NVARCHAR(36).
                    sb.append(bsdFKField).append(" ").append(getPkFieldType(mulBsdfield.getFieldDBType())).append(NOT_NULL);
                    sb.append(CONSTRAINT);
                    String pkName = "pk_" + (mulBsdTableName.length() > 2 ? mulBsdTableName.substring(2) : mulBsdTableName);
                    sb.append(pkName);
                    sb.append(String.format(PRIMARY_KEY, mulBsdTablePKField));

                    sql = getShardingTableSql(mulBsdTableName, pkFieldName, sb.toString());
                    sqlList.add(new SqlObject(sql, new SqlParameter[0]));

                    // Index names drop the first two characters of the table name, like the
                    // constraint name above.
                    String sqlFKIndex = String.format("create index idx_%s_fk on %s(%s ASC)",
                        mulBsdTableName.length() > 2 ? mulBsdTableName.substring(2) : mulBsdTableName, mulBsdTableName, fkFieldName);
                    sqlList.add(new SqlObject(sqlFKIndex, new SqlParameter[0]));
                }
            }
        }else{
            return;
        }
    }

    /**
     * 附件附表
     */
    private void genAlertAttachmentTableSQL(EntityMetadata entityMetadata,Entity<?, ?> entity, List<IAttachmentField> attachmentFields,
        List<SqlObject> sqlList)
    {
        // Each attachment field has its own table, named by the field, created only when missing.
        // It gets an FPKID BIGINT primary key, then the owner key column and FBasedataId, both of
        // the bill pk type.
        String attachmentTablePKField = FPK_ID;
        String attFKField = "FBasedataId";
        if( StringUtils.isEmpty(entity.getTableName() ) ){
            return;
        }

        String pkFieldName = null,pkFieldType = null;

        String defaultValue = "";
        for (Entity<?, ?> billEntity : entityMetadata.getEntitys()) {
            if (billEntity instanceof BillEntity) {
                pkFieldName = ((BillEntity) billEntity).getPkFieldName();
                pkFieldType = getPkFieldType(((BillEntity) billEntity).getPkType() == 0 ? -9 : -5);
                break;
            }
        }
        // The same default choice as the multi-language table: NVARCHAR(36) gives a space default,
        // BIGINT gives 0, and any other type gets none.
        if (StringUtils.equals(NVARCHAR_36, pkFieldType)) {
            defaultValue = DEFAULT_NVARCHAR;
        } else if (StringUtils.equals(BIGINT, pkFieldType)) {
            defaultValue = DEFAULT_BIGINT;
        }
        String sql = "";

        for(IAttachmentField attfield : attachmentFields){
            StringBuilder sb = new StringBuilder();
            String attTableName = attfield.getTableName();
            DbMetadataTable tableSchema = getTableSchema(entityMetadata.getDBRouteKey(), attTableName,false);
            if (null == tableSchema && StringUtils.isNotBlank(attTableName)) {
                sb.append(String.format(CREATE_SQL, attTableName));
                sb.append(attachmentTablePKField).append(" ").append(BIGINT).append(NOT_NULL);
                sb.append(CONSTRAINT);
                String pkName = "pk_" + (attTableName.length() > 2 ? attTableName.substring(2) : attTableName);
                sb.append(pkName);
                sb.append(String.format(PRIMARY_KEY, attachmentTablePKField));

                sql = getShardingTableSql(attTableName, pkFieldName, sb.toString());
                sqlList.add(new SqlObject(sql, new SqlParameter[0]));

                if (entity instanceof MainEntity) {
                    sql = String.format(ADD_COLUMN + pkFieldType + NOTNULL + defaultValue, attTableName, pkFieldName);
                    sqlList.add(new SqlObject(sql, new SqlParameter[0]));
                }
                if (!(entity instanceof MainEntity) && !StringUtils.isEmpty(((EntryEntity) entity).getEntryPkFieldName())) {
                    sql = String.format(ADD_COLUMN + pkFieldType + NOTNULL + defaultValue, attTableName, ((EntryEntity)entity).getEntryPkFieldName());
                    sqlList.add(new SqlObject(sql, new SqlParameter[0]));
                }
                // For example, with BIGINT and t_demo_att it gives "ALTER TABLE t_demo_att ADD
                // FBasedataId BIGINT NOT NULL DEFAULT(0);".
                sql = String.format("ALTER TABLE %s ADD %s %s NOT NULL" + defaultValue, attTableName, attFKField, pkFieldType);
                sqlList.add(new SqlObject(sql, new SqlParameter[0]));
            }
        }
    }

    /**
     * Returns false for a null schema or an empty name, which makes every caller queue the column;
     * otherwise the name is looked up in the schema's columns.
     */
    private static boolean existsFieldInTableSchema(DbMetadataTable tableSchema, String fieldName)
    {
        boolean exists = false;
        if (tableSchema != null && !StringUtils.isEmpty(fieldName))
        {
            DbMetadataColumn value =null;
            exists = tableSchema.getColumns().TryGetValue(fieldName,new RefObject<>(value));
        }
        return exists;
    }

    /**
     * Maps a type code to a column type: -9 gives NVARCHAR(36), -5 gives BIGINT, 4 gives INTEGER,
     * 12 gives VARCHAR(36), and any other code falls back to NVARCHAR(36).
     */
    private String getPkFieldType(int pkInt)
    {
        String pkFieldType = null;
        switch (pkInt)
        {
            case -9:
                pkFieldType = NVARCHAR_36;
                break;
            case -5:
                pkFieldType = BIGINT;
                break;
            case 4:
                pkFieldType = "INTEGER";
                break;
            case 12:
                pkFieldType = "VARCHAR(36)";
                break;
            default:
                pkFieldType = NVARCHAR_36;
                break;
        }
        return pkFieldType;
    }

    /**
     * Replaces the database access used by createTable and the multi-language table path. Calls
     * already running keep the instance they read.
     */
    protected void setAlterTableUtilDB(IAlterTableUtilDB alterTableUtilDB)
    {
        this.dbImpl = alterTableUtilDB;
    }
}
