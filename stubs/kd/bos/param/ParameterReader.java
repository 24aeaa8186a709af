// Stand-in for the platform's kd.bos.param.ParameterReader: published parameter forms (none in the stand-in).
package kd.bos.param;

import kd.bos.entity.param.ParamPublishObject;

public class ParameterReader {

    private ParameterReader() {
    }

    public static ParamPublishObject getParameterObjByFormId(String formId) {
        return null;
    }
}
