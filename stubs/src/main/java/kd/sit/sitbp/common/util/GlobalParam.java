/* Stand-in for the tax base library's GlobalParam: parameters kept per thread for one request; remove() clears them. */
package kd.sit.sitbp.common.util;

import java.util.HashMap;
import java.util.Map;

public final class GlobalParam {
    private static final ThreadLocal<Map<String, Object>> PARAMS = ThreadLocal.withInitial(HashMap::new);

    private GlobalParam() {
    }

    public static void remove() {
        PARAMS.remove();
    }
}
