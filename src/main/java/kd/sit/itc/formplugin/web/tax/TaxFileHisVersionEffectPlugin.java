/*
 * Hooks into the history-version effect task at three points (before the transaction, before the
 * effect and after it), and each hook is empty, so the task runs unchanged.
 */
package kd.sit.itc.formplugin.web.tax;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.history.task.IHisVersionEffectPlugin;
import kd.hr.hbp.common.model.history.task.HisEffectAfterDoEffectArgs;
import kd.hr.hbp.common.model.history.task.HisEffectBeforeDoEffectArgs;
import kd.hr.hbp.common.model.history.task.HisEffectBeforeTransactionArgs;

public class TaxFileHisVersionEffectPlugin implements IHisVersionEffectPlugin {
    private final static Log LOGGER = LogFactory.getLog(TaxFileHisVersionEffectPlugin.class);
    @Override
    public void beforeTransaction(HisEffectBeforeTransactionArgs args) {
    }

    @Override
    public void beforeDoEffect(HisEffectBeforeDoEffectArgs args) {
    }

    @Override
    public void afterDoEffect(HisEffectAfterDoEffectArgs args) {
    }
}
