// Stand-in for the platform's kd.bos.mservice.svc.expt.IExportService: a form's export settings.
package kd.bos.mservice.svc.expt;

import java.util.Map;

public interface IExportService {
    /** 表单各语言是否导出：语言 → 是否 */
    Map<String, Boolean> getSettingOfMultilang(String formId);
}
