// Stand-in for the host platform: the base of list plug-ins; setFilter is called when a bill list loads.
package kd.bos.list.plugin;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractListPlugin extends AbstractFormPlugin implements IListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
    }
}
