/*
 * Print data source for the nocode REST service. It extends MainDataSource with a replaceable map
 * of ImageFieldSetting values keyed by string, and the constructor only forwards the name, type
 * and form id to the parent.
 */
package kd.bos.nocode.restapi.service.print.datasource;

import java.util.HashMap;
import java.util.Map;

import kd.bos.print.core.data.datasource.DsType;
import kd.bos.print.core.data.datasource.MainDataSource;

public class NCPrintDataSource extends MainDataSource {

    private Map<String, ImageFieldSetting> imageFieldSettingMap = new HashMap<>(16);

    public NCPrintDataSource(String dsName, DsType dsType, String formId) {
        super(dsName, dsType, formId);
    }

    public Map<String, ImageFieldSetting> getImageFieldSettingMap() {
        return imageFieldSettingMap;
    }

    public void setImageFieldSettingMap(Map<String, ImageFieldSetting> imageFieldSettingMap) {
        this.imageFieldSettingMap = imageFieldSettingMap;
    }
}
