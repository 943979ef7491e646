/* Stand-in for the HR base library's HRPageCache: typed values kept as JSON text under the plain key in the view's own page cache. */
package kd.hr.hbp.common.cache;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;

public class HRPageCache {
    private final IFormView view;

    public HRPageCache(IFormView view) {
        this.view = view;
    }

    public <T> T get(String key, Class<T> type) {
        String json = view.getPageCache().get(key);
        return json == null ? null : SerializationUtils.fromJsonString(json, type);
    }

    public void put(String key, Object value) {
        view.getPageCache().put(key, SerializationUtils.toJsonString(value));
    }

    public void remove(String key) {
        view.getPageCache().remove(key);
    }
}
