// Stand-in for the platform's bill view (kd.bos.mvc.bill): a hidden view holding a bill model of the form.
package kd.bos.mvc.bill;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class BillView implements IFormView {

    private IDataModel model;

    @Override
    public void initialize(FormShowParameter parameter) {
        model = new BillModel(EntityMetadataCache.getDataEntityType(parameter.getFormId()));
    }

    @Override
    public IDataModel getModel() {
        return model;
    }
}
