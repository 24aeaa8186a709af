/*
 * Exports no-code forms to PDF by copying options from a PrintWork onto the thread's
 * ExecuteContext, turning each task into a PrintJob that uses a fresh NoCodePrintDataProvider, and
 * passing the jobs to the inherited doExport. For one job, loadR1Model parses the template into a
 * RuntimeModel, shares one plugin proxy between the model, the provider and the context, and
 * attaches the data sources from loadDataSource. loadDataSource depends on scanMetaData, which
 * walks the template controls twice: once to find grids bound to image properties, and once to
 * gather bound fields per data source and image settings.
 */
package kd.bos.nocode.restapi.service.print;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.ext.property.NoCodeImageProp;
import kd.bos.nocode.restapi.service.print.dataprovider.NoCodePrintDataProvider;
import kd.bos.nocode.restapi.service.print.datasource.ImageFieldSetting;
import kd.bos.nocode.restapi.service.print.datasource.NCPrintDataSource;
import kd.bos.print.api.FileStorageType;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.api.metedata.PrintMetadata;
import kd.bos.print.api.metedata.control.BaseDsControl;
import kd.bos.print.api.metedata.control.Control;
import kd.bos.print.api.metedata.control.Image;
import kd.bos.print.api.metedata.control.grid.datagrid.DataGrid;
import kd.bos.print.api.metedata.control.grid.layoutgrid.LayoutGridColumn;
import kd.bos.print.core.ExecuteContext;
import kd.bos.print.core.data.IPrintDataProvider;
import kd.bos.print.core.data.datasource.DsType;
import kd.bos.print.core.data.datasource.FormDataSource;
import kd.bos.print.core.data.datasource.MainDataSource;
import kd.bos.print.core.data.datasource.PrtDataSource;
import kd.bos.print.core.execute.PFileStorageType;
import kd.bos.print.core.execute.RuntimeModel;
import kd.bos.print.core.model.designer.ReportModel;
import kd.bos.print.core.plugin.PrintPluginProxy;
import kd.bos.print.service.helper.ExportService;
import kd.bos.print.service.helper.PrintJob;
import kd.bos.print.service.transform.PrintMetadataReader;
import kd.bos.session.SystemPropertyUtils;

public class NoCodePrintService extends ExportService {

	private static final Log log = LogFactory.getLog(NoCodePrintService.class);

	public NoCodePrintService(String taskId, String lang) {
		super(taskId, lang);
	}

	@Override
	public void exportPdf(PrintWork work) {
		// Every option is written onto the shared ExecuteContext rather than onto the jobs, so it
		// applies to all jobs in this export.
		ExecuteContext.get().setRunFast(true);
		ExecuteContext.get().setHorEconomizePaper(work.isHorEconomizePaper());
		ExecuteContext.get().setVerEconomizePaper(work.isVerEconomizePaper());
		ExecuteContext.get().setPageNumType(work.getPageNumType());
		ExecuteContext.get().setPageSeparation(work.isPageSeparation());
		ExecuteContext.get().setExtParam(work.getExtParam());
		ExecuteContext.get().setExpType(work.getExpType());
		FileStorageType fileStorageType = work.getFileStorageType();
		// With no storage type on the work, the tenant property PrintUseFileStorage decides:
		// exactly "true" gives ATTACHMENT_FILE, and any other value, including null, gives
		// TEMP_FILE.
		if (fileStorageType == null) {
			String storageType = SystemPropertyUtils.getProptyByTenant("PrintUseFileStorage",
					RequestContext.get().getTenantId());
			if ("true".equals(storageType)) {
				fileStorageType = FileStorageType.ATTACHMENT_FILE;
			} else {
				fileStorageType = FileStorageType.TEMP_FILE;
			}
		}
		ExecuteContext.get()
				.setpFileStorageType(new PFileStorageType(fileStorageType.getCode(), fileStorageType.getTimeout()));

		List<PrintJob> printJobList = new ArrayList<>(10);
		// Each task yields one job, and jobs keep the task order.
		for (PrintTask printTask : work.getTaskList()) {
			PrintJob printJob = new PrintJob();
			printJob.setFormId(printTask.getFormId());
			printJob.setDataProvider(new NoCodePrintDataProvider());
			printJob.setPkIds(printTask.getPkIds());
			printJob.setMetadata(printTask.getMetadata());
			printJob.setPrintType(printTask.getPrintType());
			printJobList.add(printJob);
		}
		doExport(printJobList, work.getExpType());
	}

	@Override
	protected RuntimeModel loadR1Model(PrintJob job) {
		PrintMetadata metadata = job.getMetadata();
		IPrintDataProvider dataProvider = job.getDataProvider();
		PrintMetadataReader reader = new PrintMetadataReader();
		ReportModel reportModel = reader.parseModel(metadata);
		RuntimeModel runtimeModel = new RuntimeModel(reportModel);
		runtimeModel.setFormId(job.getFormId());
		runtimeModel.setPkIds(job.getPkIds());
		runtimeModel.setPdfName((String) metadata.getName().getLocaleValue());
		runtimeModel.setSplicePrint(metadata.getPaper().isSplicePrint());
		// The same proxy goes to the model, the provider and the context, and the provider is
		// registered with the service proxy before the data sources are hooked.
		PrintPluginProxy proxy = buildPrintPluginProxy(job);
		runtimeModel.setPluginProxy(proxy);
		dataProvider.setPluginProxy(proxy);
		ExecuteContext.get().getServiceProxy().register(dataProvider);
		ExecuteContext.get().setPluginProxy(proxy);
		Map<String, PrtDataSource> dataSources = loadDataSource(job);
		runtimeModel.hookDataProvider(dataProvider, dataSources);
		return runtimeModel;
	}

	/**
	 * Returns a map holding the main entity source and any system sources; every other scanned
	 * source is nested as a child under one of these.
	 */
	private Map<String, PrtDataSource> loadDataSource(PrintJob job) {
		PrintMetadata metadata = job.getMetadata();
		String mainFormId = metadata.getFormId();
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(mainFormId);
		Map<String, PrtDataSource> dataSourceMap = scanMetaData(dataEntityType, metadata);
		Map<String, PrtDataSource> resultDsMap = new HashMap<>(16);
		// 从扫描结果中找主实体数据源
		MainDataSource mainDataSource = (MainDataSource) dataSourceMap.remove(mainFormId);
		// 模板里没有配置找主实体数据源，默认创建
		if (mainDataSource == null) {
			mainDataSource = new NCPrintDataSource(mainFormId, DsType.MAIN, mainFormId);
		}
		// Only the main source gets the job's page id; "id" is added so the main query always
		// returns the primary key.
		mainDataSource.setPageId(job.getPageId());
		// 主实体都添加主键id查询字段
		mainDataSource.getQueryField().add("id");
		resultDsMap.put(mainFormId, mainDataSource);
		for (Map.Entry<String, PrtDataSource> entry : dataSourceMap.entrySet()) {
			String key = entry.getKey();
			// The key's first dot segment is the form id, so "bill.entry" gives "bill".
			String[] keyParts = key.split("\\.");
			String dsFormId = keyParts[0];
			PrtDataSource dataSource = entry.getValue();
			DsType dsType = dataSource.getDsType();
			// 系统取数不要放在mainformid下面
			if (dsType == DsType.SYS) {
				resultDsMap.put(key, dataSource);
				continue;
			}
			// Non-system sources are never put into resultDsMap. The lookup therefore finds only
			// the main source or a system source whose key matches the segment; otherwise it falls
			// back to the main source.
			FormDataSource headDataSource = (FormDataSource) resultDsMap.get(dsFormId);
			if (headDataSource == null) {
				headDataSource = (FormDataSource) resultDsMap.get(mainFormId);
			}
			headDataSource.addChildDs(dataSource);
		}
		return resultDsMap;
	}

	/**
	 * Builds one data source per distinct binding string found on template controls, and records
	 * which fields must come back as base64 images.
	 */
	private Map<String, PrtDataSource> scanMetaData(MainEntityType dataEntityType, PrintMetadata metadata) {
		Map<String, PrtDataSource> dsMap = new HashMap<>();
		DataEntityPropertyCollection properties = dataEntityType.getProperties();
		String entityName = dataEntityType.getName();
		// 需要返回base64的字段连带分录字段，以及配置了那几个字段需要base64
		Map<String, ImageFieldSetting> imageFieldSettingMap = new HashMap<>(16);
		// dataControl的id与dataControl，用来记录图片所在的栏位
		Map<String, DataGrid> imageDataGridMap = new HashMap<>(16);
		// First pass over all pages collects the grids bound to a child of this entity, such as
		// "bill.pics", whose property is a NoCodeImageProp.
		for (List<Control> page : metadata.getPages()) {
			// 扫描单据体有哪些图片列
			for (Control control : page) {
				if (!(control instanceof DataGrid)) {
					continue;
				}
				DataGrid dataGrid = (DataGrid) control;
				String dataSource = dataGrid.getDataSource();
				if (StringUtils.isBlank(dataSource)) {
					continue;
				}
				String[] split = dataSource.split("\\.");
				// 分录数据源，判断该分录是否存在，以及是否是图片字段
				if (StringUtils.equals(split[0], entityName) && split.length > 1
						&& properties.containsKey(split[1])) {
					IDataEntityProperty property = properties.get(split[1]);
					if (property instanceof NoCodeImageProp) {
						imageDataGridMap.put(dataGrid.getId(), dataGrid);
					}
				}
			}
		}
		for (List<Control> page : metadata.getPages()) {
			// 扫描单据头是否有整单图片字段，扫描单据体所有打印模板里的所有栏位
			for (Control control : page) {
				// Each layout column under an image grid adds one to that field's column count, so
				// three columns under a grid bound to "bill.pics" give "pics" a "headImage"
				// setting with colSize 3.
				if (control instanceof LayoutGridColumn && imageDataGridMap.containsKey(control.getParentId())) {
					DataGrid dataGrid = imageDataGridMap.get(control.getParentId());
					String imageFieldKey = dataGrid.getDataSource().split("\\.")[1];
					ImageFieldSetting imageFieldSetting = imageFieldSettingMap.getOrDefault(imageFieldKey, new ImageFieldSetting("headImage", 0));
					imageFieldSetting.setColSize(imageFieldSetting.getColSize() + 1);
					imageFieldSettingMap.put(imageFieldKey, imageFieldSetting);
				}
				if (!(control instanceof BaseDsControl)) {
					continue;
				}
				BaseDsControl ctrl = (BaseDsControl) control;
				if (control instanceof Image) {
					Image image = (Image) control;
					// Base64 image controls get a "staticImage" setting keyed by their bound field
					// and skip the data-source collection below.
					if ("base64".equals(image.getBindType())) {
						ImageFieldSetting imageFieldSetting = imageFieldSettingMap.getOrDefault(image.getBindField(), new ImageFieldSetting("staticImage", 0));
						// 静态图片只需要一次调用形成一个标识即可，不需要记录
						imageFieldSettingMap.put(image.getBindField(), imageFieldSetting);
						continue;
					}
				}
				String ds = ctrl.getDataSource();
				String dsTypeStr = ctrl.getDsType();
				// The type is resolved before the blank check, so DsType.from also receives the
				// type strings of controls that are skipped.
				DsType dsType = DsType.from(dsTypeStr);

				if (StringUtils.isBlank(ds)) {
					continue;
				}
				// The first control with a given binding string creates the source; later ones
				// only add their bound field to it.
				if (!dsMap.containsKey(ds)) {
					PrtDataSource dataSource = getDataSource(ds, dsType, dataEntityType.getName());
					dataSource.addField(ctrl.getBindField());
					dsMap.put(ds, dataSource);
				} else {
					PrtDataSource dataSource = dsMap.get(ds);
					dataSource.addField(ctrl.getBindField());
				}
			}
		}
		// The main source is keyed by the entity name; it is created if no control bound to it,
		// then given the image settings and their field keys as query fields.
		NCPrintDataSource mainDataSource = (NCPrintDataSource) dsMap.get(entityName);
		if (mainDataSource == null) {
			mainDataSource = new NCPrintDataSource(entityName, DsType.MAIN, entityName);
			dsMap.put(entityName, mainDataSource);
		}
		mainDataSource.setImageFieldSettingMap(imageFieldSettingMap);
		mainDataSource.getQueryField().addAll(imageFieldSettingMap.keySet());
		return dsMap;
	}

	/**
	 * MAIN and MAIN_REPORT sources use the binding string itself as form id; every other type,
	 * including SYS, uses the main entity's name.
	 */
	private PrtDataSource getDataSource(String ds, DsType dsType, String formId) {
		PrtDataSource dataSource;
		if (dsType == DsType.MAIN || dsType == DsType.MAIN_REPORT) {
			dataSource = new NCPrintDataSource(ds, dsType, ds);
		} else if (dsType == DsType.SYS) {
			dataSource = new NCPrintDataSource(ds, dsType, formId);
		} else {
			dataSource = new NCPrintDataSource(ds, dsType, formId);
		}
		return dataSource;
	}
}
