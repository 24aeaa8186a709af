// Stand-in for the platform's kd.bos.form.IFormView: a form's view, here the hidden one the web API works through.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {

    void initialize(FormShowParameter parameter);

    IDataModel getModel();
}
