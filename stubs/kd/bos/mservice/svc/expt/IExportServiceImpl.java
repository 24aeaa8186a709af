// Stand-in for the platform's export service: no form has a multi-language export setting, so every enabled language is exported.
package kd.bos.mservice.svc.expt;

import java.util.Collections;
import java.util.Map;

public class IExportServiceImpl implements IExportService {

    @Override
    public Map<String, Boolean> getSettingOfMultilang(String formId) {
        return Collections.emptyMap();
    }
}
