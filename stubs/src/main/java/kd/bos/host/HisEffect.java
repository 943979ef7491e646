/* Stand-in runtime: a history version taking effect; the entity's effect plugin (metadata "hisEffectPlugin") is called at its three points. */
package kd.bos.host;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.history.task.IHisVersionEffectPlugin;
import kd.hr.hbp.common.model.history.task.HisEffectAfterDoEffectArgs;
import kd.hr.hbp.common.model.history.task.HisEffectBeforeDoEffectArgs;
import kd.hr.hbp.common.model.history.task.HisEffectBeforeTransactionArgs;

final class HisEffect {
    private HisEffect() {
    }

    /** The saved version becomes the current one of its boid; the others of that boid stop being current. */
    static void run(DynamicObject version) {
        String entity = version.getDataEntityType().getName();
        Object cls = Meta.raw(entity) == null ? null : Meta.raw(entity).get("hisEffectPlugin");
        if (cls == null) {
            return;
        }
        IHisVersionEffectPlugin plugin;
        try {
            plugin = (IHisVersionEffectPlugin) Class.forName((String) cls).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("effect plugin " + cls, e);
        }
        plugin.beforeTransaction(new HisEffectBeforeTransactionArgs());
        plugin.beforeDoEffect(new HisEffectBeforeDoEffectArgs());
        long boid = version.getLong("boid") == 0L ? version.getLong("id") : version.getLong("boid");
        for (DynamicObject other : Store.query(entity, new QFilter("boid", "=", boid))) {
            if (other.getLong("id") != version.getLong("id") && other.getBoolean("iscurrentversion")) {
                other.set("iscurrentversion", false);
                Store.save(other);
            }
        }
        version.set("boid", boid);
        version.set("iscurrentversion", true);
        Store.save(version);
        plugin.afterDoEffect(new HisEffectAfterDoEffectArgs());
        Client.show("-", "effect", entity + " " + version.getPkValue() + " " + plugin.getClass().getSimpleName());
    }
}
