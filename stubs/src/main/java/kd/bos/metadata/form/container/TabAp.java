/* Stand-in for the host platform's TabAp: the design-time metadata of a tab container; createControl gives its control metadata map {"type":"tab","key":..,"items":[page keys]} from the live item list. */
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.container.Tab;
import kd.bos.metadata.form.ControlAp;

public class TabAp extends ControlAp<Tab> {
    private final List<ControlAp<?>> items = new ArrayList<>();

    public TabAp(String key) {
        super(key);
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("type", "tab");
        control.put("key", getKey());
        control.put("items", items.stream().map(ControlAp::getKey).collect(Collectors.toList()));
        return control;
    }
}
