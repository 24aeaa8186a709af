// Stand-in for the platform's kd.bos.designer.dao.EntityDesignerData: a form's designer content as the designer reads it.
package kd.bos.designer.dao;

import java.util.Map;

import kd.bos.metadata.dao.MetadataDao;

public class EntityDesignerData {

    /** The form's designer content (formmeta and entitymeta with their Items); empty where there is no such form. */
    public Map<String, Object> loadDesignerMetadata(String formId, String lang) {
        return MetadataDao.loadDesignerMetadata(formId, lang);
    }
}
