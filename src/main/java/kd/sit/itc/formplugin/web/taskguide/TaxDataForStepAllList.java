/*
 * Controls the buttons and pre-operation checks of a tax-data list page inside one step of a tax
 * task guide. beforeBindData loads the task named by the "taxTaskId" show parameter and writes it
 * back onto the show parameter as a JSON snapshot. It then enables or disables buttons depending
 * on whether the task has ended and whether "hasLock" is true. beforeDoOperation reads that
 * snapshot through TaxTaskGuideViewHelper, refreshes the list when the app cache flags the task as
 * changed, and cancels operations that an ended or unavailable task does not allow.
 * afterDoOperation turns the page-cache entry "dataOfPrevRequest" into a notice or a result
 * dialog. GlobalParam is cleared on initialize and in the finally blocks of both operation hooks,
 * so no state carries over between requests.
 */
package kd.sit.itc.formplugin.web.taskguide;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.sit.itc.business.taxtask.TaxTaskServiceHelper;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideViewHelper;
import kd.sit.itc.business.taxtaskguide.model.TaxTaskGuideCacheData;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.business.helper.SITLogServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITShowFormServiceHelper;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.ResultStatusEnum;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.GlobalParam;

/**
 * 个税数据列表插件，处理个税任务各步骤的通用操作。
 */
public final class TaxDataForStepAllList extends HRDataBaseList {
	private static final Log LOGGER = LogFactory.getLog(TaxDataForStepAllList.class);

	// 个税任务结束后不可用的按钮(按钮是否可用)
	protected static final String[] FORBIDDEN_OP_BTN_AFTER_TASK_END =
			{TaxTaskGuideOpEnum.REFER_ALL_SRC_DATA.getBtnFlag(),
					TaxTaskGuideOpEnum.ROLLBACK_REFER_SRC_DATA_BY_PERSON.getBtnFlag(),
					TaxTaskGuideOpEnum.ROLLBACK_REFER_SRC_DATA_BY_TASK.getBtnFlag(),
					TaxTaskGuideOpEnum.EXPORT_REPORT.getBtnFlag(),
					TaxTaskGuideOpEnum.ROLLBACK_EXPORT_REPORT.getBtnFlag(),
					TaxTaskGuideOpEnum.LOCK.getBtnFlag(),
					TaxTaskGuideOpEnum.ROLLBACK_LOCK_BY_PERSON.getBtnFlag(),
					TaxTaskGuideOpEnum.ROLLBACK_LOCK_BY_TASK.getBtnFlag(),
					TaxTaskGuideOpEnum.IMPORT.getBtnFlag(), TaxTaskGuideOpEnum.ROLLBACK_IMPORT.getBtnFlag(),
					TaxTaskGuideOpEnum.FEEDBACK.getBtnFlag(), TaxTaskGuideOpEnum.ROLLBACK_FEEDBACK.getBtnFlag(),
					TaxTaskGuideOpEnum.DECLARE.getBtnFlag(), TaxTaskGuideOpEnum.ROLLBACK_DECLARE.getBtnFlag(),
					TaxTaskGuideOpEnum.END.getBtnFlag(), "btn_rollbackrefersalary", "btn_rollbacklock",
					TaxTaskGuideOpEnum.CONFIRM.getBtnFlag(), TaxTaskGuideOpEnum.ROLLBACK_CONFIRM.getBtnFlag()};

	/**
	 * Enum form of the button array above, used by beforeDoOperation. The two literal button keys
	 * exist only in the array, so they are disabled on binding but never checked when an operation
	 * actually runs.
	 */
	protected static final Set<TaxTaskGuideOpEnum> FORBIDDEN_OP_AFTER_TASK_END = ImmutableSetUtil.of(
			TaxTaskGuideOpEnum.REFER_ALL_SRC_DATA, TaxTaskGuideOpEnum.ROLLBACK_REFER_SRC_DATA_BY_PERSON,
			TaxTaskGuideOpEnum.ROLLBACK_REFER_SRC_DATA_BY_TASK, TaxTaskGuideOpEnum.EXPORT_REPORT,
			TaxTaskGuideOpEnum.ROLLBACK_EXPORT_REPORT, TaxTaskGuideOpEnum.LOCK,
			TaxTaskGuideOpEnum.ROLLBACK_LOCK_BY_PERSON, TaxTaskGuideOpEnum.ROLLBACK_LOCK_BY_TASK,
			TaxTaskGuideOpEnum.IMPORT, TaxTaskGuideOpEnum.ROLLBACK_IMPORT, TaxTaskGuideOpEnum.FEEDBACK,
			TaxTaskGuideOpEnum.ROLLBACK_FEEDBACK, TaxTaskGuideOpEnum.DECLARE, TaxTaskGuideOpEnum.ROLLBACK_DECLARE,
			TaxTaskGuideOpEnum.END, TaxTaskGuideOpEnum.CONFIRM, TaxTaskGuideOpEnum.ROLLBACK_CONFIRM);

	// 未获得锁时不可进行的操作(按钮是否可用)
	protected static final String[] FORBIDDEN_OP_AFTER_MUTEX_LOCK = {TaxTaskGuideOpEnum.REFER_ALL_SRC_DATA.getBtnFlag(),
			TaxTaskGuideOpEnum.REFER_SPECIAL_SRC_DATA.getBtnFlag(),
			TaxTaskGuideOpEnum.ROLLBACK_REFER_SRC_DATA_BY_PERSON.getBtnFlag(),
			TaxTaskGuideOpEnum.ROLLBACK_REFER_SRC_DATA_BY_TASK.getBtnFlag(),
			TaxTaskGuideOpEnum.EXPORT_REPORT.getBtnFlag(),
			TaxTaskGuideOpEnum.ROLLBACK_EXPORT_REPORT.getBtnFlag(), TaxTaskGuideOpEnum.LOCK.getBtnFlag(),
			TaxTaskGuideOpEnum.ROLLBACK_LOCK_BY_PERSON.getBtnFlag(),
			TaxTaskGuideOpEnum.ROLLBACK_LOCK_BY_TASK.getBtnFlag(), TaxTaskGuideOpEnum.IMPORT.getBtnFlag(),
			TaxTaskGuideOpEnum.ROLLBACK_IMPORT.getBtnFlag(), TaxTaskGuideOpEnum.FEEDBACK.getBtnFlag(),
			TaxTaskGuideOpEnum.ROLLBACK_FEEDBACK.getBtnFlag(), TaxTaskGuideOpEnum.DECLARE.getBtnFlag(),
			TaxTaskGuideOpEnum.ROLLBACK_DECLARE.getBtnFlag(), TaxTaskGuideOpEnum.END.getBtnFlag(),
			TaxTaskGuideOpEnum.ROLLBACK_END.getBtnFlag(), "btn_more1", "btn_more2", "btn_more3", "btn_refresh1",
			"btn_refresh2", "btn_refresh3", "btn_exportbylist1", "btn_exportbylist2", "btn_exportbylist3",
			"btn_showexportresult1", "btn_showexportresult2", "btn_showexportresult3", "btn_rollbackrefersalary",
			TaxTaskGuideOpEnum.CONFIRM.getBtnFlag(), TaxTaskGuideOpEnum.ROLLBACK_CONFIRM.getBtnFlag()};

	@Override
	public void initialize() {
		super.initialize();
		// 移除上次操作遗留的缓存数据
		GlobalParam.remove();
	}

	@Override
	public void beforeBindData(EventObject eventObject) {
		super.beforeBindData(eventObject);
		FormShowParameter parameter = getView().getFormShowParameter();
		// The id is read as a Long. When it is null or empty, the method returns before any enable
		// or disable call, so the buttons keep the state set by the page design.
		Long taskId = (Long)parameter.getCustomParam("taxTaskId");
		if (ObjectUtils.isEmpty(taskId)) {
			return;
		}
		BaseResult<TaxTaskEntity> taxTaskRes = TaxTaskServiceHelper.loadTaxTaskEntity(taskId);
		// If the task cannot be loaded, the page shows the message and closes itself rather than
		// binding data without a task.
		if (!taxTaskRes.isSuccess()) {
			getView().showTipNotification(taxTaskRes.getMessage());
			getView().close();
			return;
		}
		TaxTaskEntity taxTask = taxTaskRes.getData();
		// 以json字符串的形式缓存公共参数-最新任务快照数据
		parameter.setCustomParam("taxTaskEntity", SerializationUtils.toJsonString(taxTask));
		// The show parameter must be cached again, or the snapshot set above is not kept for the
		// later requests that read it back in beforeDoOperation and showExportResult.
		getView().cacheFormShowParameter();
		// 判断个税任务是否已结束，即更新按钮可用性
		if (taxTask.isEnd()) {
			// Both branches set the state explicitly, so rebinding after the task's end state
			// changes brings the buttons back or takes them away.
			getView().setEnable(Boolean.FALSE, FORBIDDEN_OP_BTN_AFTER_TASK_END);
		} else {
			getView().setEnable(Boolean.TRUE, FORBIDDEN_OP_BTN_AFTER_TASK_END);
		}
		// 判断用户是否获取到锁，更新按钮可用性
		Boolean hasLock = (Boolean)parameter.getCustomParam("hasLock");
		// A missing flag counts as "no lock". This step only ever disables and runs after the
		// end-state step, so a button disabled for an ended task is not re-enabled here. The lock
		// is checked only for buttons; beforeDoOperation never reads "hasLock".
		if (hasLock == null || !hasLock) {
			getView().setEnable(Boolean.FALSE, FORBIDDEN_OP_AFTER_MUTEX_LOCK);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		try {
			// 每次点击按钮，移除上次操作遗留的缓存数据
			GlobalParam.remove();
			FormOperate operate = (FormOperate)args.getSource();
			// Operation keys that are not guide operations give null and pass through uncancelled,
			// without any task checks.
			TaxTaskGuideOpEnum opEnum = TaxTaskGuideOpEnum.of(operate.getOperateKey());
			if (opEnum == null) {
				return;
			}
			// 获取公共参数-最新任务快照
			BaseResult<TaxTaskEntity> taxTaskEntityRes = TaxTaskGuideViewHelper.getTaxTask(getView());
			// Without a task snapshot no rule can be checked, so the operation is cancelled.
			if (!taxTaskEntityRes.isSuccess()) {
				args.setCancel(true);
				getView().showErrorNotification(taxTaskEntityRes.getMessage());
				return;
			}
			// 任务被标记为已变更时，清除标记并刷新列表
			IAppCache appCache = AppCache.get("sitcs");
			// The flag is per task; for task id 100 the key is "TASK_CHANGED_100". It is removed
			// before the refresh, so only the first operation after a change triggers it, and that
			// operation still goes on to the checks below.
			String cacheKey = "TASK_CHANGED_" + taxTaskEntityRes.getData().getId();
			String changed = appCache.get(cacheKey, String.class);
			if (YesOrNoEnum.isYes(changed)) {
				appCache.remove(cacheKey);
				getView().invokeOperation("refresh");
			}
			// An ended task rejects any operation in the enum set, and the message names the
			// operation.
			if (taxTaskEntityRes.getData().isEnd() && FORBIDDEN_OP_AFTER_TASK_END.contains(opEnum)) {
				args.setCancel(true);
				getView()
						.showErrorNotification(ResManager.loadKDString("个税任务结束后不允许进行{0}操作", "TaxTaskGuidePlugin_4",
								"sit-itc-formplugin", opEnum.loadKDString()));
				return;
			}
			// 校验个税任务是否可用
			BatchResult<DynamicObject> result = commonValidate(taxTaskEntityRes.getData(), opEnum);
			// A failed commonValidate result cancels the operation and shows its message.
			// Subclasses can widen the rules by overriding commonValidate.
			if (!result.isSuccess()) {
				args.setCancel(true);
				getView().showErrorNotification(result.getMessage());
			}
		} finally {
			// This finally block also runs on every early return above, so GlobalParam is cleared
			// whatever path the check takes.
			GlobalParam.remove();
		}
	}

	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		try {
			String operateKey = afterDoOperationEventArgs.getOperateKey();
			PageCache pageCache = new PageCache(getView().getPageId());
			switch (operateKey) {
				case "afterprocessclose":
					// The list is refreshed before the result is shown, so the rows already
					// reflect the operation the message reports on.
					getView().invokeOperation("refresh");
					// 处理操作后的回调，展示操作结果
					TaxTaskGuideCacheData taxTaskGuideCacheData = SerializationUtils
							.fromJsonString(pageCache.get("dataOfPrevRequest"), TaxTaskGuideCacheData.class);
					// The result data comes from the previous request through the page cache.
					// showResultMsgAfterOp does nothing if the deserialized object is null.
					showResultMsgAfterOp(taxTaskGuideCacheData);
					break;

				case "showexportresult":
					// 查看导出结果
					showExportResult();
					break;

				case "clearcache":
					// The cache is cleared for the task id from the show parameter, not from the
					// JSON snapshot.
					Long taxTaskId = (Long)getView().getFormShowParameter().getCustomParam("taxTaskId");
					TaxTaskServiceHelper.clearCache(taxTaskId);
					break;
				default:
					break;
			}
		} finally {
			GlobalParam.remove();
		}
	}

	private TaxTaskGuideStepCaseInfo stepCaseInfo(TaxTaskEntity taskEntity) {
		return TaxTaskGuideViewHelper.getStepCaseInfo(getView(), taskEntity);
	}

	// 查看当前用户在本任务下的导出结果
	private void showExportResult() {
		BaseResult<TaxTaskEntity> taxTaskRes = TaxTaskGuideViewHelper.getTaxTask(getView());
		if (!taxTaskRes.isSuccess()) {
			getView().showErrorNotification(taxTaskRes.getMessage());
			return;
		}
		ListShowParameter param = new ListShowParameter();
		param.setBillFormId("bos_exportlog");
		param.setFormId("bos_list");
		param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// The business-object key is the entity key with the task id appended; task 100 gives
		// "itc_taxdata100".
		param.getListFilterParameter()
				.setFilter(new QFilter("bizobject", "=", "itc_taxdata" + taxTaskRes.getData().getId()));
		param.getListFilterParameter().getQFilters().add(new QFilter("creator.id", "=", RequestContext.get().getCurrUserId()));
		getView().showForm(param);
	}

	/**
	 * Returns a failed BatchResult with ERROR status and a localized message, or a successful one
	 * with null data. Availability is checked before the end state, so an unavailable task always
	 * reports the availability message. The second check looks for the operation's code in the
	 * button-flag array.
	 */
	protected BatchResult<DynamicObject> commonValidate(TaxTaskEntity taxTaskEntity, TaxTaskGuideOpEnum opEnum) {
		// 任务可用性校验
		if (!taxTaskEntity.isAvailable()) {
			return new BatchResult<DynamicObject>(false, null)
					.ofStatus(ResultStatusEnum.ERROR.getCode())
					.ofMessage(ResManager.loadKDString("任务处于不可用状态。", "TaxTaskGuideStepsPlugin_1",
							"sit-itc-formplugin"));
		}
		// 是否允许操作校验
		if (taxTaskEntity.isEnd() && Arrays.asList(FORBIDDEN_OP_BTN_AFTER_TASK_END).contains(opEnum.getCode())) {
			String opName = opEnum.loadKDString();
			return new BatchResult<DynamicObject>(false, null)
					.ofStatus(ResultStatusEnum.ERROR.getCode())
					.ofMessage(ResManager.loadKDString("任务结束后不允许执行{0}操作。", "TaxTaskGuideStepsPlugin_0",
							"sit-itc-formplugin", opName));
		}
		return new BatchResult<DynamicObject>(true, null);
	}

	/**
	 * 展示操作结果
	 *
	 * @param taskGuideCacheData
	 *            操作执行后的缓存对象
	 */
	public void showResultMsgAfterOp(TaxTaskGuideCacheData taskGuideCacheData) {
		// A null object, for example when the page cache held nothing, shows no message at all.
		if (taskGuideCacheData == null) {
			return;
		}
		String opName = taskGuideCacheData.getOpName();
		TaxTaskGuideOpEnum opEnum = TaxTaskGuideOpEnum.of(opName);
		// 导出报表操作不显示结果
		if (TaxTaskGuideOpEnum.EXPORT_REPORT == opEnum) {
			return;
		}
		// 若任务执行发生致命问题，弹出错误消息
		if (!taskGuideCacheData.isToContinue()) {
			// A fatal result skips the counting and shows only the fatal message, through the
			// overridable showErrorMsg.
			showErrorMsg(taskGuideCacheData.getFatalMsg(), opEnum);
			return;
		}
		//// 根据操作的任务数据的状态，展示操作结果
		int successSize = 0;
		int failSize = 0;
		Map<Integer, List<Long>> statusIdMap = taskGuideCacheData.getStatusIdMap();
		// Every status key at or above the ERROR code counts as a failure, and every key below it
		// counts as a success. For example, ids [1,2] under ERROR and [3,4,5] under a lower code
		// give failSize 2, successSize 3 and totalSize 5.
		for (Map.Entry<Integer, List<Long>> entry : statusIdMap.entrySet()) {
			if (entry.getKey() >= ResultStatusEnum.ERROR.getCode()) {
				failSize += entry.getValue().size();
			} else {
				successSize += entry.getValue().size();
			}
		}
		int totalSize = successSize + failSize;
		//// 弹出结果消息
		Map<Long, String> idMsgMap = taskGuideCacheData.getIdMsgMap();
		// 没有明细消息时，弹出主要消息即可。
		if (CollectionUtils.isEmpty(idMsgMap)) {
			// With no per-record messages, the notice reports totalSize as the success count and
			// writes the same text to the operation log.
			String msg = ResManager.loadKDString("{0}操作完成，成功{1}条。", "TaxTaskGuideStep1Plugin_3",
					"sit-itc-formplugin", opEnum.loadKDString(), totalSize);
			getView().showSuccessNotification(msg);
			SITLogServiceHelper.addLog(getView(), opEnum.loadKDString(), msg);
			return;
		}
		String title;
		// For DECLARE the title reports only the failure count, and this title is not written to
		// the operation log; every other operation logs its title.
		if (TaxTaskGuideOpEnum.DECLARE == opEnum) {
			title = ResManager.loadKDString("{0}失败，{1}条记录不符合条件：", "TaxTaskGuideStep1Plugin_10",
					"sit-itc-formplugin", opEnum.loadKDString(), failSize);
		} else {
			title = ResManager.loadKDString("{0}操作完成，共{1}条，成功{2}条，失败{3}条", "TaxTaskGuideStep1Plugin_6",
					"sit-itc-formplugin", opEnum.loadKDString(), totalSize, successSize, failSize);
			SITLogServiceHelper.addLog(getView(), opEnum.loadKDString(), title);
		}
		FormShowParameter parameter =
				SITShowFormServiceHelper.getOperationResultParameter(opEnum.loadKDString(), title,
						new ArrayList<>(idMsgMap.values()));
		// The dialog's close callback key is "AfterOp" plus the operation code, so a close handler
		// can tell which operation produced the dialog.
		parameter.setCloseCallBack(new CloseCallBack(this, "AfterOp" + opEnum.getCode()));
		getView().showForm(parameter);
	}

	/**
	 * Protected hook for showing a fatal message; this version only shows a tip notification and
	 * does not log.
	 */
	protected void showErrorMsg(String message, TaxTaskGuideOpEnum opEnum) {
		// 展示到页面上即可
		getView().showTipNotification(message);
	}
}
