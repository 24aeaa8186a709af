// Stand-in for the platform's kd.bos.metadata.entity.MainEntity: the root entity of entity metadata.
package kd.bos.metadata.entity;

public class MainEntity<T> extends Entity<T, EntityItem<?>> {

    private boolean template;
    private String mainOrg;
    private int pkType = 1;
    private BusinessControl businessControl = new BusinessControl();

    public boolean isTemplate() {
        return template;
    }

    public void setTemplate(boolean template) {
        this.template = template;
    }

    /** The id of the main organisation field. */
    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    /** 0: text primary key, otherwise a long one. */
    public int getPkType() {
        return pkType;
    }

    public void setPkType(int pkType) {
        this.pkType = pkType;
    }

    public BusinessControl getBusinessControl() {
        return businessControl;
    }

    public void setBusinessControl(BusinessControl businessControl) {
        this.businessControl = businessControl;
    }
}
