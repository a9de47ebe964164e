// Stand-in for the host platform: a form shown to a user.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {
    IDataModel getModel();

    void updateView(String key);
}
