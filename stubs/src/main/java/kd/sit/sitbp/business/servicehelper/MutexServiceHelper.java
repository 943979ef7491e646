/* Stand-in for the tax base library's data lock service: an in-memory lock table. */
package kd.sit.sitbp.business.servicehelper;

import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.sit.sitbp.common.model.MutexLockInfo;
import kd.sit.sitbp.common.util.BaseResult;

/**
 * Stand-in for the tax base library's data lock service: an in-memory lock table keyed (entity, id, operation)
 * holding the user who took the lock. A record is locked once at a time: require fails while any lock on the same
 * record is held, whoever holds it (a second guide on the same task, even by the same user, is refused); the failed
 * result carries the holder's lock and names the holder from bos_user. release frees the lock when the current user
 * holds it; a lock not held is ignored.
 */
public final class MutexServiceHelper {
    private static final Map<String, MutexLockInfo> LOCKS = new LinkedHashMap<>();

    private MutexServiceHelper() {
    }

    public static synchronized BaseResult<MutexLockInfo> require(String entityNumber, String pkId, String opKey) {
        for (MutexLockInfo held : LOCKS.values()) {
            if (held.getEntityNumber().equals(entityNumber) && held.getDataObjId().equals(pkId)) {
                DynamicObject user = Store.load("bos_user", held.getUserId());
                return new BaseResult<>(false, held, MessageFormat.format("数据已被用户“{0}”的“{1}”操作锁定，请稍后再试。",
                        user == null ? String.valueOf(held.getUserId()) : user.getString("name"), held.getOpKey()));
            }
        }
        MutexLockInfo lock = new MutexLockInfo(entityNumber, pkId, opKey, RequestContext.get().getCurrUserId());
        LOCKS.put(key(entityNumber, pkId, opKey), lock);
        return new BaseResult<>(true, lock, null);
    }

    public static synchronized boolean release(String entityNumber, String pkId, String opKey) {
        MutexLockInfo held = LOCKS.get(key(entityNumber, pkId, opKey));
        if (held == null || held.getUserId() != RequestContext.get().getCurrUserId()) {
            return false;
        }
        LOCKS.remove(key(entityNumber, pkId, opKey));
        return true;
    }

    private static String key(String entityNumber, String pkId, String opKey) {
        return entityNumber + "|" + pkId + "|" + opKey;
    }
}
