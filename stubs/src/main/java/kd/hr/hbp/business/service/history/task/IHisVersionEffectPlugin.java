/* Stand-in for the HR base library's history-version effect plugin: hooks the host calls around a version taking effect. */
package kd.hr.hbp.business.service.history.task;

import kd.hr.hbp.common.model.history.task.HisEffectAfterDoEffectArgs;
import kd.hr.hbp.common.model.history.task.HisEffectBeforeDoEffectArgs;
import kd.hr.hbp.common.model.history.task.HisEffectBeforeTransactionArgs;

public interface IHisVersionEffectPlugin {
    void beforeTransaction(HisEffectBeforeTransactionArgs args);

    void beforeDoEffect(HisEffectBeforeDoEffectArgs args);

    void afterDoEffect(HisEffectAfterDoEffectArgs args);
}
