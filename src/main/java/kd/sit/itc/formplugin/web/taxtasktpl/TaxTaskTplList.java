/*
 * Task template list plugin. It hides the view-log button on the history version list page and
 * limits the tax unit picker to units the current user may access, unless that user is a super
 * user. When the view-log operation finishes, it opens the task log list in a new main tab. That
 * list is filtered by the template ids selected in the billlistap grid, or shows every log when
 * nothing is selected.
 */
package kd.sit.itc.formplugin.web.taxtasktpl;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.constants.history.HisPageEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.formplugin.web.SITDataBaseList;

/**
 *
 * 报税任务模板列表
 *
 */
public final class TaxTaskTplList extends SITDataBaseList {

	/**
	 * Key of the toolbar item that is hidden on the version list page.
	 */
	private static final String VIEW_LOG = "baritemap1";
	/**
	 * Operation key that afterDoOperation answers by opening the log list.
	 */
	private static final String OP_VIEWLOG = "donothing_viewlog";

	@Override
	public void beforeBindData(final EventObject evt) {
		super.beforeBindData(evt);
		final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		/**
		 * 历史版本列表页隐藏查看日志按钮
		 */
		final String hisPage = (String) customParams.get("hisPage");
		// Any other hisPage value, including none, leaves the button visible.
		if (HRStringUtils.equals(HisPageEnum.VERSION_LIST_PAGE.getPage(), hisPage)) {
			this.getView().setVisible(Boolean.FALSE, VIEW_LOG);
		}
	}

	@Override
	public void filterContainerBeforeF7Select(final BeforeFilterF7SelectEvent args) {
		final String identityString = args.getRefEntityId();
		// 非超级用户选择纳税单位时，按权限过滤F7
		if ("hbss_taxunit".equals(identityString) && !SITPermissionServiceHelper.isSuperUser()) {
			// 获取当前用户有权限的纳税单位id集合
			final Set<Long> taxUnitIds = SITPermissionServiceHelper.getTaxUnitSetByPermItem(RequestContext.get().getCurrUserId(),
					this.getCheckRightAppId("17/+CT1QBPNP"), "itc_taxtasktpl", "47150e89000000ac");
			// A null set adds no filter, so the picker is then not narrowed by permission.
			if (Objects.nonNull(taxUnitIds)) {
				final QFilter qFilter = new QFilter("id", "in", taxUnitIds);
				final List<QFilter> qfilters = args.getQfilters();
				qfilters.add(qFilter);
				args.setQfilters(qfilters);
			}
		}
	}

	@Override
	public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
	}

	@Override
	public void afterDoOperation(final AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		final String operateKey = args.getOperateKey();
		// The log list opens only when an operation result exists; without a result the view-log
		// key does nothing.
		if (args.getOperationResult() != null) {
			switch (operateKey) {
			case OP_VIEWLOG:
				this.showTplNewLog();
				break;

			default:
				break;
			}
		}
	}

	/**
	 * 打开任务日志列表
	 */
	private void showTplNewLog() {
		final ListShowParameter showParameter = new ListShowParameter();
		showParameter.setHasRight(true);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setFormId("bos_list");
		showParameter.setBillFormId("itc_taxtasknewlog");
		final List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
		final BillList billList = this.getControl("billlistap");
		final ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		// With templates 101 and 102 selected, for example, the log list receives the filter
		// taxtasktpl.id in (101, 102).
		if (!CollectionUtils.isEmpty(selectedRows)) {
			final List<Object> ids = Arrays.asList(selectedRows.getPrimaryKeyValues());
			final QFilter filter = new QFilter("taxtasktpl.id", "in", ids);
			qFilters.add(filter);
		} else {
			// With no selection, the always-true filter 1 = 1 is added, so every task log is
			// listed.
			final QFilter filter = new QFilter("1", "=", 1);
			qFilters.add(filter);
		}
		this.getView().showForm(showParameter);
	}

}
