/*
 * Extends the history import start dialog so that pressing btnok first blanks the EntryHasNoId
 * page-cache entry before the inherited click handling runs.
 */
package kd.sit.itc.formplugin.web.tax;

import java.util.EventObject;

import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.hr.hbp.formplugin.web.history.form.HisImportStartPlugin;

import org.apache.commons.lang.StringUtils;

public final class TaxFileImportStartPlugin extends HisImportStartPlugin {

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (StringUtils.equals(key, "btnok")) {
            IPageCache cache = this.getView().getPageCache();
            // 清空EntryHasNoId缓存值
            cache.put("EntryHasNoId", "");
        }
        super.click(evt);
    }

}
