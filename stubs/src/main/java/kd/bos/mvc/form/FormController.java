// Stand-in for the host platform: the default IFormController of a FormView; it calls the view's
// plug-ins in the host's order.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.FormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;

public class FormController implements IFormController {
    private final FormView view;

    public FormController(FormView view) {
        this.view = view;
    }

    /** registerListener on every plug-in. */
    @Override
    public void registerListener() {
        for (IFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
            plugin.registerListener(new EventObject(view));
        }
    }

    /**
     * createNewData (a data entity a plug-in supplies becomes the model's), afterCreateNewData,
     * beforeBindData, then each bill list of the view loads (setFilter on the list plug-ins), then
     * afterBindData.
     */
    @Override
    public void loadData() {
        BizDataEventArgs args = new BizDataEventArgs(view);
        for (IFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
            plugin.createNewData(args);
        }
        if (args.getDataEntity() instanceof DynamicObject && view.getModel() instanceof AbstractFormDataModel) {
            ((AbstractFormDataModel) view.getModel()).setDataEntity((DynamicObject) args.getDataEntity());
        }
        for (IFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
            plugin.afterCreateNewData(new EventObject(view));
        }
        for (IFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
            plugin.beforeBindData(new EventObject(view));
        }
        for (Control control : new ArrayList<>(view.getControls().values())) {
            if (control instanceof BillList) {
                ((BillList) control).load();
            }
        }
        for (IFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
            plugin.afterBindData(new EventObject(view));
        }
    }
}
