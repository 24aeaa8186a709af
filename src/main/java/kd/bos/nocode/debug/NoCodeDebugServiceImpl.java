/*
 * Serves diagnostic and repair requests for no-code apps: it dumps entity, form and app metadata,
 * reads a jar manifest, lists a form table's physical columns, exports an app's metadata as a zip
 * uploaded to the attachment file service, imports such a zip back, and repairs roles, template
 * users and workflow info. The metadata, jar and table reads first pass hasRight, which admits
 * administrators, or any caller while the metadata debug switch is on; the export, import and
 * repair methods do not call it. Exports write files into a per-request folder named by a SHA-256
 * hash of the trace id, zip them, upload the archive and delete the folder in a finally block.
 * Import deploys app metadata before form metadata because forms are deployed under an app id
 * returned by that first step.
 */
package kd.bos.nocode.debug;

import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.splittingread.ThreadReadWriteContext;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.designer.dao.EntityDesignerData;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.plugin.tools.Column;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.nocode.restapi.cache.RestApiServiceLocalCache;
import kd.bos.nocode.restapi.common.result.RestApiFile;
import kd.bos.nocode.restapi.service.wf.WfProcessDataService;
import kd.bos.nocode.util.NoCodeTemplateUtil;
import kd.bos.nocode.utils.DevUtil;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.nocode.utils.NoCodePermHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.nocode.model.Role;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.permission.nocode.NoCodePermissionServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.FileUtils;
import kd.bos.xdb.QueryTimeout;

/**
 * 负责平台数据的导出
 */
public class NoCodeDebugServiceImpl implements NoCodeDebugService {

	static final Log log = LogFactory.getLog(NoCodeDebugServiceImpl.class);

	/**
	 * Resource project name used to load the localized unauthorized message.
	 */
	private static final String BOS_MSERVICE_FORM = "bos-mservice-form";

	/**
	 * Prefix put in front of every catalog query that tableDefinitionSql builds.
	 */
	private static final String PREFIX_DIALECT = "/*dialect*/";

	/**
	 * Resource project name used for the unsupported database type message.
	 */
	private static final String BOS_FORM_BUSINESS = "bos-form-business";

	/**
	 * Passed to DB.timeout around the catalog query in getTableInfo.
	 */
	private static final int TIMEOUT = 60;

	/**
	 * Base folder for the temporary export files; it is joined with DOWNLOADPATH and the app
	 * number.
	 */
	private static final String USER_HOME = System.getProperty("user.home");

	private static final String DOWNLOADPATH = "KINGDEEDOWNLOAD";

	/**
	 * Size in bytes of the buffer that getMetadataContext allocates for each zip entry: 20 × 1024
	 * × 1024 = 20,971,520.
	 */
	private final long LIMITSIZ = 20 * 1024 * 1024L;

	/**
	 * Read by hasRight. It is set from the system property at construction and updated by the
	 * change listener.
	 */
	private boolean isDebug = false;

	/**
	 * 元数据开发开关
	 */
	private static String METADATADEBUG = "metadata.debug";

	/**
	 * Reads the switch once with a "false" default, then registers a listener so later
	 * configuration changes update isDebug without a restart. The listener reads the property with
	 * no default, so a removed property gives parseBoolean(null), which is false.
	 */
	public NoCodeDebugServiceImpl() {
		isDebug = Boolean.parseBoolean(System.getProperty(METADATADEBUG, "false"));
		ConfigurationUtil.observeChange(METADATADEBUG, new ConfigurationChangeListener() {
			@Override
			public void onChange(Object key, Object newValue) {
				isDebug = Boolean.parseBoolean(System.getProperty(METADATADEBUG));
			}
		});
	}

	@Override
	public String getEntityMetadata(final String entiyId) {
		if (!hasRight()) {
			return getUnauthorizedMsg();
		}
		// The entity number passed in is first turned into its metadata id, and that id is what
		// readRuntimeMeta loads.
		String id = MetadataDao.getIdByNumber(entiyId, MetaCategory.Entity);
		final AbstractMetadata metadata = MetadataDao.readRuntimeMeta(id, MetaCategory.Entity);
		// The serializer is built for the metadata's own model type, and buildDiffXml gets null in
		// place of a second metadata object.
		MetadataSerializer serializer = new MetadataSerializer(metadata.getModelType());
		return serializer.buildDiffXml(metadata, null, false);
	}

	@Override
	public String getFormMetadata(final String formId) {
		if (!hasRight())
			return getUnauthorizedMsg();
		// Same steps as getEntityMetadata, but for the Form category.
		String id = MetadataDao.getIdByNumber(formId, MetaCategory.Form);
		final AbstractMetadata metadata = MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
		MetadataSerializer serializer = new MetadataSerializer(metadata.getModelType());
		return serializer.buildDiffXml(metadata, null, false);
	}

	@Override
	public String getJarInfo(final String jarname) {
		if (!hasRight())
			return getUnauthorizedMsg();
		String ret = null;
		try {
			String findJarname = null;

			// Splits the JVM class path on the platform path separator and keeps the first entry
			// whose path contains jarname as a substring. For example, "form" picks the first jar
			// whose path includes that text anywhere.
			String jars = System.getProperty("java.class.path");
			String spit = System.getProperty("path.separator");
			String jarArray[] = jars.split(spit);
			for (String jarFileName : jarArray) {
				if (jarFileName.contains(jarname)) {
					findJarname = jarFileName;
					break;
				}
			}
			if (jarname != null && findJarname != null) {
				try (JarFile jarFile = new JarFile(findJarname)) {
					Enumeration<JarEntry> jarEntrys = jarFile.entries();

					while (jarEntrys.hasMoreElements()) {
						JarEntry jarEntry = jarEntrys.nextElement();
						if (jarEntry.isDirectory()) {
							continue;
						}
						// Only the manifest is read. Its lines are joined with no separator, then
						// "<br>p:" and the jar path are appended, with each backslash in the path
						// replaced by "**".
						if ("META-INF/MANIFEST.MF".equals(jarEntry.getName())) {
							InputStream in = jarFile.getInputStream(jarEntry);
							BufferedReader br = new BufferedReader(new InputStreamReader(in));
							String s = "";
							StringBuilder sb = new StringBuilder();
							while ((s = br.readLine()) != null) {
								sb.append(s);
							}
							sb.append("<br>").append("p:").append(findJarname.replaceAll("\\\\", "**")).append("<br>");

							ret = sb.toString();
							break;
						}
					}
				}
			}
		} catch (IOException e) {
			// Failures to open or read the jar are rethrown unchecked instead of being returned as
			// text.
			throw new RuntimeException(e);
		}

		// When no class path entry matches, ret stays null and the reply is "<appName>:null".
		return Instance.getAppName() + ":" + ret;
	}

	/**
	 * 通过 应用Id 获取应用元数据信息,应用Id对应 bos_devportal_bizapp 表id字段
	 *
	 * @param appID 应用Id
	 * @return 应用基本元数据信息
	 */
	@Override
	public String getAppMetadataByID(String appID) {
		if (!hasRight())
			return getUnauthorizedMsg();
		AppMetadata appMetadataById = AppMetaServiceHelper.loadAppMetadataFromCacheById(appID, true);
		String appMetadata = AppMetaServiceHelper.serializeToJSONString(appMetadataById, null);
		return appMetadata;
	}

	/**
	 * 获取无代码表单对应数据库表的字段结构
	 *
	 * @param formId
	 * @return
	 */
	public Object getTableInfo(String formId) {
		if (!hasRight())
			return getUnauthorizedMsg();
		try {
			// The physical table is looked up on the "secd" route and is named "t_nc_" plus
			// formId, so formId "abc" gives "t_nc_abc".
			DBRoute dbRoute = DBRoute.of("secd");
			DBInstance dbInstance = getDbInstance(dbRoute);
			if (dbInstance == null)
				return "数据库实例不存在";
			String dbtype = dbInstance.getDbtype();
			String tableName = String.format("%s%s", "t_nc_", formId);
			// tableDefinitionSql fills params in placeholder order. The list must therefore be
			// complete before it is turned into the query arguments.
			List<Object> params = new ArrayList<>(2);
			String sql = tableDefinitionSql(tableName, dbInstance, dbtype, params);

			EntityMetadata metadata = (EntityMetadata) MetadataDao.readRuntimeMeta(formId, MetaCategory.Entity);
			if (metadata == null) {
				return "表单不存在";
			}
			// Maps each Field's physical column name to its display name and skips fields with a
			// blank column name. The map is used below to put captions into the rows.
			Map<String, String> fieldName2captionMap = new HashMap<String, String>(10);
			metadata.getItems().stream().filter(item -> item instanceof Field && StringUtils.isNotBlank(((Field) item).getFieldName()))
					.forEach(item -> fieldName2captionMap.put(((Field) item).getFieldName(), item.getName().toString()));

			List<Column> columnList = new ArrayList<>(16);
			List<List<Object>> rs = null;
			try (QueryTimeout q = DB.timeout(TIMEOUT);
				 ThreadReadWriteContext ctx = DB.beginThreadRead("nocode_getTableInfo_query")) {
				// The handler also fills columnList from the result set metadata, so columnList
				// has entries only after the query has run.
				rs = DB.query(dbRoute, sql, params.toArray(), new ResultSetHandler<List<List<Object>>>() {
					@Override
					public List<List<Object>> handle(ResultSet rs) throws Exception {
						List<List<Object>> data = new ArrayList<>();
						ResultSetMetaData meta = rs.getMetaData();
						int columnNumber = meta.getColumnCount();
						for (int i = 1; i <= columnNumber; i++) {
							Column column = new Column();
							column.setName(meta.getColumnName(i));
							column.setcType(meta.getColumnType(i));
							columnList.add(column);
						}
						int i = 0;
						while (rs.next()) {
							List<Object> row = new ArrayList<>();

							// 最多返回1000行
							if (++i > 1000)
								break;
							String capton = null;
							for (int n = 1; n <= columnNumber; n++) {
								// SQL nulls become empty strings, so every cell in Data is a
								// string.
								String val = rs.getObject(n) == null ? "" : rs.getObject(n).toString();

								// The positions are fixed. Column 2 holds the column name in every
								// query that tableDefinitionSql builds, and column 7 is replaced
								// by the matching field caption. Example: in a type "0" row where
								// COLUMN_NAME is "fname", if a field "fname" has the caption
								// "Name", then CHARACTER_SET_NAME in column 7 is reported as
								// "Name". capton is reset for each row, so a caption never carries
								// over to the next row.
								if (n == 2 && fieldName2captionMap.containsKey(val)) {
									capton = fieldName2captionMap.get(val);
								}
								if (n == 7 && capton != null) {
									val = capton;
								}
								row.add(val);
							}
							data.add(row);
						}
						return data;
					}
				});
			} catch (KDException e) {
				return e.getMessage();
			}
			// Returns JSON {"Columns": [...], "Data": [...]} only when at least one row came back.
			// When the catalog has no rows for the table name, the result is null.
			if (columnList.size() > 0 && rs != null && !rs.isEmpty()) {
				Map<String, Object> result = new HashMap<>(2);
				result.put("Columns", columnList);
				result.put("Data", rs);
				return SerializationUtils.toJsonString(result);
			} else {
				return null;
			}
		} catch (Exception e) {
			return e.getMessage();
		}
	}

	/**
	 * 根据数据库类型拼接查询字符串
	 *
	 * @param tableName
	 * @param dbInstance
	 * @param dbtype
	 * @param params 查询参数，按占位符顺序填充
	 * @return
	 * @throws Exception
	 */
	private String tableDefinitionSql(String tableName, DBInstance dbInstance, String dbtype, List<Object> params)
			throws Exception {
		String sql = "";
		// Types "0" and "3" build the same query over user_tab_columns and user_col_comments. The
		// table name is upper-cased and rows are ordered by COLUMN_ID.
		if ("0".equals(dbtype)) {
			String select = "select t.TABLE_NAME,t.COLUMN_NAME, t.DATA_TYPE, t.DATA_LENGTH,t.DATA_PRECISION,t.NULLABLE,t.CHARACTER_SET_NAME,t.COLUMN_ID,c.COMMENTS ";
			String from = "from user_tab_columns t, user_col_comments c ";
			String where = "where t.table_name = c.table_name and t.column_name = c.column_name and t.table_name = ? ";
			params.add(tableName.toUpperCase());
			String orderBy = "order by t.COLUMN_ID";
			sql = PREFIX_DIALECT + select + from + where + orderBy;
		} else if ("1".equals(dbtype)) {
			// Type "1" reads pg_class, pg_attribute and pg_type, left-joined to pg_description for
			// comments. It matches the lower-cased table name, keeps only attnum > 0 and orders by
			// attnum.
			String select = "SELECT a.attnum,a.attname AS field,t.typname AS type,a.attlen AS length,a.atttypmod AS lengthvar,a.attnotnull AS notnull,b.description AS comment ";
			String from = "FROM pg_class c,pg_attribute a LEFT OUTER JOIN pg_description b ON a.attrelid=b.objoid AND a.attnum = b.objsubid,pg_type t ";
			String where = "WHERE c.relname = ? and a.attnum > 0 and a.attrelid = c.oid and a.atttypid = t.oid ";
			params.add(tableName.toLowerCase());
			String orderBy = "ORDER BY a.attnum";
			sql = PREFIX_DIALECT + select + from + where + orderBy;
		} else if ("2".equals(dbtype)) {
			// Type "2" binds two parameters, in placeholder order: the instance's database name as
			// TABLE_SCHEMA, then the table name as given.
			String dbInsatnce = dbInstance.getDBInsatnce();
			String select = "SELECT TABLE_NAME ,COLUMN_NAME ,COLUMN_TYPE ,IS_NULLABLE ,COLUMN_KEY ,COLUMN_DEFAULT ,NUMERIC_PRECISION ,NUMERIC_SCALE ,CHARACTER_SET_NAME ,COLLATION_NAME ,COLUMN_COMMENT,TABLE_SCHEMA ";
			String from = "FROM information_schema.COLUMNS ";
			String where = "WHERE TABLE_SCHEMA=? AND TABLE_NAME= ?";
			params.add(dbInsatnce);
			params.add(tableName);
			sql = PREFIX_DIALECT + select + from + where;
		} else if ("3".equals(dbtype)) {
			String select = "select t.TABLE_NAME,t.COLUMN_NAME, t.DATA_TYPE, t.DATA_LENGTH,t.DATA_PRECISION,t.NULLABLE,t.CHARACTER_SET_NAME,t.COLUMN_ID,c.COMMENTS ";
			String from = "from user_tab_columns t, user_col_comments c ";
			String where = "where t.table_name = c.table_name and t.column_name = c.column_name and t.table_name = ? ";
			params.add(tableName.toUpperCase());
			String orderBy = "order by t.COLUMN_ID";
			sql = PREFIX_DIALECT + select + from + where + orderBy;
		} else if ("6".equals(dbtype)) {
			// Type "6" filters information_schema only by table name, with no schema condition.
			String select = "select TABLE_NAME ,COLUMN_NAME ,TABLE_CATALOG ,TABLE_SCHEMA ,ORDINAL_POSITION ,COLUMN_DEFAULT ,IS_NULLABLE ,DATA_TYPE ,CHARACTER_MAXIMUM_LENGTH ,CHARACTER_OCTET_LENGTH ,NUMERIC_PRECISION ,NUMERIC_PRECISION_RADIX,NUMERIC_SCALE ,DATETIME_PRECISION ,CHARACTER_SET_CATALOG ,CHARACTER_SET_SCHEMA ,CHARACTER_SET_NAME ,COLLATION_CATALOG ,COLLATION_SCHEMA ,COLLATION_NAME,DOMAIN_CATALOG ,DOMAIN_SCHEMA ,DOMAIN_NAME ";
			String from = "from INFORMATION_SCHEMA.COLUMNS ";
			String where = "where table_name = ?";
			params.add(tableName);
			sql = PREFIX_DIALECT + select + from + where;
		} else {
			// Any other type raises a checked exception whose localized message names the type.
			// getTableInfo turns that message into its return value.
			throw new Exception(String.format(ResManager.loadKDString("未处理该数据库类型：%s",
					"SQLQueryAnalyzerPlugin_16", BOS_FORM_BUSINESS, new Object[0]), dbtype));
		}
		return sql;
	}

	/**
	 * 获取数据库实例缓存
	 *
	 * @param route
	 * @return
	 */
	private DBInstance getDbInstance(DBRoute route) {
		// Resolves the account from the current request's account and tenant ids, then picks the
		// instance for the route key from that account.
		RequestContext requestContext = RequestContext.get();
		String accountId = requestContext.getAccountId();
		String tenantId = requestContext.getTenantId();
		Account correctAccount = AccountUtils.getCorrectAccount(accountId, tenantId);
		return getDBInstanceByAcountAndRoutkey(correctAccount, route.getRouteKey());
	}

	/**
	 * 获取数据库实例缓存
	 *
	 * @param account
	 * @param routeKey
	 * @return
	 */
	private DBInstance getDBInstanceByAcountAndRoutkey(Account account, String routeKey) {
		List<DBInstance> dbInstanceList = account.getDBInstanceList();
		DBInstance returnInstance = null;
		// A blank route key or an account with no instances gives null, which getTableInfo reports
		// as a missing instance.
		if (StringUtils.isEmpty(routeKey) ||
				CollectionUtils.isEmpty(dbInstanceList)) {
			return returnInstance;
		}
		// Prefers a read-only match. Each matching instance replaces the previous one, and the
		// loop stops at the first match whose read-only flag is "1". Example: with A(secd, "0")
		// and B(secd, "1") it returns B; with A(secd, "0") and C(secd, "0") it returns C, the last
		// match.
		for (DBInstance instance : dbInstanceList) {
			if (routeKey.equalsIgnoreCase(instance.getRouteKey())) {
				returnInstance = instance;
				if ("1".equals(instance.getReadOnly()))
					break;
			}
		}
		return returnInstance;
	}

	private boolean hasRight() {
		// The admin lookup runs on every call, even when debug mode is on. A non-numeric user id
		// makes Long.parseLong throw NumberFormatException.
		boolean isAdmin = PermissionServiceHelper.isAdminUser(Long.parseLong(RequestContext.get().getUserId()));
		if (isDebug || isAdmin) {
			return true;
		}

		return false;
	}

	private String getUnauthorizedMsg() {
		// Builds {"error:": <localized text>}. The colon is part of the key itself.
		Map<String, Object> map = new HashMap<>();
		map.put("error:", ResManager.loadKDString("未经授权的访问。 ", "DebugMetadataServiceImpl_1", BOS_MSERVICE_FORM,
				new Object[0]));
		return SerializationUtils.toJsonString(map);
	}

	@Override
	public String exportMetaByApp(String appNumber) throws IOException {
		log.debug("nocode: exportMetaByApp appNumber:" + appNumber);
		AppInfo appInfo = EntityMetadataCache.getAppInfo(appNumber);
		log.debug("nocode: exportMetaByApp AppInfo:" + SerializationUtils.toJsonString(appInfo));
		String appID = BizAppServiceHelp.getAppIdByAppNumber(appNumber);
		AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(appID, false);
		// The number and version are taken from the loaded metadata. The version becomes one level
		// of the folder path.
		String bizAppNumber = appMeta.getNumber();
		String appVersion = appMeta.getAppElement().getVersion();
		// 在临时文件夹中加应用编码目录
		String appNumberPath = USER_HOME + File.separator + DOWNLOADPATH + File.separator + bizAppNumber;
		// Hashing the trace id gives each request its own folder under the app folder, so exports
		// with different trace ids do not share files. The layout is <home>/<download
		// dir>/<app>/<hash>/datamodel/<version>/main/<app>.
		String traceIdHash = Hashing.sha256().hashString(RequestContext.get().getTraceId(), Charsets.UTF_8).toString();
		String traceIdPath = appNumberPath + File.separator + traceIdHash;
		String localPath = traceIdPath + File.separator + "datamodel" + File.separator + appVersion + File.separator
				+ "main" + File.separator + bizAppNumber;
		List<File> fileList = new ArrayList<>();
		/* 导出APP元数据 */
		DevUtil.expAppMetadata(appID, localPath, "EXPORT_APP");

		/* 导出ENTITY元数据 */
		List<String> formIds = getMenuFormIds(appMeta);
		// Forms that a menu names but that no longer exist are skipped, not exported.
		for (String formId : formIds) {
			if (!NcEntityTypeUtil.isFormExist(formId)) {
				continue;
			}
			DevUtil.expFormMetadata(formId, localPath, "EXPORT_PAGE");
		}
		InputStream in = null;
		try {
			// The archive is read back from localPath/<app>.zip after zipFiles returns, and that
			// path is first passed through cleanString and checkFilePath.
			DevUtil.zipFiles(bizAppNumber, localPath, fileList);
			String fileName = bizAppNumber + ".zip";
			String downloadFile = FileUtils.cleanString(localPath + File.separator + fileName);
			Path downloadPath = Paths.get(DevUtil.checkFilePath(downloadFile));
			in = Files.newInputStream(downloadPath);
			FileService fileService = FileServiceFactory.getAttachmentFileService();
			// The upload goes to the dated path from getExportFilePath. The returned relative URL
			// is then turned into a full attachment URL.
			String path = getExportFilePath(fileName);
			String uploadUrl = fileService.upload(new FileItem(fileName, path, in));
			return UrlService.getAttachmentFullUrl(uploadUrl);
		} finally {
			if (in != null) {
				in.close();
			}
			// This runs in finally, so the temporary files are removed even if zipping or
			// uploading throws. The trace folder is deleted first. The app folder is deleted only
			// if it is empty afterwards, so it stays while other requests still have trace folders
			// in it.
			String filePath = FileUtils.cleanString(traceIdPath.replace('.', '%').replace('/', '%'));
			File traceIdFile = new File(filePath);
			if (traceIdFile.exists()) {
				AppUtils.deleteKd(traceIdFile);
				String checkFilePath = FileUtils.cleanString(appNumberPath.replace('.', '%').replace('/', '%'));
				File appNumberFile = new File(checkFilePath);
				if (appNumberFile.listFiles().length == 0) {
					boolean delete = appNumberFile.delete();
					if (!delete) {
						log.debug("删除失败");
					}
				}
			}
		}
	}

	@Override
	public String exportJsonMetaByApp(String appNumber) throws IOException {
		// Same folder, zip, upload and cleanup flow as exportMetaByApp. Here the app and form
		// metadata are written as JSON files, and form existence is not checked.
		String appID = BizAppServiceHelp.getAppIdByAppNumber(appNumber);
		AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(appID, false);
		String bizAppNumber = appMeta.getNumber();
		String appVersion = appMeta.getAppElement().getVersion();
		// 在临时文件夹中加应用编码目录
		String appNumberPath = USER_HOME + File.separator + DOWNLOADPATH + File.separator + bizAppNumber;
		String traceIdHash = Hashing.sha256().hashString(RequestContext.get().getTraceId(), Charsets.UTF_8).toString();
		String traceIdPath = appNumberPath + File.separator + traceIdHash;
		String localPath = traceIdPath + File.separator + "datamodel" + File.separator + appVersion + File.separator
				+ "main" + File.separator + bizAppNumber;
		List<File> fileList = new ArrayList<>();
		/* 导出APP元数据 */
		String appJsonFileName = appNumber;
		// The app JSON file is named after the appNumber argument, while the folders use the
		// number read from the metadata.
		String appJsonStr = AppMetaServiceHelper.serializeToJSONString(appMeta, null);
		saveJsonFile(appJsonStr, appJsonFileName, localPath);

		/* 导出ENTITY元数据 */
		List<String> formIds = getMenuFormIds(appMeta);
		EntityDesignerData entityDesignerData = new EntityDesignerData();
		for (String formId : formIds) {
			// Each form's JSON file is named after the form's number, not its id.
			String formNumber = MetadataDao.getNumberById(formId);
			try {
				// Designer metadata is loaded in the request's language. A form that throws is
				// logged and skipped, and an empty result writes no file, so one bad form does not
				// stop the export.
				Map<String, Object> entityMetaMap = entityDesignerData.loadDesignerMetadata(formId,
						RequestContext.get().getLang().toString());
				if (entityMetaMap != null && !entityMetaMap.isEmpty()) {
					saveJsonFile(SerializationUtils.toJsonString(entityMetaMap), formNumber, localPath);
				}
			} catch (Exception e) {
				log.warn(e);
			}
		}
		InputStream in = null;
		try {
			DevUtil.zipFiles(bizAppNumber, localPath, fileList);
			String fileName = bizAppNumber + ".zip";
			String downloadFile = FileUtils.cleanString(localPath + File.separator + fileName);
			Path downloadPath = Paths.get(DevUtil.checkFilePath(downloadFile));
			in = Files.newInputStream(downloadPath);
			FileService fileService = FileServiceFactory.getAttachmentFileService();
			String path = getExportFilePath(fileName);
			String uploadUrl = fileService.upload(new FileItem(fileName, path, in));
			return UrlService.getAttachmentFullUrl(uploadUrl);
		} finally {
			if (in != null) {
				in.close();
			}
			String filePath = FileUtils.cleanString(traceIdPath.replace('.', '%').replace('/', '%'));
			File traceIdFile = new File(filePath);
			if (traceIdFile.exists()) {
				AppUtils.deleteKd(traceIdFile);
				String checkFilePath = FileUtils.cleanString(appNumberPath.replace('.', '%').replace('/', '%'));
				File appNumberFile = new File(checkFilePath);
				if (appNumberFile.listFiles().length == 0) {
					boolean delete = appNumberFile.delete();
					if (!delete) {
						log.debug("删除失败");
					}
				}
			}
		}
	}

	/**
	 * 创建json格式文件
	 *
	 * @param jsonContent json内容
	 * @param jsonFileName json文件名称
	 * @param exportPath 文件路径
	 */
	private static void saveJsonFile(String jsonContent, String jsonFileName, String exportPath) {
		String fullPath = AppUtils.getMetaXmlPath(jsonFileName, exportPath);
		// 创建父级目录
		String parentPath = fullPath.substring(0, fullPath.lastIndexOf(jsonFileName));
		File fileAbovePath = new File(FileUtils.cleanString(parentPath));
		if (!fileAbovePath.exists()) {
			fileAbovePath.mkdirs();
		}
		// 创建json格式文件
		DevUtil.createJsonFile(jsonContent, parentPath, jsonFileName);
	}

	protected String getExportFilePath(String fileName) {
		RequestContext ctx = RequestContext.getOrCreate();
		// The path is "/<tenant>/<account>/<yyyyMMdd>/nocodeDebug/<millis>/<fileName>". The
		// millisecond part keeps repeated uploads of the same file name on one day at different
		// paths.
		String dateStr = new SimpleDateFormat("yyyyMMdd").format(new Date());
		return String.format("/%s/%s/%s/%s/%s/%s", ctx.getTenantId(), ctx.getAccountId(), dateStr, "nocodeDebug",
				System.currentTimeMillis(), fileName);
	}

	/**
	 * 获取应用下所有表单Id
	 *
	 * @param appMeta
	 * @return
	 */
	private List<String> getMenuFormIds(AppMetadata appMeta) {
		// Keeps menu order and skips menus with a blank form id. Two menus that point to the same
		// form add it twice.
		List<String> result = new ArrayList<>(10);
		for (AppMenuElement appMenu : appMeta.getAppMenus()) {
			if (StringUtils.isBlank(appMenu.getFormId())) {
				continue;
			}
			result.add(appMenu.getFormId());
		}
		return result;
	}

	/**
	 * 通过本地资源导入平台元数据
	 */

	@Override
	public String importMetaByApp(RestApiFile file) {
		// A null file returns the literal text "null", and nothing is read.
		if (file != null) {
			try (InputStream inputStream = new ByteArrayInputStream(file.getFileData());
					ZipInputStream zipInputStream = new ZipInputStream(inputStream);) {
				// This cloud id is passed to every app deployment below.
				String bizCloudId = "2HGKCE94QELW";
				Map<String, String> appInfo = new HashMap<>();
				Map<String, String> pageInfo = new HashMap<>();
				ZipEntry zipEntry = null;
				while ((zipEntry = zipInputStream.getNextEntry()) != null) {
					if (zipEntry.isDirectory()) {
						continue;
					}
					String metaName = zipEntry.getName();
					String content = null;
					// The entry type is chosen only by name suffix: "app" or "appx" means app
					// metadata, "dym" or "dymx" means form metadata, and anything else is skipped.
					// The test has no dot, so any name ending in those letters counts.
					if (metaName.endsWith("app") || metaName.endsWith("appx")) {
						content = getMetadataContext(metaName, zipInputStream);
						// 将Isv统一替换为kingdee
						content = content.replaceAll("(<Isv>).+?(</Isv>)", "$1kingdee$2");
						// The non-greedy pattern rewrites each <Isv>…</Isv> pair separately, but
						// only pairs that open and close on the same line, because "." does not
						// match line breaks. The map is keyed by entry name, so a repeated name
						// keeps only the last content.
						appInfo.put(metaName, content);
					} else if (metaName.endsWith("dym") || metaName.endsWith("dymx")) {
						content = getMetadataContext(metaName, zipInputStream);
						// 将Isv统一替换为kingdee
						content = content.replaceAll("(<Isv>).+?(</Isv>)", "$1kingdee$2");
						pageInfo.put(metaName, content);
					}
				}
				String s = null;
				Set<String> appIs = new HashSet<>();
				// Apps are deployed first. The first failure returns "fail:<message>" at once:
				// apps already deployed stay in place and no form is deployed.
				if (appInfo.size() > 0) {
					for (Map.Entry<String, String> appEntry : appInfo.entrySet()) {
						String appContent = appEntry.getValue();
						try {
							List<String> appids = AppMetaServiceHelper.deployAppMetadata(appContent, bizCloudId);
							appIs.addAll(appids);
						} catch (Exception appException) {
							s = "fail:" + String.join(";", appException.getMessage());
							return s;
						}
					}
				}
				// Forms are deployed under the first id in the set. A HashSet has no defined
				// order, so with several apps it is not fixed which id is used. If no app was
				// deployed, next() throws NoSuchElementException, and the outer catch returns
				// "fail:" with its message.
				String bizAppId = appIs.iterator().next();
				if (pageInfo.size() > 0) {
					for (Map.Entry<String, String> pageEntry : pageInfo.entrySet()) {
						String pageName = pageEntry.getKey();
						String pageContent = pageEntry.getValue();
						try {
							// A form that fails to deploy is only logged, and the import continues
							// with the next one.
							MetadataDao.deployMetadata(pageContent, null, bizAppId);
						} catch (Exception pageException) {
							log.warn(pageException);
						}
					}
				}
				// After all forms are deployed, each deployed app gets its runtime metadata
				// rebuilt and an admin role generated.
				if (!appIs.isEmpty()) {
					for (String appid : appIs) {
						MetadataDao.rebuildRuntimeAppMetaById(appid);
						NoCodePermHelper.genAdminRole(appid);
					}
				}

			} catch (Exception e) {
				return "fail:" + e.getMessage();
			}
			return "ok:" + file.getFileName();
		}
		return "null";
	}

	/**
	 * 获取元数据文件内容
	 *
	 * @param fileName 文件名
	 * @param in
	 * @return 文件内容
	 * @throws IOException
	 */
	private String getMetadataContext(String fileName, ZipInputStream in) throws IOException {
		int readLength = 0, len = 0;
		byte[] buf = new byte[(int) LIMITSIZ];
		// ZipInputStream.read returns -1 at the end of the current entry, not of the whole
		// archive, so this loop reads exactly one entry, one byte at a time. The bytes are then
		// decoded as UTF-8.
		while ((readLength = in.read()) != -1) {
			buf[len] = (byte) readLength;
			len++;
		}
		// 构建content
		String content = new String(buf, 0, len, StandardCharsets.UTF_8);
		return content;
	}

	@Override
	public synchronized String fixupData(String tag) {
		StringBuilder builder = new StringBuilder();
		switch (tag) {
		case "role":
			addAdminRole(builder);
			break;
		case "template":
			addTemplateUser(builder);
			break;
		default:
			break;
		}

		return builder.toString();
	}

	@Override
	public void clearInvalidWfInfo(String entityNumber, String pkId) {
		// pkId must parse as a long. Workflow info is deleted, keyed by entity number and pkId as
		// the business key, only when the business record no longer exists.
		if (!QueryServiceHelper.exists(entityNumber, Long.valueOf(pkId))) {
			log.debug("清除无效的流程信息数据，用于修复数据");
			WfProcessDataService.create().deleteWfInfoByEntityNumberAndBusinessKey(entityNumber, pkId);
		}
	}

	private void addTemplateUser(StringBuilder builder) {
		// Loads every template config, since the filter array is empty. The map links each
		// template id to its creator's id, so a repeated id keeps a single entry.
		DynamicObject[] templates = BusinessDataServiceHelper.load("bos_nocode_templateconfig", "id,creator",
				new QFilter[] {});
		HashMap<Long, Object> map = new HashMap<>();
		for (DynamicObject template : templates) {
			map.put(template.getLong("id"), template.getDynamicObject("creator").get("id"));
		}
		ArrayList<DynamicObject> list = new ArrayList<>();
		// Each template gets one new bos_nocode_tpl_user row linking it to its creator. All rows
		// are saved in one call.
		for (Map.Entry<Long, Object> entry : map.entrySet()) {
			DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bos_nocode_tpl_user");
			dy.set("templateid", entry.getKey());
			dy.set("userid", entry.getValue());
			list.add(dy);
		}
		SaveServiceHelper.save(list.toArray(new DynamicObject[] {}));

		builder.append("添加完成");
	}

	/**
	 * 添加应用管理员角色
	 *
	 * @param builder
	 */
	private static void addAdminRole(StringBuilder builder) {
		List<QFilter> filters = new ArrayList<>();
		// Only apps in the no-code cloud are considered. The app numbered
		// "nocode_fromtemplate_app" and the ids returned by queryTemplateAppIds are left out.
		filters.add(new QFilter("bizcloud", "=", RestApiServiceLocalCache.getNoCodeCloudId()));
		filters.add(new QFilter("number", "!=", "nocode_fromtemplate_app"));
		filters.add(new QFilter("id", "not in", NoCodeTemplateUtil.queryTemplateAppIds()));
		DynamicObject[] apps = BusinessDataServiceHelper.load("bos_devportal_bizapp", "id,creater,name", // 多个字段用逗号隔开
				filters.toArray(new QFilter[] {}));
		for (DynamicObject app : apps) {
			String appid = app.getString("id");
			List<Role> roles = NoCodePermissionServiceHelper.getRoleByAppId(appid);
			// Only apps that have no roles at all get an admin role, owned by the app's creator. A
			// failure adds the app name and error message to the report, and the loop goes on to
			// the next app.
			if (roles.isEmpty()) {
				try {
					NoCodePermHelper.genAdminRole(app.getDynamicObject("creater").getLong("id"), appid);
				} catch (Exception e) {
					builder.append(app.getString("name")).append(":").append(e.getMessage()).append("</br>");
				}
				builder.append(app.getString("name")).append("重建应用管理员角色成功</br>");
			}
		}
		// Report lines are separated by "</br>". The reply always ends with the fixed closing
		// text, even when no app needed a role.
		builder.append("重建结束");
	}

}
