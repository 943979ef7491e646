/*
 * Handles the difference-report operation on the tax-data list. beforeDoOperation catches
 * VIEW_DIF_REPORT, cancels the platform operation and opens a difference list in the parent view
 * instead. First it counts matching itc_taxdata rows for the task, and it only opens the list when
 * at least one exists. Task type picks which configured DiffReportSwitcher is used. That switcher
 * supplies extra default filters for the count and decorates the filters and show parameters of
 * the opened list.
 */
package kd.sit.itc.formplugin.web.taskguide;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideViewHelper;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.api.StepSwitcher;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.business.handler.DiffReportSwitcher;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.TaxTaskTypeEnum;
import kd.sit.sitbp.common.util.BaseResult;

/**
 * 个税数据列表中，与查看差值明细相关的界面操作
 */
public final class TaxDataOpViewDiffRptplugin extends HRDataBaseList {

	private static final Log LOGGER = LogFactory.getLog(TaxDataOpViewDiffRptplugin.class);

	// 本插件支持的操作集合
	private static final Set<TaxTaskGuideOpEnum> OP_SUPPORTED = ImmutableSetUtil.of(TaxTaskGuideOpEnum.VIEW_DIF_REPORT);

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// An operation already cancelled by an earlier handler is left alone, so no report opens
		// after a failed check.
		if (args.isCancel()) {
			return;
		}
		FormOperate operate = (FormOperate)args.getSource();
		TaxTaskGuideOpEnum opEnum = TaxTaskGuideOpEnum.of(operate.getOperateKey());
		if (opEnum == null || !OP_SUPPORTED.contains(opEnum)) {
			return;
		}
		// 获取公共参数-最新任务快照
		BaseResult<TaxTaskEntity> taxTaskEntityRes = TaxTaskGuideViewHelper.getTaxTask(this.getView());
		TaxTaskEntity taxTaskEntity = taxTaskEntityRes.getData();
		switch (opEnum) {
			case VIEW_DIF_REPORT:
				// Cancelling stops the platform from running the operation itself; opening the
				// report below is the whole effect.
				args.setCancel(true);
				// 查看差值明细
				showFormOfDiffReport(taxTaskEntity,
						TaxTaskGuideViewHelper.getStepCaseInfo(getView(), taxTaskEntity));
				break;

			default:
				break;
		}
	}

	/**
	 * 查看差值明细
	 */
	protected void showFormOfDiffReport(TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo) {
		// 判断是否存在可展示的数据
		if (isHaveData(taxTaskEntity)) {
			// 构造打开参数
			ListShowParameter showParameter = new ListShowParameter();
			showParameter.setCustomParam("stepCode", stepCaseInfo.getStepCode());
			// 传递当前页面的默认页签
			showParameter.setCustomParam("defTab", getView().getFormShowParameter().getCustomParam("defTab"));
			// 传递当前页面的锁状态
			showParameter.setCustomParam("hasLock", getView().getFormShowParameter().getCustomParam("hasLock"));
			// 标题取父页面标题中从"-"开始的部分
			String title = "";
			// The title keeps the parent caption from its first dash on; a caption "A-B" gives
			// "-B". A blank caption, or one without a dash, leaves the title empty.
			String parentCaption = this.getView().getParentView().getFormShowParameter().getCaption();
			if (StringUtils.isNotBlank(parentCaption)) {
				int dashIndex = parentCaption.indexOf('-');
				if (dashIndex >= 0) {
					title = parentCaption.substring(dashIndex);
				}
			}
			showParameter.setCaption(ResManager.loadKDString("个税差值 {0}", "TaxDataOpViewDiffRptplugin_0",
					"sit-itc-formplugin", title));
			// 通过切换器选择对应的差值查看处理方式
			DiffReportSwitcher diffSwitcher = getDiffSwitcher(taxTaskEntity);
			// 通过切换器补充差值数据的过滤条件
			diffSwitcher.decorateFilterParameter(showParameter.getListFilterParameter().getQFilters(), taxTaskEntity);
			// 通过切换器补充显示参数
			diffSwitcher.decorateShowParameter(showParameter, taxTaskEntity);
			// 在父页面中打开
			this.getView().getParentView().showForm(showParameter);
			// The form was shown through the parent view while handling this child's request, so
			// the parent's pending actions are sent explicitly to reach the client.
			this.getView().sendFormAction(this.getView().getParentView());
		} else {
			// 不存在数据时，显示错误信息
			this.getView()
					.showErrorNotification(ResManager.loadKDString("当前个税任务没有差值。", "TaxDataOpViewDiffRptplugin_1",
							"sit-itc-formplugin"));
		}
	}

	/**
	 * 查询当前任务下是否存在可查看差值的个税数据
	 */
	public boolean isHaveData(TaxTaskEntity taxTaskEntity) {
		// Rows count when they belong to this task, have a status other than "E" and have a tax
		// file whose tax unit is one of the task's tax units. The switcher's default filters are
		// added with AND.
		QFilter filter = new QFilter("taxtask.id", "=", taxTaskEntity.getId());
		filter.and("status", "!=", "E");
		filter.and("taxfile.taxunit.id", "in", taxTaskEntity.getTaxUnitMap().keySet());
		DiffReportSwitcher diffSwitcher = getDiffSwitcher(taxTaskEntity);
		// 获取切换器的默认过滤条件
		List<QFilter> defaultFilter = diffSwitcher.getDefaultFilter();
		if (!CollectionUtils.isEmpty(defaultFilter)) {
			defaultFilter.forEach(filterItem -> filter.and(filterItem));
		}
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxdata");
		// Only the count is fetched; any positive count allows the report to open.
		int size = serviceHelper.count("itc_taxdata", new QFilter[] {filter});
		return size > 0;
	}

	/**
	 * 获取差值切换器，本地计算任务与其他任务使用不同配置
	 */
	private DiffReportSwitcher getDiffSwitcher(TaxTaskEntity taxTaskEntity) {
		String taxTaskType = taxTaskEntity.getTaxTaskType();
		String confKey;
		// Local-calculation tasks use the "diffreport" switcher configuration and all other types
		// use "diffreportofsimpe". The cast expects the configured instance to be a
		// DiffReportSwitcher.
		if (StringUtils.equals(taxTaskType, TaxTaskTypeEnum.LOCAL_CAL.getCode())) {
			confKey = "diffreport";
		} else {
			confKey = "diffreportofsimpe";
		}
		return (DiffReportSwitcher)StepSwitcher.getInstanceBy(confKey);
	}
}
