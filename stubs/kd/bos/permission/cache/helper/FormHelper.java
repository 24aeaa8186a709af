// Stand-in for the platform's kd.bos.permission.cache.helper.FormHelper: a form's name from its runtime entity type.
package kd.bos.permission.cache.helper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class FormHelper {

    public static String getFormName(String formId) {
        MainEntityType dt = EntityMetadataCache.getDataEntityType(formId);
        return dt == null || dt.getDisplayName() == null ? formId : dt.getDisplayName().getLocaleValue();
    }
}
