// Stand-in for the platform's kd.bos.metadata.dao.ModelCloudUtil: the model cloud's apps (none in the stand-in).
package kd.bos.metadata.dao;

public class ModelCloudUtil {

    private ModelCloudUtil() {
    }

    public static boolean isModalCloud(String bizAppId) {
        return false;
    }
}
