// Stand-in for the platform's attachment settings service: forbidden types from setting NOCODE_FORBID_FILE_TYPES
// (comma separated, default exe,bat,cmd,sh,com,msi,js,vbs), white list NOCODE_WHITE_FILE_TYPES (empty: any), no path encryption.
package kd.bos.service.attachment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.NoCodeHost;
import kd.bos.mservice.attachment.IAttachmentService;

public class AttachmentServiceImpl implements IAttachmentService {

    @Override
    public Map<String, Object> getAttSetting() {
        Map<String, Object> setting = new HashMap<>();
        setting.put("forbidfiletype", types(NoCodeHost.setting("NOCODE_FORBID_FILE_TYPES", "exe,bat,cmd,sh,com,msi,js,vbs")));
        setting.put("whitelist", types(NoCodeHost.setting("NOCODE_WHITE_FILE_TYPES", "")));
        return setting;
    }

    private static List<String> types(String value) {
        List<String> types = new ArrayList<>();
        Arrays.stream(value.split(",")).map(String::trim).filter(s -> !s.isEmpty()).forEach(types::add);
        return types;
    }

    @Override
    public boolean isEncrptyPath() {
        return false;
    }
}
