// Stand-in for the host platform: the form service over FormView pages. A page is made as the host
// makes it: its view (with its layout, and the list grid "billlistap" for a list), and the plug-ins of the form's
// configuration followed by the show parameter's own, each created once by class name.
package kd.bos.form;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.TypesContainer;
import kd.bos.entity.plugin.Plugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;

public class FormService implements IFormService {
    @Override
    public Map<String, Object> createConfig(FormShowParameter parameter) {
        FormView view = FormView.getViewByPageId(parameter.getPageId());
        if (view == null) {
            view = new FormView(parameter, null);
            FormConfig config;
            if (parameter instanceof ListShowParameter) {
                config = FormMetadataCache.getListFormConfig(((ListShowParameter) parameter).getBillFormId());
            } else {
                config = FormMetadataCache.getFormConfig(parameter.getFormId());
            }
            Set<String> classNames = new LinkedHashSet<>();
            for (Plugin plugin : config.getPlugins()) {
                if (plugin.isEnabled()) {
                    classNames.add(plugin.getClassName());
                }
            }
            classNames.addAll(parameter.getCustPlugins());
            for (String className : classNames) {
                Object plugin = TypesContainer.createInstance(className);
                if (plugin instanceof IFormPlugin) {
                    view.addPlugin((IFormPlugin) plugin);
                }
            }
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("pageId", view.getPageId());
        result.put("formId", parameter.getFormId());
        return result;
    }

    @Override
    public IFormView getView(String pageId) {
        return FormView.getViewByPageId(pageId);
    }
}
