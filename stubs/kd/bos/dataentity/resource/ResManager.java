// Stand-in for the platform's kd.bos.dataentity.resource.ResManager: the text as written (one language), filled with the arguments.
package kd.bos.dataentity.resource;

public class ResManager {

    private ResManager() {
    }

    /**
     * The resource id and project are ignored, so the text comes back as written; the platform
     * looks it up by id for the user's language.
     */
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    public static String LoadKDString(String text, String resourceId) {
        return text;
    }
}
