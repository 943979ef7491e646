/* Stand-in for the tax base library's SITPageCache: typed values kept as JSON text under the plain key in the view's own page cache, as the HR library's HRPageCache does. */
package kd.sit.sitbp.common.cache;

import kd.bos.form.IFormView;
import kd.hr.hbp.common.cache.HRPageCache;

public class SITPageCache extends HRPageCache {
    public SITPageCache(IFormView view) {
        super(view);
    }
}
