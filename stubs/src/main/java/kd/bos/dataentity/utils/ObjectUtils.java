/* Stand-in for the host platform's ObjectUtils. */
package kd.bos.dataentity.utils;

import java.util.Objects;

public class ObjectUtils {
    public static boolean isEmpty(Object o) {
        return o == null || o instanceof Object[] && ((Object[]) o).length == 0;
    }

    public static boolean nullSafeEquals(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
