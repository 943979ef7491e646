/*
 * Confirms the given tax data rows (itc_taxdata ids) of a guide step, batch by batch: each row must
 * belong to the task, be declared and not yet confirmed; it then gets confirmstatus "1". Failed
 * rows carry their message. When all batches ran, the outcome is kept in the list's page cache
 * under "dataOfPrevRequest" for the result display after the operation (afterprocessclose), and the
 * task is flagged as changed.
 */
package kd.sit.itc.business.taxtaskguide.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideServiceHelper;
import kd.sit.itc.business.taxtaskguide.model.TaxTaskGuideCacheData;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.ResultStatusEnum;
import kd.sit.sitbp.common.model.TaxDataSrcGroup;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.async.MultiThreadTask;

/**
 * Each batch's handle checks and saves its own rows, and afterExecute then merges every batch's
 * outcome into one TaxTaskGuideCacheData for the page cache. The view, task, step and operation
 * fields are set once in the constructor and read by both methods.
 */
public class TaxGuideConfirmTask extends MultiThreadTask<Long, DynamicObject> {

    private static final HRBaseServiceHelper TAX_DATA = new HRBaseServiceHelper("itc_taxdata");

    private final IFormView view;
    private final TaxTaskEntity task;
    private final TaxTaskGuideStepCaseInfo step;
    private final TaxTaskGuideOpEnum op;

    public TaxGuideConfirmTask(IFormView view, TaxTaskEntity task, TaxTaskGuideStepCaseInfo step, TaxTaskGuideOpEnum op) {
        this.view = view;
        this.task = task;
        this.step = step;
        this.op = op;
    }

    @Override
    protected TaxDataSrcGroup<Long, DynamicObject> handle(TaskBatch batch) {
        TaxDataSrcGroup<Long, DynamicObject> group = new TaxDataSrcGroup<>();
        for (Object key : batch.getKeys()) {
            // Keys are turned into a Long through their text, so Long and numeric String keys both
            // work; a non-numeric key throws NumberFormatException.
            Long id = Long.valueOf(String.valueOf(key));
            DynamicObject row = TAX_DATA.loadSingle(id);
            // A missing row, a null task, a row of another task or a row with status "E" all get
            // the same not-in-task message. Otherwise confirmError decides, and a null result
            // means the row may be confirmed.
            String error = row == null || task == null || row.getLong("taxtask.id") != task.getId() || "E".equals(row.getString("status"))
                    ? ResManager.loadKDString("个税数据{0}不属于当前个税任务。", "TaxGuideConfirmTask_0", "sit-itc-formplugin", id)
                    : TaxTaskGuideServiceHelper.confirmError(row);
            // A failed row is neither changed nor saved, so it appears only in the batch's errors,
            // keyed by its id.
            if (error != null) {
                group.getErrors().put(id, error);
                continue;
            }
            row.set("confirmstatus", "1");
            group.getData().put(id, TAX_DATA.saveOne(row));
        }
        return group;
    }

    @Override
    protected void afterExecute(BatchResult<TaxDataSrcGroup<Long, DynamicObject>> result) {
        TaxTaskGuideCacheData data = new TaxTaskGuideCacheData();
        data.setOpName(op.getCode());
        data.setTaxTaskEntity(task);
        data.setStepCaseInfo(step);
        List<Long> done = new ArrayList<>();
        // Only the groups in getSuccessResult are read, so the failed rows come from each group's
        // own error map.
        for (TaxDataSrcGroup<Long, DynamicObject> group : result.getSuccessResult()) {
            done.addAll(group.getData().keySet());
            for (Map.Entry<Long, String> error : group.getErrors().entrySet()) {
                // The ERROR list is created on the first error, so the key is absent when no row
                // failed.
                data.getStatusIdMap().computeIfAbsent(ResultStatusEnum.ERROR.getCode(), k -> new ArrayList<>()).add(error.getKey());
                data.getIdMsgMap().put(error.getKey(), error.getValue());
            }
        }
        // SUCCESS is always put, even when empty. For example, with ids 1, 2 and 3 where 2 fails,
        // SUCCESS holds [1, 3] and ERROR holds [2].
        data.getStatusIdMap().put(ResultStatusEnum.SUCCESS.getCode(), done);
        view.getPageCache().put("dataOfPrevRequest", SerializationUtils.toJsonString(data));
        // The task is flagged only when at least one row was saved.
        if (!done.isEmpty() && task != null) {
            TaxTaskGuideServiceHelper.markTaskChanged(task);
        }
    }
}
