/* Stand-in for the tax base library's data lock service: a lock table of sitbp_mutexlock records in the store. */
package kd.sit.sitbp.business.servicehelper;

import java.text.MessageFormat;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.sit.sitbp.common.model.MutexLockInfo;
import kd.sit.sitbp.common.util.BaseResult;

/**
 * A lock record holds entity, dataid, opkey and user, so locks may also be loaded as data. A record is locked once at
 * a time: require fails while any lock on the same record is held, whoever holds it (a second guide on the same task,
 * even by the same user, is refused); the failed result carries the holder's lock and names the holder from bos_user.
 * release frees the lock when the current user holds it; a lock not held is ignored.
 */
public final class MutexServiceHelper {
    private static final String LOCK = "sitbp_mutexlock";

    private MutexServiceHelper() {
    }

    public static synchronized BaseResult<MutexLockInfo> require(String entityNumber, String pkId, String opKey) {
        List<DynamicObject> held = Store.query(LOCK, new QFilter("entity", "=", entityNumber), new QFilter("dataid", "=", pkId));
        if (!held.isEmpty()) {
            DynamicObject lock = held.get(0);
            DynamicObject user = Store.load("bos_user", lock.getLong("user"));
            return new BaseResult<>(false, new MutexLockInfo(entityNumber, pkId, lock.getString("opkey"), lock.getLong("user")),
                    MessageFormat.format("数据已被用户“{0}”的“{1}”操作锁定，请稍后再试。",
                            user == null ? String.valueOf(lock.getLong("user")) : user.getString("name"), lock.getString("opkey")));
        }
        DynamicObject lock = Store.newObject(LOCK);
        lock.set("entity", entityNumber);
        lock.set("dataid", pkId);
        lock.set("opkey", opKey);
        lock.set("user", RequestContext.get().getCurrUserId());
        Store.save(lock);
        return new BaseResult<>(true, new MutexLockInfo(entityNumber, pkId, opKey, RequestContext.get().getCurrUserId()), null);
    }

    public static synchronized boolean release(String entityNumber, String pkId, String opKey) {
        List<DynamicObject> held = Store.query(LOCK, new QFilter("entity", "=", entityNumber), new QFilter("dataid", "=", pkId),
                new QFilter("opkey", "=", opKey), new QFilter("user", "=", RequestContext.get().getCurrUserId()));
        held.forEach(lock -> Store.delete(LOCK, List.of(lock.getPkValue())));
        return !held.isEmpty();
    }
}
