// Stand-in for the platform's kd.bos.workflow.api.model.ProcessTemplate: a process of an app, by name.
package kd.bos.workflow.api.model;

import kd.bos.dataentity.entity.ILocaleString;

public class ProcessTemplate {

    private Long id;
    private ILocaleString name;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public ILocaleString getName() {
        return name;
    }

    public void setName(ILocaleString name) {
        this.name = name;
    }
}
