/* Stand-in for the tax base library's FormMetadataServiceHelper: design-time controls read from a form's metadata file. */
package kd.sit.sitbp.business.servicehelper;

import java.util.List;
import java.util.Map;

import kd.bos.host.Meta;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;

/**
 * A control is found by its key path (each key listed among the items of the container before it, when that container
 * lists items) and returned as a fresh design-time copy; only tab containers are built (TabAp with its pages), anything
 * else gives null.
 */
public final class FormMetadataServiceHelper {
    private FormMetadataServiceHelper() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T findApByPath(String formId, MetaCategory category, String... apKeys) {
        Map<String, Object> controls = Meta.section(Meta.raw(formId), "controls");
        Object control = null;
        for (String key : apKeys) {
            Object items = control instanceof Map ? ((Map<String, Object>) control).get("items") : null;
            if (items instanceof List && !((List<?>) items).contains(key)) {
                return null;
            }
            control = controls.get(key);
        }
        if (!(control instanceof Map) || !"tab".equals(((Map<String, Object>) control).get("type"))) {
            return null;
        }
        TabAp tab = new TabAp(apKeys[apKeys.length - 1]);
        for (Object page : (List<Object>) ((Map<String, Object>) control).getOrDefault("items", List.of())) {
            tab.getItems().add(new TabPageAp(String.valueOf(page)));
        }
        return (T) tab;
    }
}
