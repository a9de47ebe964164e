// Stand-in for the host platform: a list plug-in as the host sees it.
package kd.bos.list.plugin;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;

public interface IListPlugin extends IFormPlugin {
    void setFilter(SetFilterEvent e);
}
