/* Stand-in for the tax base library's SITPageCache: typed values kept as JSON text under the plain key in the view's own page cache. */
package kd.sit.sitbp.common.cache;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;

public class SITPageCache {
    private final IFormView view;

    public SITPageCache(IFormView view) {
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
