/*
 * Saves no-code form and entity metadata as runtime metadata and keeps the related metadata
 * tables, caches and physical tables in step. saveRuntimeMeta takes the first FormMetadata passed
 * in and resolves its design form and bound entity. buildAndSaveRuntimeMeta then builds the
 * runtime versions and stops if any level-2 build error has been recorded. Otherwise, inside one
 * new transaction, it replaces runtime rows, permission metas, object type refs, main-entity info,
 * per-entity table info and the form signature. After commit it clears caches, creates the
 * reference table and creates physical tables. When appGroup is set to anything other than blank
 * or "defaultGroup", metadata tables get a "_<group>" suffix, so setAppGroup must be called before
 * the first save.
 */
package kd.bos.nocode.metadata.dao;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.basedata.query.BillTypeQueryHelper;
import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.data.PkSnapshotFactory;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BOSRuntime;
import kd.bos.entity.EntityItemTypes;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ObjectTypeRef;
import kd.bos.entity.param.ParamPublishObject;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormMetadataCache;
import kd.bos.isv.MetaSignService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.impl.ElasticFieldSync;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.DesignMeta;
import kd.bos.metadata.MetaBuildContext;
import kd.bos.metadata.PermissionMeta;
import kd.bos.metadata.PublishAppMeta;
import kd.bos.metadata.botp.EntityTableInfo;
import kd.bos.metadata.dao.CacheType;
import kd.bos.metadata.dao.IMetadataDaoPlugIn;
import kd.bos.metadata.dao.MetaCacheUtils;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.dao.ModelCloudUtil;
import kd.bos.metadata.dao.MsMetadataDaoFacade;
import kd.bos.metadata.dao.ShardingUtil;
import kd.bos.metadata.entity.BaseEntity;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.NameVersionEntryEntity;
import kd.bos.metadata.entity.QueryEntity;
import kd.bos.metadata.entity.RuntimeEntityMeta;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.RuntimeFormMeta;
import kd.bos.metadata.report.IReportEntity;
import kd.bos.mservice.runmode.RunModeService;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.param.ParameterReader;
import kd.bos.service.ServiceFactory;
import kd.bos.util.ExceptionUtils;

public class NoCodeExMetadataDaoPlugin implements IMetadataDaoPlugIn
{

	private static final Log LOGGER = LogFactory.getLog(NoCodeExMetadataDaoPlugin.class);
	
	/**
	 * Compared case-insensitively against ISV values; in hasExtMeta an extension design whose ISV
	 * is blank or equals this value does not count as an extension.
	 */
	private static final String KING_DEE = "kingdee";
    /**
     * Property name on the entity-info object that holds the design entity id; saveEntityInfo uses
     * it to find stale rows that share this id under another FId.
     */
    private static final String DENTITY_ID = "dentityid";
    private static final String FDENTITY_ID = ":FDENTITYID";
    private static final String DELETE_FROM = "delete from ";
    private static final String SLECT_SQL = "select fid from ";
    private static final String WHERE_SQL = " where fid = ?";
    private static final String BOS_METADATA = "bos-metadata";
    /**
     * Only the initial size of lists built here; lists grow past it as needed.
     */
    private static final int INIT_CAPACITY = 10;
    
    /**
     * Dynamic type definition for main-entity info: table T_META_MAINENTITYINFO on route key
     * sys.meta, primary key id in FId, the design entity id, the table and key-field names,
     * business-control flags with defaults, and a MultiLanguageText collection stored in
     * T_META_MAINENTITYINFO_L keyed by FPkId and FLocaleId.
     */
    private static final String strMainEntityInfo = "{\"_Type_\":\"BillEntityType\",\"Alias\":\"T_META_MAINENTITYINFO\",\"DBRouteKey\":\"sys.meta\",\"DisplayName\":{\"zh_CN\":\"实体信息\"},\"Properties\":[{\"_Type_\":\"VarcharProp\",\"Alias\":\"FId\",\"PrimaryKey\":true,\"Name\":\"id\"},{\"_Type_\":\"TextProp\",\"Alias\":\"FDEntityId\",\"DisplayName\":{\"zh_CN\":\"单据设计时实体Id\"},\"Name\":\"dentityid\"},{\"_Type_\":\"TextProp\",\"Alias\":\"FTableName\",\"DisplayName\":{\"zh_CN\":\"主表格\"},\"Name\":\"tablename\"},{\"_Type_\":\"TextProp\",\"Alias\":\"FPKFieldName\",\"DisplayName\":{\"zh_CN\":\"主键字段名\"},\"Name\":\"pkfieldname\"},{\"_Type_\":\"IntegerProp\",\"Alias\":\"FPKFieldType\",\"DisplayName\":{\"zh_CN\":\"主键字段类型\"},\"Name\":\"pkfieldtype\"},{\"_Type_\":\"TextProp\",\"Alias\":\"FNumberFieldKey\",\"DisplayName\":{\"zh_CN\":\"编号字段标识\"},\"Name\":\"numberfieldkey\"},{\"_Type_\":\"TextProp\",\"Alias\":\"FNameFieldKey\",\"DisplayName\":{\"zh_CN\":\"名称字段标识\"},\"Name\":\"namefieldkey\"},{\"DefValue\":false,\"_Type_\":\"BooleanProp\",\"Alias\":\"FNameIsLocale\",\"DisplayName\":{\"zh_CN\":\"名称是否多语言\"},\"Name\":\"nameislocale\"},{\"_Type_\":\"TextProp\",\"Alias\":\"FMainOrgFieldKey\",\"DisplayName\":{\"zh_CN\":\"主组织字段标识\"},\"Name\":\"mainorgfieldkey\"},{\"DefValue\":{\"zh_CN\":null},\"_Type_\":\"MuliLangTextProp\",\"DisplayName\":{\"zh_CN\":\"名称\"},\"Name\":\"name\"},{\"_Type_\":\"DynamicLocaleProperty\",\"ItemType\":{\"_Type_\":\"DynamicObjectType\",\"Alias\":\"T_META_MAINENTITYINFO_L\",\"DBRouteKey\":\"\",\"Properties\":[{\"_Type_\":\"VarcharProp\",\"Alias\":\"FPkId\",\"PrimaryKey\":true,\"Name\":\"PkId\"},{\"_Type_\":\"VarcharProp\",\"Alias\":\"FLocaleId\",\"Name\":\"LocaleId\"},{\"_Type_\":\"TextProp\",\"Alias\":\"FName\",\"Name\":\"name\"}],\"ExtendName\":\"Locale\",\"Name\":\"Locale\"},\"Name\":\"MultiLanguageText\"},{\"_Type_\":\"TextProp\",\"Alias\":\"FMODELTYPE\",\"DisplayName\":{\"zh_CN\":\"领域模型类型\"},\"Name\":\"modeltype\"},{\"_Type_\":\"TextProp\",\"Alias\":\"FBIZAPPID\",\"DisplayName\":{\"zh_CN\":\"应用Id\"},\"Name\":\"bizappid\"},{\"_Type_\":\"TextProp\",\"Alias\":\"FAPPID\",\"DisplayName\":{\"zh_CN\":\"应用number\"},\"Name\":\"appid\"},{\"DefValue\":false,\"_Type_\":\"BooleanProp\",\"Alias\":\"fcodenumber\",\"DisplayName\":{\"zh_CN\":\"显示编码规则配置\"},\"Name\":\"codenumber\"},{\"DefValue\":false,\"_Type_\":\"BooleanProp\",\"Alias\":\"fbilltype\",\"DisplayName\":{\"zh_CN\":\"启用单据类型\"},\"Name\":\"billtype\"},{\"DefValue\":false,\"_Type_\":\"BooleanProp\",\"Alias\":\"fbotp\",\"DisplayName\":{\"zh_CN\":\"参与单据转换\"},\"Name\":\"botp\"},{\"DefValue\":false,\"_Type_\":\"BooleanProp\",\"Alias\":\"fvoucher\",\"DisplayName\":{\"zh_CN\":\"参与凭证生成\"},\"Name\":\"voucher\"},{\"DefValue\":false,\"_Type_\":\"BooleanProp\",\"Alias\":\"fistemplate\",\"DisplayName\":{\"zh_CN\":\"是否模板\"},\"Name\":\"istemplate\"},{\"DefValue\":true,\"_Type_\":\"BooleanProp\",\"Alias\":\"fisqinganalysis\",\"DisplayName\":{\"zh_CN\":\"支持轻分析\"},\"Name\":\"isqinganalysis\"},{\"DefValue\":true,\"_Type_\":\"BooleanProp\",\"Alias\":\"fenableimport\",\"DisplayName\":{\"zh_CN\":\"允许导入导出\"},\"Name\":\"enableimport\"},{\"DefValue\":false,\"_Type_\":\"BooleanProp\",\"Alias\":\"FNoSearchEnabled\",\"DisplayName\":{\"zh_CN\":\"支持按编码检索\"},\"Name\":\"nosearchenabled\"},{\"DefValue\":false,\"_Type_\":\"BooleanProp\",\"Alias\":\"fisprint\",\"DisplayName\":{\"zh_CN\":\"支持打印\"},\"Name\":\"isprint\"},{\"DefValue\":false,\"_Type_\":\"BooleanProp\",\"Alias\":\"fenablenameversion\",\"DisplayName\":{\"zh_CN\":\"支持名称版本化\"},\"Name\":\"enablenameversion\"}],\"ExtendName\":\"bos_entityinfo\",\"Name\":\"bos_entityinfo\"}";
    /**
     * Parsed once when the class loads and shared by every instance, so getMainEntityInfoType
     * derives a per-group copy from it instead of renaming it.
     */
    private static final DynamicObjectType mainEntityInfoType = (DynamicObjectType)EntityItemTypes.fromJsonString(strMainEntityInfo);
    
    /**
     * Build errors accumulate here across every saveRuntimeMeta call on this instance and are not
     * cleared in this class. A level-2 error from an earlier save therefore also makes
     * hasBuildError block later saves on the same instance.
     */
    private List<ErrorInfo> errors = new ArrayList<>();

    /**
     * Entity metadata from the last buildAndSaveRuntimeMeta, kept so that builderSchemaAfterSave
     * can create the physical tables again later.
     */
    private EntityMetadata entireEntityMeta;
    /**
     * Receives the before/after save hooks, always with this plugin as the first argument, so its
     * code can read this plugin's state.
     */
    private MsMetadataDaoFacade facade = new MsMetadataDaoFacade();
    /**
     * Holds the first FormMetadata passed to saveRuntimeMeta, before any runtime substitution.
     * isKingdeeIsv and builderSchema read it, so they need a save to have run first.
     */
    private FormMetadata formMetaData;
    /**
     * Refreshed after each committed save with whether the saved form has extension designs by a
     * non-platform ISV.
     */
    private boolean hasExtMeta = false;
    
    /**
     * Gray-release group. Blank or "defaultGroup" means the normal tables; any other value routes
     * metadata reads and writes to tables suffixed with "_<group>".
     */
    private String appGroup;
	public String getAppGroup() {
		return appGroup;
	}

	public void setAppGroup(String appGroup) {
		this.appGroup = appGroup;
	}
	
	private DynamicObjectType grayMainEntityInfoType;
    /**
     * Lazily derives the group-specific entity-info type. getGrayDataEntityType renames the main
     * table alias, and the locale item type is renamed separately here. For group "g1" this gives
     * T_META_MAINENTITYINFO_g1 and T_META_MAINENTITYINFO_L_g1. The result is cached on first use,
     * so a later change of appGroup does not affect it.
     */
    private DynamicObjectType getMainEntityInfoType() {
    	if (grayMainEntityInfoType == null) {
    		grayMainEntityInfoType = (DynamicObjectType)getGrayDataEntityType(mainEntityInfoType);
    		
    		IDataEntityType localeDet = ((DynamicLocaleProperty)grayMainEntityInfoType.getProperties().get("MultiLanguageText")).getDynamicCollectionItemPropertyType();
    		localeDet.setAlias(getGrayTableName(localeDet.getAlias()));
    	}
    	return grayMainEntityInfoType;
    }
	
	/**
	 * Resets the parent id of top-level elements. For forms it covers the root layout items and,
	 * for bill forms, the list layout items. For entities it covers the root entity's fields. Any
	 * other metadata kind is left untouched.
	 */
	public void clearRootChildenParentId(AbstractMetadata metadata){
		if(metadata instanceof FormMetadata){
			FormMetadata formMetadata = (FormMetadata)metadata;
			this.clearRootChildenParentId(formMetadata);
		}else if(metadata instanceof EntityMetadata){
			EntityMetadata entityMetadata = 	(EntityMetadata)metadata;
			List<Field<?>> els = entityMetadata.getRootEntity().getItems();
			clearRootChildenParentId(els);
		}
	}
	
	private void clearRootChildenParentId(FormMetadata formMetadata){
		// The index is created before walking the root layout items, and the same is done for the
		// list metadata before its items are read.
		formMetadata.createIndex();
		clearRootChildenParentId(formMetadata.getRootAp().getItems());
		if(formMetadata.getRootAp() instanceof BillFormAp){
			BillFormAp billFormAp=(BillFormAp)formMetadata.getRootAp();
			if(billFormAp.getListMeta()!=null){
				billFormAp.getListMeta().createIndex();
				 clearRootChildenParentId(billFormAp.getListMeta().getRootAp().getItems());
			}
		}
	}
	private void clearRootChildenParentId(List<? extends AbstractElement> els){
		for(AbstractElement el:els){
			// Sets an empty string rather than null; nested children keep their parent ids because
			// only the given list is visited.
			el.setParentId("");
		}
	}
    /**
     * For application ids recognised as model-cloud, marks the design metadata as a template, and
     * also the root entity when an entity is being saved.
     */
    @Override
    public void setDesignMeta(AbstractMetadata abstractMetadata, DesignMeta designMeta)
    {
        //模型云--designMeta设置
        if (ModelCloudUtil.isModalCloud(designMeta.getBizappId())) {
            designMeta.setTemplate(true);
            if (abstractMetadata instanceof EntityMetadata) {
                ((EntityMetadata) abstractMetadata).getRootEntity().setTemplate(true);
            }
        }
    }

    @Override
    public void save(AbstractMetadata[] metadatas)
    {
    	//不支持表单设计态保存
        FormMetadata formMeta = null;
        for (AbstractMetadata metadata : metadatas) {
            if (metadata instanceof FormMetadata) {
            	formMeta = (FormMetadata)metadata;
                break;
            }
        }
        if (formMeta == null) {
            return;
        }
    }
 
    /**
     * Non-draft save, so build errors are recorded and a level-2 error stops the database writes.
     */
    public void saveRuntimeMeta(AbstractMetadata[] metadatas) {
        saveRuntimeMeta(false, metadatas);
    }
 

    /**
     * Returns everything accumulated on this instance; the argument is not consulted.
     */
    @Override
    public List<ErrorInfo> getBuildErrors(AbstractMetadata[] metadatas) {
        return errors;
    }
    
	protected void setFormMetaData(FormMetadata formMetaData) {
    	this.formMetaData = formMetaData;
    }
    
    /**
     * Resolves the form and entity to build, then hands them to buildAndSaveRuntimeMeta. Only the
     * first FormMetadata in the array is used, and null or missing form input simply returns.
     * Throws KDBizException when the form names an entity that cannot be read.
     */
    public void saveRuntimeMeta(boolean isDraft, AbstractMetadata[] metadatas) {
        FormMetadata formMeta = null;
        EntityMetadata entityMeta = null;
        //此处只取第一个表单元数据
        MetaBuildContext context = new MetaBuildContext();
        if(StringUtils.isNotBlank(this.appGroup)) {
            context.setRebuildAppGroup(appGroup);
        }
        // The build context is attached only to items up to and including the first form, because
        // the loop breaks there; later items in the array keep their existing context.
        for (AbstractMetadata metadata : metadatas) {
        	metadata.setBuildContext(context);
        	if (metadata instanceof FormMetadata) {
            	formMeta = (FormMetadata)metadata;
            	this.formMetaData = (FormMetadata)metadata;
                break;
            } 
        }
        if (formMeta == null) {
            return;
        }
        
        // Runs before any runtime substitution below, so the facade hook sees the form exactly as
        // it was passed in.
        this.beforeSaveRuntimemeta(formMeta);
        
        String formId = formMeta.getId();
        //形态处理，通过对应标识去存储runtime实例
        if("2".equals(formMeta.getDevType())) {
        	formId = formMeta.getMasterId();
        	formMeta.setRuntime(false);
        }
        
        // A non-runtime form is swapped for the design read through MetadataReader, but only when
        // that read returns a form with bound entity metadata; otherwise the form that was passed
        // in is kept.
        if(!formMeta.isRuntime()) {
        	FormMetadata formMetadata = (FormMetadata)readRuntimeMeta(formId, MetaCategory.Form);
        	if(null != formMetadata && null != formMetadata.getEntityMetadata()) {
        		formMeta = formMetadata;
        	}
        }
        
        if(null == formMeta) {
        	throw new RestApiException("read runtime meta fail");
        }
       
    	entityMeta = formMeta.getEntityMetadata();
        // The entity is reloaded when the form has no bound entity or is bound to a different id
        // than its entity id. A failed read ends the save with a localized KDBizException.
        if (StringUtils.isNotBlank(formMeta.getEntityId())) {
            if (entityMeta == null || !formMeta.getEntityId().equals(entityMeta.getId())) {
            	entityMeta = (EntityMetadata) readRuntimeMeta(formMeta.getEntityId(), MetaCategory.Entity);
            }
            if (entityMeta == null) {
                throw new KDBizException(ResManager
                    .loadKDString("表单绑定的实体不存在，可能已被删除.", "FormmetaDaoPlugin_0", BOS_METADATA));
            }
            // Recovers the number already stored for this design entity so that rows under a
            // previous number can be found and replaced. For example, an entity renamed from "a"
            // to "b" gets old key "a"; if nothing is stored, the current key is used.
            String oldKey = readOldMainEntityNumber(entityMeta);
            if (StringUtils.isBlank(oldKey)) {
                oldKey = entityMeta.getKey();
            }
            entityMeta.setOldKey(oldKey);
            formMeta.bindEntityMetadata(entityMeta);
            entityMeta.setBuildContext(context);
        }

        buildAndSaveRuntimeMeta(isDraft, formMeta, formId, entityMeta);
    }
    
    protected void beforeSaveRuntimemeta(FormMetadata formMeta) {
    	
    	this.facade.beforeSaveRuntimeMeta(this, formMeta);
    	
    }
    
    protected void afterSaveRuntimemeta(FormMetadata formMeta) {
    	
    	this.facade.afterSaveRuntimeMeta(this, formMeta);
    	
    }
    
    /**
     * Builds the runtime form and entity metadata under one version, stops on level-2 build
     * errors, and writes everything inside a new transaction. After commit it clears caches,
     * builds the reference table and creates physical tables. Extension points run in this order:
     * beforeTransaction outside the transaction, beginTransaction first inside it, endTransaction
     * last inside it, and afterTransaction after commit.
     */
    protected void buildAndSaveRuntimeMeta(boolean isDraft, FormMetadata formMeta, String formId,
        EntityMetadata entityMeta) {

        //修正根据实体重建的状态
        FixupEntryEntityMeta.fixup(formMeta, entityMeta);
        
        this.facade.beforeBeforeTransaction(this, formMeta, entityMeta);
        
        String errSql = "";

        //从版本管理表中获取版本号
        NoCodeMetaVersionManager verManager = new NoCodeMetaVersionManager();
        verManager.setAppGroup(this.appGroup);
        // The version comes from NoCodeMetaVersionManager for this form. When it returns null, the
        // BOS runtime version is concatenated directly with the formatted current time, with no
        // separator.
        String runtimeVersion = verManager.buildRuntimeVersion(formId);
        if (runtimeVersion == null) {
        	//缺省版本号使用包版本+当前时间戳
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss:SSS");
            runtimeVersion = BOSRuntime.getVersion() + sdf.format(new Date());
        }
        
        List<RuntimeFormMeta> formRuntimeMetas =
            formMeta.buildRuntimeMetadata(runtimeVersion);
        // Draft builds skip recording errors, so a draft is written even if its build reported
        // problems.
        if (!isDraft) {
            errors.addAll(formMeta.getBuildErrors());
        }
        
        List<RuntimeEntityMeta> entityRuntimeMetas = null;
        List<PermissionMeta> permmetas = null;
        List<PublishAppMeta> publishAppMetas = null;
        List<ObjectTypeRef> refObjectTypes = null;

        // Entity runtime rows are built only when the entity shares the form's id. A form bound to
        // some other entity saves only its own form runtime rows.
        if (entityMeta != null && entityMeta.getId().equals(formMeta.getId())) {
            entityRuntimeMetas = entityMeta.buildRuntimeMetadata(runtimeVersion);
        	for(RuntimeEntityMeta meta : entityRuntimeMetas) {
        		// Only runtime rows of type 11 are rewritten. Their JSON is parsed, every
        		// RefPropTypes entry with Id "bd_attachment" gets "Master": true, and the JSON is
        		// serialized back. Rows without RefPropTypes are left as built.
        		if(meta.getType() == 11) {
        			//RefPropTypes中Id为bd_attachment的项增加Master值
        			String data = meta.getData();
        			Map<String,Object> dataMap=SerializationUtils.fromJsonString(data,Map.class);
        			if (!dataMap.containsKey("RefPropTypes")) {
    		            continue;
    		        }
        			  List<Map<String, Object>> refPropTypes = (ArrayList<Map<String, Object>>) dataMap.get("RefPropTypes");
        			  for(Map<String,Object> map : refPropTypes) {
      		            if ("bd_attachment".equals(map.get("Id"))){
      		            	map.put("Master", true);
      		            }
        			  }
              		data = SerializationUtils.toJsonString(dataMap);
              		meta.setData(data);
        		}
        	}
            if (!isDraft) {
                errors.addAll(entityMeta.getBuildErrors());
            }
        }

        // This check runs after everything is built but before any database write, so a level-2
        // error leaves stored metadata unchanged.
        if (this.hasBuildError()) {
            //存在构建错误，不保存元数据
            return;
        }
        
        if (entityMeta != null && entityMeta.getId().equals(formMeta.getId())) {
            // Permission, object-type-ref and publish-app metas are built outside the transaction,
            // and only for the entity's own form.
            permmetas = entityMeta.buildPermissionMetas();
            refObjectTypes = entityMeta.buildObjectTypeRefs();
            publishAppMetas = entityMeta.buildPublishAppMetas();
        }
        
        //在事务外处理
        this.beforeTransaction(formMeta, entityMeta);

        // log_s collects entity-info diagnostics and ids collects permission ids; both go into the
        // exception message if the transaction fails.
        StringBuilder log_s = new StringBuilder();
        StringBuilder ids = new StringBuilder("PermissionMeta.ids:");
       
        // All writes below share one new transaction, and any Throwable marks it for rollback.
        // KDException and OrmException are rethrown unchanged; anything else is wrapped in a
        // KDException with the SQL error code and the collected diagnostics.
        try (TXHandle txh = TX.requiresNew()) {
          try {
            this.beginTransaction(formMeta, entityMeta);
        	FixupBizRuleMeta.fixup(formMeta, formRuntimeMetas);
 
            //先保存表单运行时的元数据
        	saveRuntimeMetaToDB(formMeta, formRuntimeMetas.toArray(), RuntimeFormMeta.class);
        	
            if (entityRuntimeMetas != null) {
            	
            	saveRuntimeMetaToDB(entityMeta, entityRuntimeMetas.toArray(), RuntimeEntityMeta.class);
            	
            	// Permission metas are replaced in their own requiresNew transaction: all rows for
            	// this design entity id are deleted, then the new list is saved. A failure marks
            	// only this inner transaction for rollback and is rethrown to the outer catch.
            	try (TXHandle txp = TX.requiresNew()) {
            	  try {
            		IDataEntityType permMetaType =
            				OrmUtils.getDataEntityType(PermissionMeta.class);
            		deletePermFunction(permMetaType, entityMeta.getId());
            		if (permmetas != null) {
            			// The ids before the save are logged so the error message can show them
            			// next to the ids after a failure.
            			ids.append("before save:");
	                    for(PermissionMeta pm : permmetas) {
	                    	ids.append(pm.getId()).append(",");
	                    }
            		}
                	if (permmetas != null) {
                		BusinessDataWriter.save(permMetaType, permmetas.toArray());
                	}
                	OrmUtils.getDataEntityType(PublishAppMeta.class);
                  } catch (Throwable e) {
                	txp.markRollback();
                	throw e;
                  }
                }
                
            	// Object type refs are deleted by the old key, so a renamed entity loses the refs
            	// stored under its previous number before the new ones are saved. In a gray group
            	// the refs go to the suffixed table.
            	IDataEntityType refObjectType = (IDataEntityType)getGrayDataEntityType(OrmUtils.getDataEntityType(ObjectTypeRef.class));
            	deleteRefObjectType(refObjectType, entityMeta.getOldKey());
            	if (refObjectTypes != null) {
            		BusinessDataWriter.save(refObjectType, refObjectTypes.toArray());
            	}
            }

            // Entity info is written only for the entity's own form. buildEntityInfos returns null
            // for unsupported root types and for bos_entityinfo itself, and then nothing is saved.
            if (entityMeta != null && entityMeta.getId().equals(formMeta.getId())) {
                DynamicObject entityInfoObj = this.buildEntityInfos(entityMeta, log_s);
                List<EntityTableInfo> detailEntityInfos = this.buildDetailEntityInfos(entityMeta);
                if (entityInfoObj != null) {
                    this.saveEntityInfo(entityInfoObj, detailEntityInfos, log_s);
                }
            }

            //保存表单元数据的签名
            String isvSign = formMeta.getIsvSign();
            // The ISV signature is inserted under the form number, in the same transaction and in
            // the current app group.
            String formNumber = formMeta.getKey();
            MetaSignService metaSignSvr = new MetaSignService();
            metaSignSvr.setAppGroup(this.appGroup);
            metaSignSvr.insertSign(formNumber, isvSign);
            
            this.facade.beforeEndTransaction(this, formMeta, entityMeta);

            this.endTransaction(formMeta, entityMeta);
          } catch (Throwable e) {
            // Rollback is marked before the exception is classified, so the whole outer
            // transaction is undone whatever was thrown.
            txh.markRollback();
            // 抛出服务编辑期的异常
            if(e instanceof KDException) {
                throw (KDException)e;
            } else if(e instanceof OrmException) {
                throw (OrmException)e;
            } 
            
            // Permission ids are listed again after the failure. If the exception message is
            // blank, the stack trace is used instead, but only for Exception subclasses.
            if(permmetas != null) {
            	ids.append("  ----   after save:");
            	for(PermissionMeta pm : permmetas) {
                	ids.append(pm.getId()).append(",");
                }
            	if (StringUtils.isBlank(e.getMessage()) && (e instanceof Exception)) {
            		String msg = ExceptionUtils.getExceptionStackTraceMessage((Exception)e);
            		ids.append(msg);
            	} else {
            		ids.append(e.getMessage());
            	}
            	
            }

            ids.append(log_s.toString());

            throw new KDException(e, BosErrorCode.sQL,
                new Object[] {String.format("Error:%s. sql:%s", ids.toString() , errSql)});
          }
        }
        
        // Runs only after a successful commit; a failed transaction throws before reaching it.
        this.afterTransaction(formMeta, entityMeta);
        
        this.hasExtMeta = hasExtMeta(formMeta.getId());
        
       
        // Caches are cleared after commit, so a reload triggered by the clearing reads the new
        // rows. The entity's caches are cleared only for the entity's own form.
        clearCache(formMeta);
        if (entityMeta != null && entityMeta.getId().equals(formMeta.getId())) {
            clearCache(entityMeta);
        }
        clearBizObjectCache(formMeta.getKey());
 
        if (entityMeta != null && entityMeta.getId().equals(formMeta.getId())) {
        	// The reference table is created under TX.notSupported, outside the transaction above;
        	// buildRefTable acts only for BaseEntity roots.
        	try (TXHandle txh1 = TX.notSupported()) {
              try {
                buildRefTable(entityMeta);
              } catch (Throwable e) {
            	txh1.markRollback();
                throw e;
              }
            }
        }
        
        // The entity is kept for builderSchemaAfterSave. Tables are created only when the form
        // first passed to saveRuntimeMeta is its entity's own form, that is, when its id equals
        // its entity id.
        entireEntityMeta = entityMeta;
        //将实体元数据转换成物理表
		if (formMetaData != null && formMetaData.getId().equals(formMetaData.getEntityId())) {
			builderSchema(this.entireEntityMeta, false);
		}
    }
    
    /**
     * Does nothing in this class; the parameters mirror buildAndSaveRuntimeMeta.
     */
    protected void buildNoCodeAspectRuntimeMeta(List<RuntimeFormMeta> formRuntimeMetas, FormMetadata formMeta, String formId,
            EntityMetadata entityMeta) {
    }
    
    /**
     * True for an ISV of "kingdee" in any case, for null, and for a blank value. It reads
     * formMetaData, so it needs saveRuntimeMeta to have run first.
     */
    private boolean isKingdeeIsv() {
        return KING_DEE.equalsIgnoreCase(formMetaData.getIsv())
            || (formMetaData.getIsv() == null)
            || "".equalsIgnoreCase(formMetaData.getIsv().trim());
    }

    /**
     * Only errors of level 2 block a save; errors of any other level are kept but ignored here.
     */
    private boolean hasBuildError() {

        for (ErrorInfo errorInfo : errors) {
            if (errorInfo.getLevel() == 2) {
                return true;
            }
        }

        return false;
    }
    
    /**
     * Deletes the stored runtime rows for the metadata id, then saves the new ones through the
     * group-specific type, so a gray group writes to its suffixed table.
     */
    protected void saveRuntimeMetaToDB(AbstractMetadata metadata, Object[] runtimeMetas, Class<?> claz) {
    	IDataEntityType runtimeMetaType = getGrayDataEntityType(OrmUtils.getDataEntityType(claz));
        deleteRuntimeMeta(runtimeMetaType, metadata.getId());

        BusinessDataWriter.save(runtimeMetaType, runtimeMetas);

    }

    /**
     * Looks in t_meta_formdesign for designs of type '2' whose master is this form. Returns true
     * if any has a non-blank ISV other than "kingdee"; no rows gives false. This query always uses
     * the unsuffixed table.
     */
    private boolean hasExtMeta(String formId) {

        String sql = "SELECT Fisv from t_meta_formdesign WHERE FType='2' and fmasterid = ? ";
        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(":fmasterid", 12, formId);

        ResultSetHandler<Boolean> action = new ResultSetHandler<Boolean>() {

            @Override
            public Boolean handle(ResultSet rs) throws Exception {
                boolean result = false;
                while (rs.next()) {
                    String isv = rs.getString("Fisv");
                    if (StringUtils.isNotBlank(isv) && !KING_DEE.equalsIgnoreCase(isv)) {
                        result = true;
                    }
                }

                return result;
            }
        };

        return (Boolean) DB.query(DBRoute.meta, sql, params,
            action);
    }
    
    /**
     * Extension hook run before the transaction opens; empty in this class.
     */
    protected void beforeTransaction(FormMetadata formMeta, EntityMetadata entityMeta) {
    	
    	
    }
    
    /**
     * Extension hook run first inside the outer transaction; empty in this class.
     */
    protected void beginTransaction(FormMetadata formMeta, EntityMetadata entityMeta) {
    	
    	
    }
    
    /**
     * Extension hook run last inside the outer transaction; empty in this class.
     */
    protected void endTransaction(FormMetadata formMeta, EntityMetadata entityMeta) {
    	
    	
    }
    
    /**
     * Extension hook run after a successful commit; empty in this class.
     */
    protected void afterTransaction(FormMetadata formMeta, EntityMetadata entityMeta) {
    	
    	
    }
    
	/**
	 * Repeats the table creation for the last saved entity. It does nothing unless the first form
	 * of the last save is its entity's own form.
	 */
	public void builderSchemaAfterSave() {
		if (formMetaData != null && formMetaData.getId().equals(formMetaData.getEntityId())) {	
			builderSchema(this.entireEntityMeta, false);
		}
	}
	
    /**
     * Creates or alters tables only for BillEntity roots; otherwise it returns false. Each entity
     * of the metadata goes through createTable, or createExtTable when builderExtSchema is true,
     * and the result is true if any call returned true. An exception is logged and rethrown, which
     * skips the name-version table and the search sync.
     */
    private Boolean builderSchema(EntityMetadata entityMetadata, boolean builderExtSchema) {

        if (entityMetadata == null 
        		|| !(entityMetadata.getRootEntity() instanceof BillEntity)) {
            return false;
        }
        boolean ret = false;
        NoCodeAlterTableUtil util = getAlterTableUtil();
        List<Entity<?, ?>> entityList = entityMetadata.getEntitys();
        boolean useSharding = ShardingUtil.isUseSharding(entityMetadata);
        try {
        	for (Entity<?, ?> entity : entityList) {
        		boolean createResult = false;
        		if (builderExtSchema) {
        			createResult = util.createExtTable(entityMetadata, entity, useSharding, null);
        		} else {
        			createResult = util.createTable(entityMetadata, entity, useSharding, null);
        		}
	            if (createResult) {
	                ret = true;
	            }
        	}
        } catch (Exception e) {
            LOGGER.error(e); 
            throw e;
        }

        // 建立名称版本化表
        createNameVersionTable(entityMetadata);
        //如果是LogBill，则进行本地搜素的映射新增
        if(ret && formMetaData != null && "LogBillFormModel".equals(formMetaData.getModelType())){
            ElasticFieldSync.update(formMetaData.getKey());
        }

        return ret;
    }
    
    /**
     * Creates the name-version entry table, but only for BaseEntity roots with name versioning
     * enabled and only when an entry entity is returned.
     */
    private void createNameVersionTable(EntityMetadata entityMetadata) {
        if (entityMetadata.getRootEntity() instanceof BaseEntity ) {
            BaseEntity baseEntity = (BaseEntity) entityMetadata.getRootEntity();
            if (baseEntity.isEnableNameVersion()) {
            	NameVersionEntryEntity entryEntity = baseEntity.createNameVersionEntryEntity();
            	if (entryEntity != null) {
            		NoCodeAlterTableUtil util = getAlterTableUtil();
            		boolean useSharding = ShardingUtil.isUseSharding(entityMetadata);
            		util.createTable(entityMetadata, entryEntity, useSharding);
            	}
            }
        }
    }
    
    /**
     * Builds the base-data reference table from the root entity's route, key, table and
     * primary-key settings. Returns false for null metadata or for roots that are not BaseEntity.
     */
    private boolean buildRefTable(EntityMetadata entityMetadata) {
        if (entityMetadata != null && entityMetadata.getRootEntity() instanceof BaseEntity ) {
        	BaseEntity rootEntity = (BaseEntity)entityMetadata.getRootEntity();
        	
            BaseDataRefenceKey refKey = new BaseDataRefenceKey();
            refKey.setBaseDBRouteKey(entityMetadata.getDBRouteKey());
            refKey.setBaseEntityKey(rootEntity.getKey());
            refKey.setBaseTableName(rootEntity.getTableName());
            refKey.setBasePKFieldName(rootEntity.getPkFieldName());
            refKey.setBasePKFieldType(rootEntity.getPkType());
        	
        	
            BaseDataCheckRefrence chkRef = new BaseDataCheckRefrence();
            chkRef.createRefTable(new DBRoute(entityMetadata.getDBRouteKey()), refKey);
        	
            return true;
        }
        
        return false;
    }
    
    /**
     * Picks the entity-info object to save. If a row exists under the old key and the key is
     * unchanged, the loaded row is reused, so the save updates it. If the key changed, for example
     * from "a" to "b", a fresh object with id "b" is used, and saveEntityInfo later deletes "a".
     * With no stored row, a new object is created.
     */
    private DynamicObject buildEntityInfos(EntityMetadata entityMetadata, StringBuilder log_s) {
    	//bos_entityinfo 适用于 MainEntity
        if (!(entityMetadata.getRootEntity() instanceof BillEntity)
            && !(entityMetadata.getRootEntity() instanceof IReportEntity)
            && !(entityMetadata.getRootEntity() instanceof MainEntity)) {
            return null;
        }
        if (entityMetadata.getKey().equalsIgnoreCase("bos_entityinfo")) {
            return null;
        }
        DynamicObject entityInfoObj = null;
        String oldKey = StringUtils.isBlank(entityMetadata.getOldKey()) ? entityMetadata.getKey() : entityMetadata.getOldKey();
        log_s.append("entityMetadata.getOldKey():").append(entityMetadata.getOldKey()).append(System.lineSeparator());
        log_s.append("entityMetadata.getKey():").append(entityMetadata.getKey()).append(System.lineSeparator());
        DynamicObjectType dt = getMainEntityInfoType();
        if (StringUtils.isNotBlank(oldKey)) {
        	DynamicObject[] objs = BusinessDataReader.load(new Object[] {oldKey}, dt, false);
            log_s.append("objs is null:").append(objs.length == 0).append(System.lineSeparator());
        	if (objs != null && objs.length > 0) { 
        		if (StringUtils.equalsIgnoreCase(entityMetadata.getKey(), oldKey)) {
        			entityInfoObj = objs[0];
        		} else {
        			entityInfoObj = new DynamicObject(dt);
        			entityInfoObj.set("id", entityMetadata.getKey());
        		}
        	}
        } 
        if (entityInfoObj == null) {
            entityInfoObj = new DynamicObject(dt);
            entityInfoObj.set("id", entityMetadata.getKey());
        }
        //实体信息
        if (entityMetadata.getRootEntity() instanceof BillEntity) {
        	buildMainEntityInfo(entityMetadata, entityInfoObj);
        } else {
        	buildOtherMainEntityInfo(entityMetadata, entityInfoObj);
        }
        
        return entityInfoObj;
    }
    
    /**
     * Fills the reduced entity-info set. The table name keeps its case, pkfieldname is set to
     * null, and enableimport is copied only for QueryEntity roots.
     */
    private void buildOtherMainEntityInfo(EntityMetadata entityMetadata, DynamicObject entityInfoObj) {
    	
    	MainEntity rootEntity = entityMetadata.getRootEntity();
    	
    	// Names are merged into the existing locale string, so on a reused row a language the
    	// entity no longer has keeps its previous value.
    	ILocaleString name = entityInfoObj.getLocaleString("name");
    	for (Map.Entry<String, String> entry : rootEntity.getName().entrySet()) {
    		name.setItem(entry.getKey(), entry.getValue());
    	}
    	entityInfoObj.set("name", name);
    	entityInfoObj.set("modeltype", entityMetadata.getModelType());
    	entityInfoObj.set("bizappid", entityMetadata.getBizappId());
    	entityInfoObj.set("appid", entityMetadata.getOriginAppNumber());
    	entityInfoObj.set("dentityid", entityMetadata.getId());	
    	entityInfoObj.set("tablename", rootEntity.getTableName());
    	entityInfoObj.set("pkfieldname", null);
    	entityInfoObj.set("pkfieldtype", rootEntity.getPkType());
    	Field<?> orgField = entityMetadata.getFieldById(rootEntity.getMainOrg());
		if (orgField != null) {
			entityInfoObj.set("mainorgfieldkey", orgField.getKey());
		}
		if (rootEntity instanceof QueryEntity) {
			entityInfoObj.set("enableimport", rootEntity.getBusinessControl().isEnableImport());
    	} 
    }
    
    /**
     * Fills entity info for bill entities. Table and key-field names are stored in lower case, and
     * the business-control flags are copied.
     */
    private void buildMainEntityInfo(EntityMetadata entityMetadata, DynamicObject entityInfoObj) {
    	
    	BillEntity rootEntity = (BillEntity)entityMetadata.getRootEntity();
    	
    	ILocaleString name = entityInfoObj.getLocaleString("name");
    	for (Map.Entry<String, String> entry : rootEntity.getName().entrySet()) {
    		name.setItem(entry.getKey(), entry.getValue());
    	}
    	entityInfoObj.set("name", name);
    	entityInfoObj.set("modeltype", entityMetadata.getModelType());
    	entityInfoObj.set("bizappid", entityMetadata.getBizappId());
    	entityInfoObj.set("appid", entityMetadata.getOriginAppNumber());
    	entityInfoObj.set("dentityid", entityMetadata.getId());	
    	entityInfoObj.set("tablename", rootEntity.getTableName() == null ? null : rootEntity.getTableName().toLowerCase());
    	entityInfoObj.set("pkfieldname", rootEntity.getPkFieldName() == null ? null : rootEntity.getPkFieldName().toLowerCase());
    	entityInfoObj.set("pkfieldtype", rootEntity.getPkType());
    	entityInfoObj.set("codenumber", rootEntity.getBusinessControl().isCodeNumber());
    	entityInfoObj.set("billtype", rootEntity.getBusinessControl().isBillType());
    	entityInfoObj.set("botp", rootEntity.getBusinessControl().isBotp());
    	entityInfoObj.set("voucher", rootEntity.getBusinessControl().isVoucher());
    	entityInfoObj.set("nosearchenabled", rootEntity.getBusinessControl().isNoSearchEnabled());
    	entityInfoObj.set("istemplate", rootEntity.isTemplate());
    	entityInfoObj.set("isqinganalysis", rootEntity.getBusinessControl().isQingAnalysis());
    	entityInfoObj.set("enableimport", rootEntity.getBusinessControl().isEnableImport());
    	entityInfoObj.set("isprint", rootEntity.getBusinessControl().isIsprint());
		Field<?> orgField = entityMetadata.getFieldById(rootEntity.getMainOrg());
		if (orgField != null) {
			entityInfoObj.set("mainorgfieldkey", orgField.getKey());
		}
		// For base entities, the number and name field keys come from their fields and are
		// lowercased. For other bill entities with a bill-number field, that key is stored as the
		// number field key.
		if (rootEntity instanceof BaseEntity) {
			BaseEntity baseEntity = (BaseEntity)rootEntity;
			Field<?> numberField = entityMetadata.getFieldById(baseEntity.getNumberFieldId());
			if (numberField != null) {
				entityInfoObj.set("numberfieldkey", numberField.getKey().toLowerCase());
			} 
			Field<?> nameField = entityMetadata.getFieldById(baseEntity.getNameFieldId());
			if (nameField != null) {
				entityInfoObj.set("namefieldkey", nameField.getKey().toLowerCase());
				if (nameField instanceof MuliLangTextField) {
					entityInfoObj.set("nameislocale", true);
				}
			} 
			entityInfoObj.set("enablenameversion", baseEntity.isEnableNameVersion());
		} else if (rootEntity instanceof BillEntity 
				&& StringUtils.isNotEmpty(((BillEntity)rootEntity).getBillNo())){
			//无编码字段时使用单据编号字段
			entityInfoObj.set("numberfieldkey", ((BillEntity)rootEntity).getBillNo().toLowerCase());
		}
   	}

    /**
     * Reads every row of t_meta_entityinfo for the number, including rows already flagged deleted,
     * on the meta route. It always uses the unsuffixed table.
     */
    private List<EntityTableInfo> loadDetailEntityInfos(String entityNumber) {
    	
        String selectSql =
            " select FENTRYID,FID,FSEQ,FMAINENTITYID,FENTITYID,FENTITYKEY,FTABLENAME,FTABLEID,FISDELETED from t_meta_entityinfo where FID = ? ";

        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(":FID", 12, entityNumber);
        
        ResultSetHandler<List<EntityTableInfo>> action = rs -> {
            List<EntityTableInfo> list = new ArrayList<>(INIT_CAPACITY);
            while (rs.next()) {
                EntityTableInfo tableInfo = new EntityTableInfo();
                tableInfo.setDeleted(rs.getBoolean("FISDELETED"));
                tableInfo.setTableid(rs.getLong("FTABLEID"));
                tableInfo.setTablename(rs.getString("FTABLENAME"));
                tableInfo.setEntitykey(rs.getString("FENTITYKEY"));
                tableInfo.setEntityid(rs.getString("FENTITYID"));
                tableInfo.setMainentityid(rs.getString("FMAINENTITYID"));
                tableInfo.setSeq(rs.getInt("FSEQ"));
                tableInfo.setId(rs.getString("FID"));
                tableInfo.setEntryid(rs.getString("FENTRYID"));
                list.add(tableInfo);
            }
            return list;
        };

        return (List<EntityTableInfo>) DB.query(DBRoute.meta, selectSql, params,
            action);
    }

    /**
     * Reconciles stored per-entity table rows with the design. For example, stored rows for E1 and
     * E2 and a design with E1 and E3 give: E1 updated and renumbered, E2 flagged deleted, and E3
     * added as a new row with the insert flag. Entities without a table name are never matched, so
     * their stored rows are flagged deleted.
     */
    private List<EntityTableInfo> buildDetailEntityInfos(EntityMetadata entityMetadata) {
    	
        Map<String, Entity<?, ?>> designEntitys = new HashMap<>(16);
        String entityId;
        for (Entity<?, ?> designEntity : entityMetadata.getEntitys()) {
            if (StringUtils.isBlank(((Entity<?, ?>) designEntity).getTableName())) {
                continue;
            }
            entityId = designEntity.getId();
            designEntitys.put(entityId, designEntity);
        }
        String oldKey = StringUtils.isBlank(entityMetadata.getOldKey()) ? entityMetadata.getKey() : entityMetadata.getOldKey();
        List<EntityTableInfo> infos = this.loadDetailEntityInfos(oldKey);
        int i = 1;
        
        for (EntityTableInfo info : infos) {
            info.setSeq(i++);
            entityId = info.getEntityid();
            Entity<?, ?> designEntity = designEntitys.get(entityId);
            // Existing rows are moved to the current number and design id, so a rename carries
            // them over instead of orphaning them.
            info.setId(entityMetadata.getKey());
            info.setMainentityid(entityMetadata.getId());
            if (designEntity == null) {
                info.setDeleted(true);
                continue;
            }
            info.setEntitykey(designEntity.getKey());
            info.setTablename(designEntity.getTableName());
            info.setDeleted(false);
            designEntitys.remove(entityId);
        }
        if (designEntitys.size() > 0) {
            // Entry ids and table ids are generated in batches sized to the number of new
            // entities. New rows follow the HashMap's iteration order, not design order.
            String[] strIds = DB.genStringIds("t_meta_entityinfo", designEntitys.size());
            long[] longIds = DB.genLongIds("t_meta_entityinfo", designEntitys.size());
            int j = 0;
            for (Entity<?, ?> designEntity : designEntitys.values()) {
                EntityTableInfo newInfo = new EntityTableInfo();
                newInfo.setEntryid(strIds[j]);
                newInfo.setId(entityMetadata.getKey());
                newInfo.setSeq(i + 1);
                newInfo.setMainentityid(entityMetadata.getId());
                newInfo.setEntityid(designEntity.getId());
                newInfo.setEntitykey(designEntity.getKey());
                newInfo.setTablename(designEntity.getTableName());
                newInfo.setTableid(longIds[j]);
                newInfo.setDeleted(false);
                newInfo.setInsert(true);
                infos.add(newInfo);
                j++;
                i++;
            }                
        }
        return infos;
    }
    
    
    
    // 由编码、主实体id和实体id的MD5值的前16位生成表id
    private long getTableId(String number, String mainentityid, String entityid) {
        String s = stringToMD5(number+mainentityid+entityid).substring(0, 16);
        BigInteger bi = new BigInteger(s, 16);
        long result = bi.longValue();
        LOGGER.debug("str2long: " + number+mainentityid+entityid + " : " + result);
        return result;
    }

    /**
     * getBytes uses the platform default charset. Hex conversion drops leading zeros, so the loop
     * pads to 32 characters; a digest whose first byte is 0x0a gives 31 digits and gets one
     * leading "0".
     */
    private String stringToMD5(String plainText) {
        byte[] secretBytes = null;
        try {
            secretBytes = MessageDigest.getInstance("md5").digest(
                plainText.getBytes());
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(
                ResManager.loadKDString("没有这个md5算法", "FormmetaDaoPlugin_1", BOS_METADATA), e);
        }
        String md5code = new BigInteger(1, secretBytes).toString(16);
        for (int i = md5code.length(); i < 32; i++) {
            md5code = "0" + md5code;
        }
        return md5code;
    }
    
    /**
     * Finds the number stored for this design entity id in the current group's entity-info table.
     * A row equal to the current key is preferred, then the first row returned, and with no rows
     * the current key. For example, stored {"a"} with key "b" gives "a".
     */
    protected String readOldMainEntityNumber(EntityMetadata entityMetadata) {
    	
    	String sql = String.format("select FID from %s where FDENTITYID = ? ", getMainEntityInfoType().getAlias());
    	SqlParameter[] params = new SqlParameter[1];
    	params[0] = new SqlParameter(":FDENTITYID", 12, entityMetadata.getId());
    	String[] oldKeys = DB.query(DBRoute.meta, sql, params,
                new ResultSetHandler<String[]>() {

                    @Override
                    public String[] handle(ResultSet rst) throws Exception {
                        List<String> sRet = new ArrayList<>();
                        try {
                            while (rst.next()) {
                                sRet.add(rst.getString("FID"));
                            }
                        } catch (SQLException e) {
                            throw new KDException(e, BosErrorCode.sQL,
                                new Object[] {String.format("Error:%s", e.getMessage())});
                        }
                        return sRet.toArray(new String[sRet.size()]);
                    }
                });
    	
    	String key = null;
    	for (String oldKey : oldKeys) {
    		if (StringUtils.equals(oldKey, entityMetadata.getKey())) {
    			key = oldKey;
    			break;
    		}
    	}
    	if (StringUtils.isBlank(key)) {
    		if (oldKeys.length > 0) {
    			key = oldKeys[0];
    		} else {
    			key = entityMetadata.getKey();
    		}
    	}
    	
    	return key;
    }

    private final static String TABLE_L = "T_META_MAINENTITYINFO_L";

    /**
     * Writes the main-entity info and its table rows. First it deletes rows with the same design
     * id under other numbers, and leftover locale rows for a new object. Then it clears clashing
     * table ids, saves, and records newly inserted tables for botp.
     */
    private void saveEntityInfo(DynamicObject entityInfoObj,
        List<EntityTableInfo> detailEntityInfos, StringBuilder log_sb) {
    	
    	//先删除FDENTITYID相同但FID不同的旧实体信息
    	entityInfoObj.getString(DENTITY_ID);
    	String tableName = getGrayTableName("T_META_MAINENTITYINFO");
    	String tableNameMulLang = getGrayTableName(TABLE_L);

    	log_sb.append("entityinfo id:").append(entityInfoObj.getString("id")).append(System.lineSeparator());
    	
    	String sqlReadOldKeys = String.format("select FID from %s where FDENTITYID = ? and FId != ? ", tableName);
    	SqlParameter[] paramsReadOldKeys = new SqlParameter[2];
    	paramsReadOldKeys[0] = new SqlParameter(":FDENTITYID", 12, entityInfoObj.getString(DENTITY_ID));
    	paramsReadOldKeys[1] = new SqlParameter(":FId", 12, entityInfoObj.getString("id"));
    	String[] oldKeys = DB.query(DBRoute.meta, sqlReadOldKeys, paramsReadOldKeys,
                new ResultSetHandler<String[]>() {

                    @Override
                    public String[] handle(ResultSet rst) throws Exception {
                        List<String> sRet = new ArrayList<String>();
                        try {
                            while (rst.next()) {
                                sRet.add(rst.getString("FID"));
                            }
                        } catch (SQLException e) {
                            throw new KDException(e, BosErrorCode.sQL,
                                new Object[] {String.format("Error:%s", e.getMessage())});
                        }
                        return sRet.toArray(new String[sRet.size()]);
                    }
                });
    	// One placeholder is added per old key; for three keys the SQL ends in "in (?,?,?)". The
    	// same parameter list drives both the main and the locale delete.
    	if (oldKeys != null && oldKeys.length > 0) {
    		StringBuilder sqlDelMainEntity = new StringBuilder(); 
    		StringBuilder sqlDelMulLang = new StringBuilder();
    		sqlDelMainEntity.append(String.format("delete from %s where FId in (?", tableName));
    		sqlDelMulLang.append(String.format("delete from %s where FId in (?", tableNameMulLang));
   
    		List<SqlParameter> paramsDelMainEntity = new ArrayList<SqlParameter>(INIT_CAPACITY);
    		paramsDelMainEntity.add(new SqlParameter(":FId", 12, oldKeys[0]));
    		log_sb.append("oldKeys:");
    		log_sb.append(oldKeys[0]);
    		for (int i = 1; i < oldKeys.length; ++i) {
    			sqlDelMainEntity.append(",?");
    			sqlDelMulLang.append(",?");
    			paramsDelMainEntity.add(new SqlParameter(":FId" +  String.valueOf(i), 12, oldKeys[i]));
    			log_sb.append(",").append(oldKeys[i]);
    		}
    		sqlDelMainEntity.append(")");
    		sqlDelMulLang.append(")");
    		
    		DB.execute(DBRoute.meta, sqlDelMainEntity.toString(),
    				paramsDelMainEntity.toArray(new SqlParameter[paramsDelMainEntity.size()]));
    		DB.execute(DBRoute.meta, sqlDelMulLang.toString(), 
    				paramsDelMainEntity.toArray(new SqlParameter[paramsDelMainEntity.size()]));
    		log_sb.append(System.lineSeparator()).append(sqlDelMainEntity.toString()).append(System.lineSeparator());
    	}
    	
    	// A newly created object may still have locale rows under the same id from earlier data;
    	// deleting them first lets the save insert fresh locale rows.
    	if (!entityInfoObj.getDataEntityState().getFromDatabase()) {

    		String sqlDelDulMulLang = String.format("delete from %s where FId = ?", tableNameMulLang);
    		SqlParameter[] paramsDelDulMainEntity = new SqlParameter[1];
    		paramsDelDulMainEntity[0] = new SqlParameter(":FId", 12, entityInfoObj.getString("id"));
    		DB.execute(DBRoute.meta, sqlDelDulMulLang, paramsDelDulMainEntity);
    	} 
     
    	log_sb.append("tableIds:");
    	List<Long> tableIds = new ArrayList<>(INIT_CAPACITY);
    	// Only table ids of newly inserted rows are collected; rows under other numbers for the
    	// same design entity that carry those ids are deleted first.
    	for (EntityTableInfo row : detailEntityInfos) {
    		if (!row.isInsert()) {
    			continue;
    		}
    		Long tableId = row.getTableid();
    		tableIds.add(tableId);
    		log_sb.append(tableId).append(",");
    	}

    	if (!tableIds.isEmpty()) {
    		deleteDuplicateTableId(OrmUtils.getDataEntityType(EntityTableInfo.class), entityInfoObj.getString(DENTITY_ID), entityInfoObj.getString("id"), tableIds);
    		log_sb.append(System.lineSeparator()).append("deleteDuplicateTableId dentityid:")
    		.append(entityInfoObj.getString(DENTITY_ID)).append("id:").append(entityInfoObj.getString("id"));
    	}
    	
        BusinessDataWriter.save(entityInfoObj.getDynamicObjectType(),
            new Object[] {entityInfoObj});

        DataEntityType entityInfoType =
            (DataEntityType)OrmUtils.getDataEntityType(EntityTableInfo.class);

        List<EntityTableInfo> tableDefineDatas = new ArrayList<>();

        // Rows not flagged for insert get a primary-key snapshot, so the writer treats them as
        // existing and updates them. Rows flagged deleted are therefore updated with the flag, not
        // removed.
        for (EntityTableInfo obj : detailEntityInfos) {
            if (!obj.isInsert()) {
                PkSnapshotSet pkSnapshotSet = new PkSnapshotSet();
                pkSnapshotSet.Snapshots
                    .add(PkSnapshotFactory.createDataEntitiesSnapshot(entityInfoType, obj));
                entityInfoType.setPkSnapshot(obj, pkSnapshotSet);
            } else {
                tableDefineDatas.add(obj);
            }
        }

        BusinessDataWriter.save(entityInfoType, detailEntityInfos.toArray());

        // Only newly added tables are recorded for botp.
        this.insertBotpTableRecord(tableDefineDatas);

    }

    /**
     * Inserts one t_botp_tabledefine row per info in a single batch, and does nothing for an empty
     * list. Type codes follow java.sql.Types: 12 is VARCHAR, 93 is TIMESTAMP and -5 is BIGINT.
     */
    private void insertBotpTableRecord(List<EntityTableInfo> infos) {

        if (infos.isEmpty()) {
            return;
        }
        List<Object[]> params = new ArrayList<>(INIT_CAPACITY);

        RequestContext rs = RequestContext.get();
        long userId = 0L;
        // The user id defaults to 0 without a request context or with a blank id; a non-numeric id
        // makes Long.parseLong throw NumberFormatException.
        if ((rs != null) && StringUtils.isNotBlank(rs.getUserId())) {
            userId = Long.parseLong(rs.getUserId());
        }

        int i = 0;
        String[] strs = DB.genStringIds("t_botp_tabledefine", infos.size());
        for (EntityTableInfo info : infos) {
            SqlParameter[] value = new SqlParameter[7];
            value[0] = new SqlParameter(":FID", 12, strs[i]);
            value[1] = new SqlParameter(":FMainEntityKey", 12, info.getId());
            value[2] = new SqlParameter(":FEntryKey", 12, info.getEntitykey());
            value[3] = new SqlParameter(":FTableName", 12, info.getTablename());
            value[4] = new SqlParameter(":FTableId", 12, info.getTableid());
            value[5] = new SqlParameter(":FCreateTime", 93, new Date());
            value[6] = new SqlParameter(":FCreateUserId", -5, userId);

            i++;
            params.add(value);
        }
        String strInsertSQL =
            "INSERT INTO t_botp_tabledefine (FID,FMainEntityKey,FEntryKey,FTableName,FTableId,FCreateTime,FCreateUserId)  VALUES (?, ?, ?, ?, ?, ?, ?) ";

        DB.executeBatch(DBRoute.meta, strInsertSQL, params);

    }

    /**
     * For entities, removes distributed cache under both the old and new keys, the number-by-id
     * entry, the local type cache and the table's data cache. For forms, removes the key plus its
     * "_mob" and "_filter" variants, then writes a new cache-version value of the current
     * milliseconds. The run-mode "entity" cache is cleared in every case.
     */
    protected void clearCache(AbstractMetadata metadata) {

        if (metadata instanceof EntityMetadata) {
            EntityMetadata entityMetadata = (EntityMetadata) metadata;
            // 需要清除原实体缓存,实体编码更新后标识体为新的标识体
            MetaCacheUtils.removeDistributeCache(new String[] {entityMetadata.getOldKey()});
            MetaCacheUtils.removeDistributeCache(new String[] {entityMetadata.getKey()});
            MetaCacheUtils.removeDistributeCache(metadata.getId(), "entitynumber", 0);
            //region 删除单机缓存中的动态类型
            EntityMetadataCache.removeDataEntityTypeLocalCache(entityMetadata.getKey());
            //endregion

            MainEntity rootEntity = entityMetadata.getRootEntity();

            //清除动态实体缓存
            if (StringUtils.isNotBlank(rootEntity.getTableName())) {
                DataEntityCacheManager cm = new DataEntityCacheManager(rootEntity.getTableName());
                cm.removeByDt();
            }
            this.clearParameterCache((EntityMetadata) metadata);
        } else if (metadata instanceof FormMetadata) {

            String key = ((FormMetadata) metadata).getKey();
            String mobKey = String.format("%s_mob", key);
            String filterKey = String.format("%s_filter", key);
            MetaCacheUtils.removeDistributeCache(new String[] {key, mobKey, filterKey});
            MetaCacheUtils.removeDistributeCache(metadata.getId(), "formnumber", 0);

            FormMetadataCache.removeLocalCache(key);
            FormMetadataCache.removeLocalCache(mobKey);
            FormMetadataCache.removeLocalCache(filterKey);

            String cacheVerKey = CacheType.getCacheVersionKey(key);
            MetaCacheUtils.putDistributeCache(key, cacheVerKey, 0,
                String.valueOf((new Date()).getTime()));
        }

        RunModeService runModeService = (RunModeService)ServiceFactory.getService(RunModeService.class);
        runModeService.removeCache("entity");
	}

	/**
	 * Looks up the parameter object only for entities of model type
	 * ParameterFormModel_application.
	 */
	private void clearParameterCache(EntityMetadata metadata) {
        String modelType = metadata.getModelType();
        if ("ParameterFormModel_application".equals(modelType)) {
            ParamPublishObject pO = ParameterReader.getParameterObjByFormId(metadata.getKey());
            if (pO != null) {
                pO.getCloudId();
                pO.getAppId();
            }
        }
    }
	
	/**
	 * The number is not used; the whole cache of the form design, entity design and
	 * main-entity-info tables is cleared.
	 */
	private void clearBizObjectCache(String number) 
    {

    	DataEntityCacheManager cacheManager = new DataEntityCacheManager("t_meta_formdesign");
        cacheManager.removeByDt();
       
        cacheManager = new DataEntityCacheManager("t_meta_entitydesign");
        cacheManager.removeByDt();
        
        cacheManager = new DataEntityCacheManager("t_meta_mainentityinfo");
        cacheManager.removeByDt();
    }

	/**
	 * Deletes the main-entity info for the id's number, flags every table row deleted and updates
	 * them through primary-key snapshots. It then deletes the number's bill types in a separate
	 * requiresNew transaction and clears form and entity caches for the number.
	 */
	@Override
	public void delete(String id) {
		
		String billNumber = MetadataDao.getNumberById(id);
		
		List<EntityTableInfo> infos = this.loadDetailEntityInfos(billNumber);
        Object[] pkids = new Object[infos.size()];
        int i = 0;
        for (EntityTableInfo obj : infos) {
            obj.setDeleted(true);
            pkids[i++] = obj.getEntryid();
        }
        BusinessDataWriter.delete(getMainEntityInfoType(), new Object[] {billNumber});
        
        if (!infos.isEmpty()) {
            DataEntityType entityInfoType =
                    (DataEntityType)OrmUtils.getDataEntityType(EntityTableInfo.class);

            for (EntityTableInfo obj : infos) {
                PkSnapshotSet pkSnapshotSet = new PkSnapshotSet();
                pkSnapshotSet.Snapshots
                    .add(PkSnapshotFactory.createDataEntitiesSnapshot(entityInfoType, obj));
                entityInfoType.setPkSnapshot(obj, pkSnapshotSet);
            }
            BusinessDataWriter.update(entityInfoType, infos.toArray());
        }
        
        try (TXHandle txp = TX.requiresNew()) {
          try {
        	Long[] billTypePkIds=BillTypeQueryHelper.queryAllBillTypeID(billNumber);
            if (billTypePkIds.length > 0) {
                MainEntityType billTypeType = EntityMetadataCache.getDataEntityType("bos_billtype");               
                BusinessDataWriter.delete(billTypeType, billTypePkIds);
            }
          } catch (Throwable e) {
        	txp.markRollback();
            throw e;
          }
        }
        
        this.clearExtendMetaCache(billNumber, id);
        
	}
	
	/**
	 * Runs only for runtime metadata and returns for an empty list. It removes the last id from
	 * the caller's list and uses it as the main id, passing the remaining ids as extras, so the
	 * list is changed.
	 */
	public void fillMetaTerm(AbstractMetadata meta, IDataEntityType designerMetaType, boolean runtime, List<String> ids) {
		//运行时才处理
		if (!runtime) {
			return;
		}
		if (ids.isEmpty()) return;
		String id = ids.remove(ids.size() - 1);
		Map<String, Map<String,Object>> localeData = (Map<String, Map<String,Object>>)MetadataDao.loadFullMetaTerm(designerMetaType, id, ids.toArray(new String[0])); 
		meta.fillTermRes(localeData);
	}

	// 一并清除下扩展元数据缓存
    private void clearExtendMetaCache(String billNumber, String formId) {
        String mobKey = String.format("%s_mob", billNumber);
        String filterKey = String.format("%s_filter", billNumber);
        MetaCacheUtils.removeDistributeCache(new String[] {billNumber});
        EntityMetadataCache.removeDataEntityTypeLocalCache(billNumber);
        FormMetadataCache.removeLocalCache(billNumber);
        FormMetadataCache.removeLocalCache(mobKey);
        FormMetadataCache.removeLocalCache(filterKey);
        MetaCacheUtils.removeDistributeCache(formId, "formnumber", 0);

       
        String cacheVerKey = CacheType.getCacheVersionKey(billNumber);
        MetaCacheUtils.putDistributeCache(billNumber, cacheVerKey, 0,
            String.valueOf((new Date()).getTime()));
    }
	
	/**
	 * Reads the (fnumber, fkey, ftype) triples stored under the id, then batch-deletes every row
	 * matching a triple. Rows under other ids that share a triple are removed too. Nothing is
	 * deleted when no row is found.
	 */
	private void deleteRuntimeMeta(IDataEntityType runtimeMetaType, String id) {
		
		List<Object[]> sqlParams = new ArrayList<>();
		DBRoute dbRoute = new DBRoute(runtimeMetaType.getDBRouteKey());
		
		String readSql = "select fnumber, fkey, ftype from " + runtimeMetaType.getAlias() + " where fid = ? ";
		
		SqlParameter idParam = new SqlParameter("FID", 12, id);
		
		ResultSetHandler<Boolean> action = new ResultSetHandler<Boolean>() {
			
			@Override
			public Boolean handle(ResultSet rs) throws Exception {
				while(rs.next()) {
					String number = rs.getString(1);
					String key = rs.getString(2);
					int type = rs.getInt(3);
			    	SqlParameter[] params = new SqlParameter[3];
			        params[0] = new SqlParameter("FNUMBER", 12, number);
			        params[1] = new SqlParameter("FKEY", 12, key);
			        params[2] = new SqlParameter("FTYPE", 4, type);
			        sqlParams.add(params);
				}
				
				return true;
			}
		};
		DB.query(dbRoute, readSql, new SqlParameter[] { idParam }, action);
		
		if (!sqlParams.isEmpty()) {
			String deleteSql = "delete from " + runtimeMetaType.getAlias() + " where fnumber = ? and fkey = ? and ftype = ?";
			DB.executeBatch(dbRoute, deleteSql, sqlParams);
		}
	}
	
	/**
	 * Deletes in two steps: it reads the fids of permission rows for the design entity id, then
	 * batch-deletes by fid, using the table and route of the given type.
	 */
	private void deletePermFunction(IDataEntityType permMetaType, String entityId) {
		
		List<Object[]> sqlParams = new ArrayList<>();
		DBRoute dbRoute = new DBRoute(permMetaType.getDBRouteKey());
		
		String readSql = "select fid from " + permMetaType.getAlias() + " where FDEntityTypeId = ? ";
		
		SqlParameter entityIdParam = new SqlParameter("FDEntityTypeId", 12, entityId);
		
		ResultSetHandler<Boolean> action = new ResultSetHandler<Boolean>() {
			
			@Override
			public Boolean handle(ResultSet rs) throws Exception {
				while(rs.next()) {
					String id = rs.getString(1);
					
			    	SqlParameter[] params = new SqlParameter[1];
			        params[0] = new SqlParameter("FID", 12, id);

			        sqlParams.add(params);
				}
				
				return true;
			}
		};
		DB.query(dbRoute, readSql, new SqlParameter[] { entityIdParam }, action);
		
		if (!sqlParams.isEmpty()) {
			String deleteSql = "delete from " + permMetaType.getAlias() + " where fid = ?";
			DB.executeBatch(dbRoute, deleteSql, sqlParams);
		}
	}
	
	/**
	 * Same read-then-delete pattern as deletePermFunction, keyed on FBizObjId.
	 */
	private void deletePublishApp(IDataEntityType publishAppMetaType, String entityNumber) {
		List<Object[]> sqlParams = new ArrayList<>();
		DBRoute dbRoute = new DBRoute(publishAppMetaType.getDBRouteKey());
		
		String readSql = "select fid from " + publishAppMetaType.getAlias() + " where FBizObjId = ? ";
		
		SqlParameter entityNumberParam = new SqlParameter("FBizObjId", 12, entityNumber);
		
		ResultSetHandler<Boolean> action = new ResultSetHandler<Boolean>() {
			
			@Override
			public Boolean handle(ResultSet rs) throws Exception {
				while(rs.next()) {
					String id = rs.getString(1);
					
			    	SqlParameter[] params = new SqlParameter[1];
			        params[0] = new SqlParameter("FID", 12, id);

			        sqlParams.add(params);
				}
				
				return true;
			}
		};
		DB.query(dbRoute, readSql, new SqlParameter[] { entityNumberParam }, action);
		
		if (!sqlParams.isEmpty()) {
			String deleteSql = "delete from " + publishAppMetaType.getAlias() + " where fid = ?";
			DB.executeBatch(dbRoute, deleteSql, sqlParams);
		}
	}
	
	/**
	 * Same read-then-delete pattern, keyed on FObjectTypeId, here the entity number. Ids are read
	 * as long and bound as BIGINT.
	 */
	private void deleteRefObjectType(IDataEntityType refObjectType, String entityNumber) {
		List<Object[]> sqlParams = new ArrayList<>();
		DBRoute dbRoute = new DBRoute(refObjectType.getDBRouteKey());
		
		String readSql = "select fid from " + refObjectType.getAlias() + " where FObjectTypeId = ? ";
		
		SqlParameter entityNumberParam = new SqlParameter("FObjectTypeId", 12, entityNumber);
		
		ResultSetHandler<Boolean> action = new ResultSetHandler<Boolean>() {
			
			@Override
			public Boolean handle(ResultSet rs) throws Exception {
				while(rs.next()) {
					Long id = rs.getLong(1);
					
			    	SqlParameter[] params = new SqlParameter[1];
			        params[0] = new SqlParameter("FID", -5, id);

			        sqlParams.add(params);
				}
				
				return true;
			}
		};
		DB.query(dbRoute, readSql, new SqlParameter[] { entityNumberParam }, action);
		
		if (!sqlParams.isEmpty()) {
			String deleteSql = "delete from " + refObjectType.getAlias() + " where fid = ?";
			DB.executeBatch(dbRoute, deleteSql, sqlParams);
		}
	}

	/**
	 * Deletes rows of the same main entity id under a different FId whose table id appears in the
	 * list. The IN clause gets one placeholder per id, and the list must not be empty because its
	 * first element is read unconditionally.
	 */
	private void deleteDuplicateTableId(IDataEntityType entityInfoType, String entityId, String id, List<Long> tableIds) {
		
		StringBuilder readSql = new StringBuilder();
		readSql.append("select FENTRYID from ").append(entityInfoType.getAlias());
		readSql.append(" where FMainEntityId = ? and FId != ? and FTableId in (?");
		
		List<SqlParameter> readParams = new ArrayList<>(INIT_CAPACITY);
		readParams.add(new SqlParameter(":FDENTITYID", 12, entityId));
		readParams.add(new SqlParameter(":FId", 12, id));
		readParams.add(new SqlParameter(":FTableId0", -5, tableIds.get(0)));
		for (int i = 1; i < tableIds.size(); ++i) {
			readParams.add(new SqlParameter(":FTableId" + tableIds.get(i).toString(), -5, tableIds.get(i)));
			readSql.append(",?");
		}
		
		readSql.append(")");
		
		List<Object[]> sqlParams = new ArrayList<>();
			
		ResultSetHandler<Boolean> action = new ResultSetHandler<Boolean>() {
			
			@Override
			public Boolean handle(ResultSet rs) throws Exception {
				while(rs.next()) {
					String id = rs.getString(1);
					
			    	SqlParameter[] params = new SqlParameter[1];
			        params[0] = new SqlParameter("FENTRYID", 12, id);

			        sqlParams.add(params);
				}
				
				return true;
			}
		};
		
		DB.query(DBRoute.meta, readSql.toString(), readParams.toArray(new SqlParameter[0]), action);
		
		if (!sqlParams.isEmpty()) {
			String deleteSql = "delete from " + entityInfoType.getAlias() + " where FENTRYID = ?";
			DB.executeBatch(DBRoute.meta, deleteSql, sqlParams);
		}
	}
	
	/**
	 * Reads the design metadata through a reader bound to the current group. In a gray group, a
	 * null result is retried with a default reader, so the main data is used when the group has no
	 * copy.
	 */
	private AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
		
		
		MetadataReader reader = new MetadataReader();
		reader.setAppGroup(this.appGroup);
		
		AbstractMetadata meta;
		
		if(category == MetaCategory.Entity) {
			meta = reader.readMeta(id, OrmUtils.getDataEntityType(DesignEntityMeta.class), true);
			if (meta == null && isGray()) {
				//灰度环境读不到的话再读默认主数据
				reader = new MetadataReader();
				meta = reader.readMeta(id, OrmUtils.getDataEntityType(DesignEntityMeta.class), true);
			}
			
		}else {
			
			meta = reader.readMeta(id, OrmUtils.getDataEntityType(DesignFormMeta.class), true);
			if (meta == null && isGray()) {
				reader = new MetadataReader();
				meta = reader.readMeta(id, OrmUtils.getDataEntityType(DesignFormMeta.class), true);
			}
		}
		
		return meta;
	}
	
    //灰度发布，数据写入灰度表
	protected IDataEntityType getGrayDataEntityType(IDataEntityType dataEntityType) {
        if (StringUtils.isBlank(this.appGroup) || "defaultGroup".equals(this.appGroup)) {
            return dataEntityType;
        }
        IDataEntityType det;
        try {
            det = (IDataEntityType)dataEntityType.clone();
        } catch (CloneNotSupportedException e) {
            throw new KDException(e, BosErrorCode.bOS, new Object[] {e.getMessage()});
        }
        det.setAlias(this.getGrayTableName(det.getAlias()));

        return det;
    }
	
	/**
	 * For group "g1", "T_META_MAINENTITYINFO" becomes "T_META_MAINENTITYINFO_g1"; blank or
	 * "defaultGroup" returns the name unchanged.
	 */
	private String getGrayTableName(String tabName) {

		if (StringUtils.isBlank(this.appGroup)
				|| "defaultGroup".equals(this.appGroup)) {
			return tabName;
		} else {
			return String.format("%s_%s", tabName, this.appGroup);
		}
	}
	
	private boolean isGray() {
		
		return (StringUtils.isNotBlank(this.appGroup)
				&& !"defaultGroup".equals(this.appGroup));
	}
	
    /**
     * Creates a new NoCodeAlterTableUtil on each call; subclasses can override it to supply
     * another utility.
     */
    protected NoCodeAlterTableUtil getAlterTableUtil() {
    	
    	return new NoCodeAlterTableUtil();
    }
}
