/*
 * Subclass of NoCodeMetadataServiceImpl whose loadNoCodeRuntimeMeta override returns null for
 * every form id.
 */
package kd.bos.nocode.metadata;

import kd.bos.service.metadata.NoCodeMetadataServiceImpl;

public class NoCodeMetadataServiceImplEx extends NoCodeMetadataServiceImpl {
    @Override
    public String loadNoCodeRuntimeMeta(String formId) {
        return null;
    }
}
