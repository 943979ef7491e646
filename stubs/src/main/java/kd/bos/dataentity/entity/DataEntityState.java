/* Stand-in for the host platform's DataEntityState: which properties of a record count as business changes. */
package kd.bos.dataentity.entity;

import java.util.HashSet;
import java.util.Set;

public class DataEntityState {
    private final Set<Integer> notBizChanged = new HashSet<>();

    public void setBizChanged(int ordinal, boolean changed) {
        if (changed) {
            notBizChanged.remove(ordinal);
        } else {
            notBizChanged.add(ordinal);
        }
    }

    public boolean isBizChanged(int ordinal) {
        return !notBizChanged.contains(ordinal);
    }
}
