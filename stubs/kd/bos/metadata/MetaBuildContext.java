// Stand-in for the platform's kd.bos.metadata.MetaBuildContext: settings of one runtime-metadata build.
package kd.bos.metadata;

public class MetaBuildContext {

    private String rebuildAppGroup;

    public String getRebuildAppGroup() {
        return rebuildAppGroup;
    }

    public void setRebuildAppGroup(String rebuildAppGroup) {
        this.rebuildAppGroup = rebuildAppGroup;
    }
}
