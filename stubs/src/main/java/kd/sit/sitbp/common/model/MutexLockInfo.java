/* Stand-in for the tax base library's MutexLockInfo: who holds a data lock, on what record, for which operation, since when. */
package kd.sit.sitbp.common.model;

import java.util.Date;

public class MutexLockInfo {
    private final String entityNumber;
    private final String dataObjId;
    private final String opKey;
    private final long userId;
    private final Date lockTime = new Date();

    public MutexLockInfo(String entityNumber, String dataObjId, String opKey, long userId) {
        this.entityNumber = entityNumber;
        this.dataObjId = dataObjId;
        this.opKey = opKey;
        this.userId = userId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getOpKey() {
        return opKey;
    }

    public long getUserId() {
        return userId;
    }
}
