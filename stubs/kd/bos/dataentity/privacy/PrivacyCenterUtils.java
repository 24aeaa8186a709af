// Stand-in for the platform's kd.bos.dataentity.privacy.PrivacyCenterUtils: the privacy centre's encrypted and masked
// fields; the stand-in has no privacy settings, so no field is either.
package kd.bos.dataentity.privacy;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PrivacyCenterUtils {

    private PrivacyCenterUtils() {
    }

    public static boolean isEncryptField(IDataEntityProperty property) {
        return false;
    }

    public static boolean isDesensitizeField(IDataEntityProperty property, String lang, String scene) {
        return false;
    }
}
