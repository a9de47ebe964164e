// Stand-in for the host platform: a tab control. Its pages are its items; the current tab is the
// one last activated or selected, else the first page.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private String currentTab;
    private final List<String> activated = new ArrayList<>();
    private final List<TabSelectListener> listeners = new ArrayList<>();

    public Tab(String key) {
        super(key);
    }

    /** Adds a page with that key. */
    public TabPage addTabPage(String key) {
        return addItem(new TabPage(key));
    }

    @Override
    protected Control createChild(String key) {
        return new TabPage(key);
    }

    public String getCurrentTab() {
        if (currentTab == null && !getItems().isEmpty()) {
            return getItems().get(0).getKey();
        }
        return currentTab;
    }

    /** Makes the page current (the host does not fire tabSelected for this). */
    public void activeTab(String key) {
        currentTab = key;
        activated.add(key);
    }

    /** The keys given to activeTab, in order. */
    public List<String> getActivatedTabs() {
        return activated;
    }

    public void addTabSelectListener(TabSelectListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** A user's selection of a page: it becomes current, then tabSelected to the listeners. */
    public void selectTab(String key) {
        currentTab = key;
        TabSelectEvent event = new TabSelectEvent(this, key);
        for (TabSelectListener listener : new ArrayList<>(listeners)) {
            listener.tabSelected(event);
        }
    }
}
