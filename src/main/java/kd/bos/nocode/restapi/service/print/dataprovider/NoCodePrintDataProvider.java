/*
 * Loads print rows for one data source of a stored bill. The bill is loaded by form id and primary
 * key, and the data source name chooses the rows: a single-part name gives one head row, a
 * two-part name whose second part is a head image field gives rows of images, and any other
 * two-part name gives one row per entry row. Every value is built by convert(), which wraps the
 * property, its value and the row in a ConvertParam for BaseConvert. Image settings are an
 * instance field that headRow fills in, so on a given provider the head source must be loaded
 * first for image column sizes to apply.
 */
package kd.bos.nocode.restapi.service.print.dataprovider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.nocode.ext.property.NoCodeImageProp;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.print.dataprovider.convert.BaseConvert;
import kd.bos.nocode.restapi.service.print.dataprovider.convert.ConvertParam;
import kd.bos.nocode.restapi.service.print.dataprovider.convert.ExtParam;
import kd.bos.nocode.restapi.service.print.datasource.ImageFieldSetting;
import kd.bos.nocode.restapi.service.print.datasource.NCPrintDataSource;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.IPrintDataProvider;
import kd.bos.print.core.data.datasource.PrtDataSource;
import kd.bos.print.core.data.field.CollectionField;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.ImageField;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 无代码单据的打印取数：主数据源一行（单据头字段），分录数据源每个分录行一行，单据头图片字段每行若干张图片。
 */
public class NoCodePrintDataProvider extends IPrintDataProvider {

    /** 主数据源里图片字段的设置（单据头图片字段的每行图片数） */
    private Map<String, ImageFieldSetting> imageSettings = Collections.emptyMap();

    @Override
    public List<DataRowSet> loadData(PrtDataSource ds) {
        String formId = ds.getFormId();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);
        // The whole bill is loaded, not only the queried fields; a missing or inaccessible record
        // raises DATA_NOTFOUND instead of printing empty rows.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(ds.getPkId(), formId);
        if (bill == null) {
            throw new RestApiException(RestApiErrorCode.DATA_NOTFOUND,
                    String.format("%s: 您要操作的数据在系统中不存在，可能已经被删除或者无权访问（id=%s）", formId, ds.getPkId()));
        }
        // Split on the dot: a name "x.y" gives parts ["x", "y"], and "y" names the image field or
        // entry read below.
        String[] dsParts = ds.getDsName().split("\\.");
        if (dsParts.length == 1) {
            return Collections.singletonList(headRow(ds, entityType, bill));
        }
        IDataEntityProperty property = entityType.getProperties().get(dsParts[1]);
        List<DataRowSet> rows = new ArrayList<>(10);
        if (property instanceof NoCodeImageProp) {
            // 单据头图片字段：按每行图片数分行
            Field field = convert(property, bill, Collections.singletonMap(ExtParam.IMAGE_COL_DEFAULT_SIZE.getKey(), imageColSize(dsParts[1])));
            // Only a CollectionField yields rows; any other result leaves the list empty.
            if (field instanceof CollectionField) {
                ((List<?>) field.getValue()).forEach(row -> rows.add((DataRowSet) row));
            }
            return rows;
        }
        DynamicObjectCollection entryRows = bill.getDynamicObjectCollection(dsParts[1]);
        for (DynamicObject entryRow : entryRows) {
            IDataEntityType entryType = entryRow.getDataEntityType();
            DataRowSet rowSet = new DataRowSet();
            // Queried fields missing from the entry type are skipped, and image values are flagged
            // as entry images.
            for (String fieldKey : ds.getQueryField()) {
                IDataEntityProperty entryProp = entryType.getProperties().get(fieldKey);
                if (entryProp != null) {
                    rowSet.put(fieldKey, convert(entryProp, entryRow,
                            Collections.singletonMap(ExtParam.IMAGE_TYPE_ENTRY.getKey(), ExtParam.IMAGE_TYPE_ENTRY.getValue())));
                }
            }
            rows.add(rowSet);
        }
        return rows;
    }

    private DataRowSet headRow(PrtDataSource ds, MainEntityType entityType, DynamicObject bill) {
        DataRowSet rowSet = new DataRowSet();
        if (ds instanceof NCPrintDataSource) {
            // Replaces the settings used by later calls on this provider; for other data source
            // types the earlier settings remain.
            imageSettings = ((NCPrintDataSource) ds).getImageFieldSettingMap();
        }
        for (String fieldKey : ds.getQueryField()) {
            ImageFieldSetting imageSetting = imageSettings.get(fieldKey);
            // A static template image is written as an ImageField keyed by the field itself, and
            // no bill data is read for it.
            if (imageSetting != null && "staticImage".equals(imageSetting.getType())) {
                // 模板里的静态图片，以图片内容的摘要为标识
                rowSet.put(fieldKey, new ImageField(fieldKey));
                continue;
            }
            IDataEntityProperty property = entityType.getProperties().get(fieldKey);
            if (property != null) {
                // Head fields are converted with no extra parameters.
                rowSet.put(fieldKey, convert(property, bill, Collections.emptyMap()));
            }
        }
        return rowSet;
    }

    private int imageColSize(String fieldKey) {
        ImageFieldSetting setting = imageSettings.get(fieldKey);
        // Falls back to the default column size when the field has no setting or its size is 0.
        return setting == null || setting.getColSize() == 0 ? (Integer) ExtParam.IMAGE_COL_DEFAULT_SIZE.getValue() : setting.getColSize();
    }

    private Field convert(IDataEntityProperty property, DynamicObject row, Map<String, Object> extParam) {
        ConvertParam param = new ConvertParam(property, property.getValue(row), row);
        // Extra parameters are merged into the ConvertParam's own map, so they sit beside whatever
        // the constructor put there.
        param.getExtParam().putAll(extParam);
        return BaseConvert.convert(param);
    }
}
