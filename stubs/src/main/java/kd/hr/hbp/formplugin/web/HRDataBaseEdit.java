/* Stand-in for the HR base library's edit-form plugin base: starting an edit (modify, modifyafteraudit) locks the record and opens the form for editing. */
package kd.hr.hbp.formplugin.web;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.common.model.MutexLockInfo;
import kd.sit.sitbp.common.util.BaseResult;

/**
 * Operation "modify" (a record not yet audited) takes the record's "edit" lock and "modifyafteraudit" its
 * "modifyafteraudit" lock; a lock held by anyone refuses the edit with the lock's message, otherwise the form turns to
 * EDIT once the operation has run. Saving or refreshing releases the lock (the subclass does that), and so does closing
 * the page. Other events pass through.
 */
public class HRDataBaseEdit extends AbstractFormPlugin {
    private String lockKey;

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        String lockKey = lockKey(((FormOperate) args.getSource()).getOperateKey());
        if (lockKey != null && !args.isCancel()) {
            BaseResult<MutexLockInfo> lock = MutexServiceHelper.require(getView().getEntityId(), getModel().getDataEntity().getString("id"), lockKey);
            if (!lock.isSuccess()) {
                getView().showErrorNotification(lock.getMessage());
                args.setCancel(true);
            } else {
                this.lockKey = lockKey;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        if (lockKey(args.getOperateKey()) != null && args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            getView().setStatus(OperationStatus.EDIT);
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        // a closed page gives up the lock it took
        if (lockKey != null) {
            MutexServiceHelper.release(getView().getEntityId(), getModel().getDataEntity().getString("id"), lockKey);
        }
    }

    private static String lockKey(String opKey) {
        return "modify".equals(opKey) ? "edit" : "modifyafteraudit".equals(opKey) ? opKey : null;
    }
}
