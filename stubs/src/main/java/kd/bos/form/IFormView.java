// Stand-in for the host platform: a form shown to a user.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();

    /** The entity of the form (a list's: its bill's entity). */
    String getEntityId();

    IDataModel getModel();

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    IFormView getParentView();

    /** The control with that key, or null when the form has none. */
    <T extends Control> T getControl(String key);

    /** A service of the view (IClientViewProxy, IFormController, ...), or null. */
    <T> T getService(Class<T> serviceClass);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enabled, String... keys);

    void updateView();

    void updateView(String key);

    void updateControlMetadata(String key, Map<String, Object> config);

    void showForm(FormShowParameter parameter);

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    /** Sends the given view's pending changes to the client. */
    void sendFormAction(IFormView view);

    void close();
}
