/* Stand-in for the host platform's Tab container: its pages are the "items" of its form-metadata entry (read each time, so custom control metas merged into the page's metadata show);
   the current tab starts at the first page ("" when none); activeTab prints "tab <key>" and fires tabSelected on the listeners. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    public List<Control> getItems() {
        List<Control> items = new ArrayList<>();
        Object keys = meta().get("items");
        if (keys instanceof List) {
            for (Object itemKey : (List<?>) keys) {
                Control item = new Control();
                item.init(getView(), String.valueOf(itemKey));
                items.add(item);
            }
        }
        return items;
    }

    public String getCurrentTab() {
        if (currentTab != null) {
            return currentTab;
        }
        List<Control> items = getItems();
        return items.isEmpty() ? "" : items.get(0).getKey();
    }

    public void activeTab(String tabKey) {
        currentTab = tabKey;
        send("tab", tabKey);
        TabSelectEvent event = new TabSelectEvent(this, tabKey);
        for (TabSelectListener listener : new ArrayList<>(tabSelectListeners)) {
            listener.tabSelected(event);
        }
    }
}
