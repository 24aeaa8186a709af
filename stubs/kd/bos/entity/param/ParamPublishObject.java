// Stand-in for the platform's kd.bos.entity.param.ParamPublishObject: where a parameter form is published.
package kd.bos.entity.param;

public class ParamPublishObject {

    private String cloudId;
    private String appId;

    public String getCloudId() {
        return cloudId;
    }

    public String getAppId() {
        return appId;
    }
}
