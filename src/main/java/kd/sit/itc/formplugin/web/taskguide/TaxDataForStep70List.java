/*
 * Handles two operations on the tax data list of a tax filing guide step: confirming tax data and
 * rolling back declare marking. beforeDoOperation intercepts both operations, cancels the
 * platform's own run and shows a prompt. confirmCallBack then acts on the user's answer, routed by
 * a callback id of the form "confirm:<op code>". closedCallBack handles the tax-unit selection
 * dialog returned under "selectTaxUnit:ROLLBACK_DECLARE". State passes between these steps through
 * the page cache: "IS_SELECT" is written before the confirm prompt and read by doConfirm, while
 * "taxUnitId" and "dataOfPrevRequest" serve the rollback path. Both rollback entry points end in
 * validateListIsExistDataAndExecute, which checks the data and then runs the rollback.
 */
package kd.sit.itc.formplugin.web.taskguide;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.TabPageAp;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideServiceHelper;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideViewHelper;
import kd.sit.itc.business.taxtaskguide.model.TaxTaskGuideCacheData;
import kd.sit.itc.business.taxtaskguide.task.TaxGuideConfirmTask;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.business.helper.SITLogServiceHelper;
import kd.sit.sitbp.business.threadpool.SITThreadPoolFactory;
import kd.sit.sitbp.common.cache.SITPageCache;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.ResultStatusEnum;
import kd.sit.sitbp.common.model.TaxDataSrcGroup;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.GlobalParam;
import kd.sit.sitbp.common.util.async.MultiThreadTaskExecutor;

/**
 * <p>纳税申报导引-个税数据列表插件（确认、撤销标记申报）</p>
 */
@SuppressWarnings({"Duplicates"})
public class TaxDataForStep70List extends TaxDataForStepsList {

    private static final Log LOGGER = LogFactory.getLog(TaxDataForStep70List.class);

    /**
     * 支持的操作
     */
    private static final Set<TaxTaskGuideOpEnum> OP_SUPPORTED = ImmutableSetUtil.of(TaxTaskGuideOpEnum.CONFIRM,
            TaxTaskGuideOpEnum.ROLLBACK_DECLARE);

    // Gives the field path that tab filtering uses, the group id of the tax category, which pairs
    // with the group-based tab pages built in getTabPage.
    protected String tabFilterKey() {
        return "taxcategory.group.id";
    }

    @Override
    protected TabPageAp[] getTabPage(FormShowParameter parameter) {
        // Tabs come from groups through the inherited helper, not from the show parameter's own
        // tab layout.
        return tabPageFromGroup(parameter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // An operation already cancelled by an earlier handler is left alone, so no prompt appears
        // for it.
        if (args.isCancel()) {
            return;
        }
        FormOperate operate = (FormOperate) args.getSource();
        TaxTaskGuideOpEnum opEnum = TaxTaskGuideOpEnum.of(operate.getOperateKey());
        // Unknown operation keys and operations outside OP_SUPPORTED fall through to the
        // platform's normal handling.
        if (opEnum == null || !OP_SUPPORTED.contains(opEnum)) {
            return;
        }

        BaseResult<TaxTaskEntity> taxTaskEntityRes = TaxTaskGuideViewHelper.getTaxTask(this.getView());
        TaxTaskEntity taxTaskEntity = taxTaskEntityRes.getData();
        switch (opEnum) {
            case CONFIRM: {
                // Cancelling stops the platform from running the operation directly; the real work
                // runs later from confirmCallBack once the user answers the prompt.
                args.setCancel(true);
                showConfirmMsgForConfirm(taxTaskEntity, stepCaseInfo(taxTaskEntity), opEnum);
                break;
            }
            case ROLLBACK_DECLARE: {
                args.setCancel(true);
                // Clears global parameters left by an earlier selection, so the rollback flow does
                // not pick up a stale value.
                GlobalParam.remove();
                TaxTaskGuideStepCaseInfo stepCaseInfo = TaxTaskGuideViewHelper.getStepCaseInfo(this.getView(), taxTaskEntity);
                // 点击操作前先验证是否存在可操作数据，否则提示用户没有可操作数据
                showConfirmForRollbackDeclare(taxTaskEntity, stepCaseInfo);
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        MessageBoxResult confirmResult = messageBoxClosedEvent.getResult();
        // Only OK, from the OKCancel confirm prompt, or Yes goes on; Cancel, No or a closed box
        // ends here with no change.
        if (MessageBoxResult.OK != confirmResult && MessageBoxResult.Yes != confirmResult) {
            return;
        }
        String actionId = messageBoxClosedEvent.getCallBackId();
        // An id such as "confirm:<op code>" splits into ["confirm", op code], so items[1] is
        // resolved back to the operation enum.
        String[] items = actionId.split(":");
        // actionId格式不符合“前缀:操作编码”时不处理
        if (items.length < 2) {
            return;
        }
        TaxTaskGuideOpEnum opEnum = TaxTaskGuideOpEnum.of(items[1]);
        if (opEnum == null) {
            return;
        }
        // 确认执行
        if ("confirm".equals(items[0])) {

            // Both operations share the "confirm" prefix, and the enum from items[1] chooses the
            // branch.
            switch (opEnum) {
                case CONFIRM: {
                    // doConfirm reads the task again from the view and reads the IS_SELECT flag
                    // cached before the prompt was shown.
                    doConfirm(opEnum);
                    break;
                }
                case ROLLBACK_DECLARE: {
                    // 取出暂存的状态
                    TaxTaskGuideCacheData taxTaskGuideCacheData = recoverRefDataFromCache(opEnum);
                    // Without cached task and step data the rollback cannot be scoped, so it stops
                    // without a message.
                    if (taxTaskGuideCacheData == null) {
                        return;
                    }
                    TaxTaskEntity taxTaskEntity = taxTaskGuideCacheData.getTaxTaskEntity();
                    TaxTaskGuideStepCaseInfo stepCaseInfo = taxTaskGuideCacheData.getStepCaseInfo();
                    SITPageCache pageCache = new SITPageCache(this.getView());
                    // 然后清除上一次传入的数据
                    pageCache.remove("dataOfPrevRequest");
                    // 选择“是”时按缓存的纳税单位校验并撤销标记申报
                    if (MessageBoxResult.Yes == confirmResult) {
                        // The tax unit id comes from the page cache rather than from the event; an
                        // OK answer only clears the cached request data and does nothing more.
                        Long taxUnitId = pageCache.get("taxUnitId", Long.class);
                        BatchResult<DynamicObject> result = TaxTaskGuideServiceHelper.validateRollbackDeclare(taxTaskEntity, stepCaseInfo, taxUnitId);
                        String msg = ResManager.loadKDString("当前列表中无记录。", "TaxTaskGuideStep3Plugin_8", "sit-itc-formplugin");
                        validateListIsExistDataAndExecute(result, taxTaskEntity, stepCaseInfo, msg);
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * 表单关闭事件
     *
     * @param evt 弹出框回调类
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // The parent handles its own callbacks first; this override adds only the rollback
        // tax-unit case.
        super.closedCallBack(evt);
        // 消除此前选择的全局参数
        GlobalParam.remove();
        String actionId = evt.getActionId();
        BaseResult<TaxTaskEntity> taxTaskEntityRes = TaxTaskGuideViewHelper.getTaxTask(this.getView());
        TaxTaskEntity taxTaskEntity = taxTaskEntityRes.getData();
        TaxTaskGuideStepCaseInfo stepCaseInfo = TaxTaskGuideViewHelper.getStepCaseInfo(this.getView(), taxTaskEntity);
        Object returnData = evt.getReturnData();
        switch (actionId) {
            // Only the rollback tax-unit selection is handled here; other action ids are left to
            // the parent call above.
            case "selectTaxUnit:ROLLBACK_DECLARE": {
                // 撤销标记申报场景：验证所选纳税单位是否存在数据
                validateTaxUnitIsExistTaxData(taxTaskEntity, stepCaseInfo, returnData);
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected boolean isNeedRawData() {
        return false;
    }

    /**
     * @param result       对象集合
     * @param taxTaskEntity 当前任务
     * @param stepCaseInfo  步骤配置
     * @param msg           提示信息
     */
    private void validateListIsExistDataAndExecute(BatchResult<DynamicObject> result, TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo, String msg) {
        // A null result does nothing and shows no message.
        if (null != result) {
            int successSize = result.getSuccessResult().size();
            int failSize = result.getFailResult().size();
            // Nothing on either the success or the failure side means the chosen scope has no
            // rows, and the caller's own message is shown, which differs between the whole-list
            // and the selected-unit paths.
            if (0 == successSize && 0 == failSize) {
                this.getView().showErrorNotification(msg);
            } else {
                // 包含有已确认的个税数据
                if (ResultStatusEnum.WARN.getCode() == result.getStatus()) {
                    this.getView().showErrorNotification(ResManager.loadKDString("当前纳税单位中存在已确认的个税数据，不允许撤销标记申报。", "RollbackDeclareForTaxDataList_0", "sit-itc-formplugin"));
                } else {
                    // The validated batch goes into the rollback, and its outcome replaces result
                    // before it is reported.
                    result = TaxTaskGuideServiceHelper.rollbackDeclareData(taxTaskEntity, stepCaseInfo, result);
                    showResultMsgAfterOp(result, TaxTaskGuideOpEnum.ROLLBACK_DECLARE);
                }
            }
        }
    }

    /**
     * 选择纳税单位后，校验该纳税单位在当前列表中是否存在数据并执行撤销标记申报
     */
    public void validateTaxUnitIsExistTaxData(TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo, Object returnData) {
        // A dialog closed without a selection returns null, and nothing happens.
        if (returnData == null) {
            return;
        }
        // The returned value is converted to a Long tax unit id before validation.
        Long taxUnitId = (Long) ObjectConverter.convert(returnData, Long.class, true);
        BatchResult<DynamicObject> result = TaxTaskGuideServiceHelper.validateRollbackDeclare(taxTaskEntity, stepCaseInfo, taxUnitId);
        String msg = ResManager.loadKDString("所选纳税单位在当前列表中无记录。", "TaxTaskGuideStep3Plugin_10", "sit-itc-formplugin");
        validateListIsExistDataAndExecute(result, taxTaskEntity, stepCaseInfo, msg);
    }

    /**
     * 展示撤销标记申报前弹窗：
     * 当前没有可操作数据时提示用户，否则弹出选择纳税单位的确认框
     *
     * @param stepCaseInfo  当前步骤配置信息
     * @param taxTaskEntity 当前纳税任务
     */
    private void showConfirmForRollbackDeclare(TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo) {
        // Probes for a single tax data record; a null record means the step has nothing to roll
        // back, so no tax-unit dialog is shown.
        DynamicObject dynamicObject = TaxTaskGuideServiceHelper.queryStep4OneTaxData(taxTaskEntity, stepCaseInfo, null);
        if (null == dynamicObject) {
            this.getView().showTipNotification(ResManager.loadKDString("当前没有可操作的数据", "TaxTaskGuideStep2Plugin_5", "sit-itc-formplugin"));
            return;
        }
        // The follow-up for this operation runs in the ROLLBACK_DECLARE branches of
        // confirmCallBack and closedCallBack.
        showConfirmMsgForTaxUnit(taxTaskEntity, TaxTaskGuideOpEnum.ROLLBACK_DECLARE, ResManager.loadKDString("请选择要撤销标记申报的纳税单位", "TaxTaskGuideStep3Plugin_2", "sit-itc-formplugin"), stepCaseInfo);
    }

    /**
     * 确认后反馈执行
     *
     * @param opEnum 操作类型
     */
    private void doConfirm(TaxTaskGuideOpEnum opEnum) {
        BaseResult<TaxTaskEntity> taxTaskEntityRes = TaxTaskGuideViewHelper.getTaxTask(this.getView());
        TaxTaskEntity taxTaskEntity = taxTaskEntityRes.getData();
        TaxTaskGuideStepCaseInfo stepCaseInfo = TaxTaskGuideViewHelper.getStepCaseInfo(this.getView(), taxTaskEntity);
        // 是否选择
        boolean isSelect = Boolean.parseBoolean(this.getView().getPageCache().get("IS_SELECT"));
        List<?> taxDataIds;
        // With no rows selected, the server validates the whole step and returns the ids that may
        // be confirmed; any failure is shown and stops the operation.
        if (!isSelect) {
            BatchResult<Long> result = TaxTaskGuideServiceHelper.validateConfirm(taxTaskEntity, stepCaseInfo);
            if(!result.isSuccess()){
                showErrorMsg(result, opEnum);
                return;
            }
            taxDataIds = result.getSuccessResult();
        } else {
            // With rows selected, their primary keys are used as they are, and no server
            // validation happens on this path.
            BillList billList = this.getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            Object[] selectIds = selectedRows.getPrimaryKeyValues();
            taxDataIds = Arrays.asList(selectIds);
        }
        TaxGuideConfirmTask taxGuideConfirmTask = new TaxGuideConfirmTask(this.getView(), taxTaskEntity, stepCaseInfo, opEnum);
        taxGuideConfirmTask.addData(500, taxDataIds);
        // The task runs on the tax-task prepare and data-handling thread pools, and the call
        // returns one combined BatchResult.
        BatchResult<TaxDataSrcGroup<Long, DynamicObject>> confirmTaskResult =
                MultiThreadTaskExecutor.execute(taxGuideConfirmTask, true, SITThreadPoolFactory.getTaxtaskPrepareThreadPool(),
                        SITThreadPoolFactory.getTaxtaskHanddataThreadPool());
        // A failure is logged and shown as an error; a success is only logged, and this method
        // shows no notification for it.
        if (!confirmTaskResult.isSuccess()) {
            SITLogServiceHelper.addLog(getView(), opEnum.loadKDString(), confirmTaskResult.getMessage());
            this.getView().showErrorNotification(confirmTaskResult.getMessage());
            return;
        }
        // The message is the operation's display name followed by the localized "success" text.
        String msg = MessageFormat.format(ResManager.loadKDString("{0}成功", "TaxDataForStep70List_2", "sit-itc-formplugin"), opEnum.loadKDString());
        SITLogServiceHelper.addLog(getView(), opEnum.loadKDString(), msg);
    }

    /**
     * 弹出二次确认窗口
     *
     * @param stepCaseInfo  当前步骤配置信息
     * @param taxTaskEntity 当前任务信息
     */
    private void showConfirmMsgForConfirm(TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo, TaxTaskGuideOpEnum opEnum) {
        BillList billlist = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedIds = billlist.getSelectedRows();
        // Selected rows take priority, and only when none are selected is the whole list counted.
        int count = selectedIds.size();
        boolean isSelect = false;
        String msg = "";
        if (count != 0) {
            isSelect = true;
        }
        if (!isSelect) {
            count = billlist.queryBillDataCount();
            // An empty list gets a tip and no prompt, so IS_SELECT is not written either.
            if (count == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("当前没有可操作的数据", "TaxDataForStep70List_1", "sit-itc-formplugin"));
                return;
            }
        }
        // The flag has to be cached before the prompt, because doConfirm runs in a later request
        // and reads it back to choose between selected rows and the whole list.
        this.getView().getPageCache().put("IS_SELECT", String.valueOf(isSelect));
        // The callback id "confirm:" plus the op code is what confirmCallBack splits and routes.
        this.getView().showConfirm(opEnum.confirmMsgI18n(), MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                new ConfirmCallBackListener("confirm:" + opEnum.getCode(), this));
        // msg is never reassigned, so this WARN-status result always carries an empty message when
        // it is passed to the inherited showConfirmMsg.
        BatchResult<DynamicObject> result = new BatchResult<DynamicObject>(false, null).ofStatus(ResultStatusEnum.WARN.getCode()).ofMessage(msg);
        showConfirmMsg(result, TaxTaskGuideOpEnum.CONFIRM, taxTaskEntity, stepCaseInfo);
    }
}
