/* Stand-in for the HR base library's start dialog plugin of a history-data import. */
package kd.hr.hbp.formplugin.web.history.form;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Its OK button (btnok) returns the dialog's field values, plus the page-cache entry EntryHasNoId when it is set (an
 * empty value counts as not set), to the opener as a map and closes the dialog.
 */
public class HisImportStartPlugin extends AbstractFormPlugin {

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        Map<String, Object> data = new HashMap<>();
        DynamicObject entity = getModel().getDataEntity();
        for (IDataEntityProperty p : entity.getDataEntityType().getProperties()) {
            if (!"id".equals(p.getName())) {
                data.put(p.getName(), entity.get(p.getName()));
            }
        }
        String entryHasNoId = getPageCache().get("EntryHasNoId");
        if (entryHasNoId != null && !entryHasNoId.isEmpty()) {
            data.put("EntryHasNoId", entryHasNoId);
        }
        getView().returnDataToParent(data);
        getView().close();
    }
}
