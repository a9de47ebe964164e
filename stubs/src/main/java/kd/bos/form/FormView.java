// Stand-in for the host platform: a plain form view for whoever plays the host. It holds the model,
// page cache, controls by key, services, plug-ins, show parameter and parent, and records what the
// form was asked to show or change, for reading back.
package kd.bos.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IDataModelChangeListener;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormController;
import kd.bos.mvc.form.IFormController;

public class FormView implements IFormView {
    /** One message, tip or notification shown. kind: message, tip, error or success. */
    public static final class Message {
        private final String kind;
        private final String text;
        private final String detail;
        private final MessageTypes type;

        Message(String kind, String text, String detail, MessageTypes type) {
            this.kind = kind;
            this.text = text;
            this.detail = detail;
            this.type = type;
        }

        public String getKind() {
            return kind;
        }

        public String getText() {
            return text;
        }

        public String getDetail() {
            return detail;
        }

        @Override
        public String toString() {
            return kind + ": " + text + (detail == null ? "" : " / " + detail);
        }
    }

    private static final Map<String, FormView> PAGES = new ConcurrentHashMap<>();

    private final FormShowParameter showParameter;
    private String entityId;
    private IDataModel model;
    private final PageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<Class<?>, Object> services = new LinkedHashMap<>();
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private IFormView parentView;

    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<Message> messages = new ArrayList<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final List<String> visibleLog = new ArrayList<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final List<String> updatedViews = new ArrayList<>();
    private final Map<String, Map<String, Object>> controlMetadata = new LinkedHashMap<>();
    private final List<IFormView> sentFormActions = new ArrayList<>();
    private int closeCount;

    /** A view of a form whose model is a new record of the form's entity (the form id). */
    public FormView(String formId) {
        this(parameter(formId), null);
    }

    /**
     * A view for a show parameter. Its entity is the list's bill for a ListShowParameter, else the
     * form id; with a null model a new DataModel of that entity is made. The view gets a page id
     * (the parameter's, or a new one) and its parent is found by the parameter's parent page id.
     */
    public FormView(FormShowParameter showParameter, IDataModel model) {
        this.showParameter = showParameter;
        String billFormId = showParameter instanceof ListShowParameter ? ((ListShowParameter) showParameter).getBillFormId() : null;
        this.entityId = billFormId != null ? billFormId : showParameter.getFormId();
        this.model = model != null ? model : entityId == null ? null : new DataModel(entityId);
        if (showParameter.getPageId() == null) {
            showParameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        PAGES.put(showParameter.getPageId(), this);
        services.put(IClientViewProxy.class, new ClientViewProxy());
        services.put(IFormController.class, new FormController(this));
        if (billFormId != null) {
            addControl(new BillList("billlistap", null));
        }
        FormLayout.addControls(this, billFormId != null ? billFormId + "_list" : showParameter.getFormId());
    }

    private static FormShowParameter parameter(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return parameter;
    }

    /** The view with that page id, while it is open (not closed, not cleared). */
    public static FormView getViewByPageId(String pageId) {
        return pageId == null ? null : PAGES.get(pageId);
    }

    /** Forgets every open view (between tests). */
    public static void clearPages() {
        PAGES.clear();
    }

    // ---- set up by whoever plays the host ----

    /** Attaches a plug-in: it gets this view (and becomes the model's change listener). */
    public FormView addPlugin(IFormPlugin plugin) {
        plugins.add(plugin);
        plugin.setView(this);
        return this;
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    /** Registers a control under its key; the control learns its view. */
    public <T extends Control> T addControl(T control) {
        controls.put(control.getKey().toLowerCase(), control);
        control.setView(this);
        return control;
    }

    public Map<String, Control> getControls() {
        return controls;
    }

    /** Replaces the model; the attached plug-ins hear its property changes. */
    public void setModel(IDataModel model) {
        this.model = model;
        for (IFormPlugin plugin : plugins) {
            if (model != null && plugin instanceof IDataModelChangeListener) {
                model.addDataModelChangeListener((IDataModelChangeListener) plugin);
            }
        }
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    // ---- IFormView ----

    @Override
    public String getPageId() {
        return showParameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IFormView getParentView() {
        if (parentView == null && showParameter.getParentPageId() != null) {
            return PAGES.get(showParameter.getParentPageId());
        }
        return parentView;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return key == null ? null : (T) controls.get(key.toLowerCase());
    }

    @Override
    public <T> T getService(Class<T> serviceClass) {
        return serviceClass.cast(services.get(serviceClass));
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
            visibleLog.add(key + "=" + visible);
        }
    }

    @Override
    public void setEnable(Boolean enabled, String... keys) {
        for (String key : keys) {
            this.enabled.put(key, enabled);
        }
    }

    @Override
    public void updateView() {
        updatedViews.add("");
    }

    @Override
    public void updateView(String key) {
        updatedViews.add(key);
    }

    /** Keeps the latest value of each metadata item per control (items given later are merged in). */
    @Override
    public void updateControlMetadata(String key, Map<String, Object> config) {
        controlMetadata.computeIfAbsent(key, k -> new LinkedHashMap<>()).putAll(config);
    }

    /** Records the parameter; as in the host, the shown form's parent is this view. */
    @Override
    public void showForm(FormShowParameter parameter) {
        if (parameter.getParentPageId() == null) {
            parameter.setParentPageId(getPageId());
        }
        shownForms.add(parameter);
    }

    @Override
    public void showMessage(String message) {
        messages.add(new Message("message", message, null, MessageTypes.Default));
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        messages.add(new Message("message", message, detail, type));
    }

    @Override
    public void showTipNotification(String message) {
        messages.add(new Message("tip", message, null, null));
    }

    @Override
    public void showErrorNotification(String message) {
        messages.add(new Message("error", message, null, null));
    }

    @Override
    public void showSuccessNotification(String message) {
        messages.add(new Message("success", message, null, null));
    }

    @Override
    public void sendFormAction(IFormView view) {
        sentFormActions.add(view);
    }

    /** Marks the view closed and forgets its page id. */
    @Override
    public void close() {
        closeCount++;
        PAGES.remove(getPageId());
    }

    /**
     * What the host does when a form shown from this view closes: the plug-in named by the shown
     * parameter's CloseCallBack (the plug-in given, or this view's plug-ins of that class) gets
     * closedCallBack with the action id and the returned data.
     */
    public void fireClosedCallBack(FormShowParameter shown, Object returnData) {
        CloseCallBack callBack = shown.getCloseCallBack();
        if (callBack == null) {
            return;
        }
        ClosedCallBackEvent event = new ClosedCallBackEvent(this, callBack.getActionId(), returnData);
        if (callBack.getPlugin() != null) {
            callBack.getPlugin().closedCallBack(event);
            return;
        }
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            if (plugin.getClass().getName().equals(callBack.getClassName())) {
                plugin.closedCallBack(event);
            }
        }
    }

    // ---- read back by whoever plays the host ----

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** The last form shown, or null. */
    public FormShowParameter getLastShownForm() {
        return shownForms.isEmpty() ? null : shownForms.get(shownForms.size() - 1);
    }

    public List<Message> getMessages() {
        return messages;
    }

    /** The texts of the messages of one kind (message, tip, error, success), in order. */
    public List<String> getMessageTexts(String kind) {
        List<String> texts = new ArrayList<>();
        for (Message message : messages) {
            if (message.getKind().equals(kind)) {
                texts.add(message.getText());
            }
        }
        return texts;
    }

    /** The latest visibility set for the key, or null when never set. */
    public Boolean isVisible(String key) {
        return visible.get(key);
    }

    /** The latest visibility of every key set. */
    public Map<String, Boolean> getVisibility() {
        return visible;
    }

    /** The latest enable/lock state set for the key, or null when never set. */
    public Boolean isEnabled(String key) {
        return enabled.get(key);
    }

    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.get(key);
    }

    public List<IFormView> getSentFormActions() {
        return sentFormActions;
    }

    public boolean isClosed() {
        return closeCount > 0;
    }

    /** The client actions queued through the default IClientViewProxy. */
    public List<ClientViewProxy.Action> getClientActions() {
        Object proxy = services.get(IClientViewProxy.class);
        return proxy instanceof ClientViewProxy ? ((ClientViewProxy) proxy).getActions() : new ArrayList<>();
    }

    @Override
    public String toString() {
        return "FormView[" + showParameter.getFormId() + " " + getPageId() + "]";
    }
}
