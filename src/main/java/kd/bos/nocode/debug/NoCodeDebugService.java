/*
 * Declares debugging operations for no-code apps: reading entity, form and app metadata, exporting
 * and importing an app's metadata, running data fix-ups by tag, and clearing stale workflow info
 * for one record.
 */
package kd.bos.nocode.debug;

import java.io.IOException;

import kd.bos.nocode.restapi.common.result.RestApiFile;

/**
 * 无代码调试服务：查看元数据、导出导入应用元数据、修复数据
 */
public interface NoCodeDebugService {

    String getEntityMetadata(String entiyId);

    String getFormMetadata(String formId);

    String getJarInfo(String jarname);

    String getAppMetadataByID(String appID);

    String exportMetaByApp(String appNumber) throws IOException;

    String exportJsonMetaByApp(String appNumber) throws IOException;

    String importMetaByApp(RestApiFile file);

    /**
     * Runs the data fix-up selected by tag and returns a textual result.
     */
    String fixupData(String tag);

    void clearInvalidWfInfo(String entityNumber, String pkId);
}
