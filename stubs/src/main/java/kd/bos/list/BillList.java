// Stand-in for the host platform: the grid of a bill list. It loads by the list's filters: those of
// the view's ListShowParameter, then those the view's list plug-ins add in setFilter; counts are
// of the stored bills that match them.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
    private String entityId;
    private String defaultView;
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private List<QFilter> filters;
    private String orderBy;
    private int refreshCount;
    private final IListDataProvider provider = () -> filters == null ? new ArrayList<>() : filters;
    private final IListModel listModel = () -> provider;

    /** A list of the bills of entityId (null: the view's entity). */
    public BillList(String key, String entityId) {
        super(key);
        this.entityId = entityId;
    }

    public String getEntityId() {
        if (entityId == null && getView() != null) {
            return getView().getEntityId();
        }
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public IListModel getListModel() {
        return listModel;
    }

    /**
     * Loads the list as the host does: the view's show-parameter filters, then setFilter on each
     * list plug-in of the view, whose filters the provider keeps.
     */
    public void load() {
        List<QFilter> list = new ArrayList<>();
        IFormView view = getView();
        FormShowParameter parameter = view == null ? null : view.getFormShowParameter();
        if (parameter instanceof ListShowParameter) {
            list.addAll(((ListShowParameter) parameter).getListFilterParameter().getAllFilters());
        }
        SetFilterEvent event = new SetFilterEvent(this, list);
        if (view instanceof FormView) {
            for (IFormPlugin plugin : new ArrayList<>(((FormView) view).getPlugins())) {
                if (plugin instanceof IListPlugin) {
                    ((IListPlugin) plugin).setFilter(event);
                }
            }
        }
        filters = event.getQFilters();
        orderBy = event.getOrderBy();
    }

    /** Reloads the list (setFilter runs again). */
    public void refresh() {
        refreshCount++;
        load();
    }

    public int getRefreshCount() {
        return refreshCount;
    }

    /** The number of stored bills that match the list's filters (loading first if never loaded). */
    public int queryBillDataCount() {
        if (filters == null) {
            load();
        }
        List<QFilter> usable = new ArrayList<>();
        for (QFilter filter : filters) {
            if (filter != null) {
                usable.add(filter);
            }
        }
        return MemoryStore.load(getEntityId(), usable.toArray(new QFilter[0]), orderBy).size();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** Selects rows (as a user would). */
    public void selectRows(ListSelectedRow... rows) {
        for (ListSelectedRow row : rows) {
            selectedRows.add(row);
        }
    }

    public void clearSelection() {
        selectedRows.clear();
    }

    public String getDefaultView() {
        return defaultView;
    }

    public void setDefaultView(String defaultView) {
        this.defaultView = defaultView;
    }
}
