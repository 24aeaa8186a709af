// Stand-in for the platform's kd.bos.service.metadata.NoCodeMetadataServiceImpl: the runtime metadata of no-code forms. The
// product may supply a form's runtime entity type itself (loadNoCodeRuntimeMeta); where it gives none, the one built from
// the saved designer metadata is served.
package kd.bos.service.metadata;

import kd.bos.metadata.dao.MetadataDao;

public class NoCodeMetadataServiceImpl {

    public String loadNoCodeRuntimeMeta(String formId) {
        return null;
    }

    /** The runtime entity type of a form (by number), as JSON, or null where it has none. */
    public String loadRuntimeMeta(String formId) {
        String meta = loadNoCodeRuntimeMeta(formId);
        return meta != null ? meta : MetadataDao.loadRuntimeEntityMeta(formId);
    }
}
