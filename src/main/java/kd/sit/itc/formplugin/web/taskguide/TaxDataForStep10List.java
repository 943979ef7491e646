/*
 * Backs a tax-task wizard list that shows tax data basic records (itc_taxdatabasic) of the tax
 * task read from the parent view, split into changed, unchanged and all tabs. The list query is
 * narrowed in setFilter by task, status and tab, and columns, filter fields and buttons are
 * trimmed per tab. Switching tabs clears the stored list filters and refreshes the list, so
 * setFilter rebuilds the query for the new tab. Filter values are kept in the page cache between
 * filter container inits. Exports run asynchronously, and the export-details view lists export
 * logs keyed by entity, task id and tab.
 */
package kd.sit.itc.formplugin.web.taskguide;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.filter.FilterField;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideViewFilter;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideViewHelper;
import kd.sit.itc.business.taxtaskguide.task.TaskGuideStep0RawDataDownLoadTask;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.business.servicehelper.SitDataServiceHelper;
import kd.sit.sitbp.business.threadpool.SITThreadPoolFactory;
import kd.sit.sitbp.common.cache.SITPageCache;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.DataEditStatusEnum;
import kd.sit.sitbp.common.model.PropertiesQueryInfo;
import kd.sit.sitbp.common.model.TaxFileInfoServiceFactory;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.async.MultiThreadTaskExecutor;
import kd.sit.sitbp.common.util.async.enums.MultiThreadCase;
import kd.sit.sitbp.formplugin.web.SITDataBaseList;

/**
 * @Description: 任务向导第十步：人员报送列表
 */
public final class TaxDataForStep10List extends SITDataBaseList implements TabSelectListener, FilterContainerInitListener {
    /**
     * Used only for timing logs that record a start time in milliseconds and the elapsed cost.
     */
    private static final Log LOGGER = LogFactory.getLog(TaxDataForStep10List.class);

    /**
     * Page cache key for a map from filter field name to its list of selected values.
     */
    private static final String GLOBAL_FILTER = "global_filter";
    private static final String EXPORT_DECLARE_AND_MARK = "exportdeclareandmark";    //导出申报并标记申报状态
    private static final String UNMARK_DECLARE_STATUS = "unmarkdeclarestatus";       //取消申报状态标记
    private static final String BTN_EXPORT_DECLARE = "btn_exportdeclare";            //导出申报

    /**
     * Tab keys of the tabap control; getCurrentTab falls back to CHANGED_TAB when the control
     * reports an empty key.
     */
    private static final String CHANGED_TAB = "changedtab";
    private static final String UNCHANGED_TAB = "unchangedtab";
    private static final String ALL_TAB = "alltab";

    /**
     * Operation keys that afterBindData disables whenever the custom param hasLock is missing or
     * false.
     */
    private static final String[] FORBIDDEN_OP_AFTER_MUTEX_LOCK = new String[]{
            EXPORT_DECLARE_AND_MARK,
            "exportdeclare",
            "exportdetails_declare",
            UNMARK_DECLARE_STATUS,
            "updatepersonfile",
            BTN_EXPORT_DECLARE
    };

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Registering here makes tabSelected run on every tab switch.
        Tab tab = getView().getControl("tabap");
        tab.addTabSelectListener(this);
    }

    @Override
    public void initialize() {
        long startTime = System.currentTimeMillis();
        LOGGER.info("kd.sit.itc.formplugin.web.taskguide.TaxDataForStep10List.initialize starttime:{}", startTime);
        super.initialize();

        FilterContainer filterContainer = getControl("filtercontainerap");
        if (null != filterContainer) {
            filterContainer.addFilterContainerInitListener(this);
        }
        LOGGER.info("kd.sit.itc.formplugin.web.taskguide.TaxDataForStep10List.initialize cost:{}", System.currentTimeMillis() - startTime);
    }


    /**
     * Trims filter fields for the current tab, restores filter values cached on the previous init,
     * then caches the current control filters for the next init.
     */
    public void filterContainerInit(FilterContainerInitEvent evt) {
        long startTime = System.currentTimeMillis();
        LOGGER.info("kd.sit.itc.formplugin.web.taskguide.TaxDataForStep10List.filterContainerInit starttime:{}", startTime);

        List<FilterColumn> commonFilterColumns = evt.getCommonFilterColumns();
        List<FilterColumn> schemeFilterColumns = evt.getSchemeFilterColumns();
        String currentTab = this.getCurrentTab();

        SchemeFilterColumn declareStatusColumn = new SchemeFilterColumn("taxfile.declarestatus");   // 申报状态
        SchemeFilterColumn changeTypeColumn = new SchemeFilterColumn("changetype");                 // 变动标记

        // The changed tab, which also covers an empty key through getCurrentTab, keeps both
        // declare status and change type.
        switch (currentTab) {
            case UNCHANGED_TAB:
                // 未变动，不需要申报状态及变动标记
                commonFilterColumns.remove(evt.getFilterColumn("taxfile.declarestatus"));
                commonFilterColumns.remove(evt.getFilterColumn("changetype"));
                schemeFilterColumns.remove(declareStatusColumn);
                schemeFilterColumns.remove(changeTypeColumn);
                break;
            case ALL_TAB:
                // 全部，不需要变动标记
                commonFilterColumns.remove(evt.getFilterColumn("changetype"));
                schemeFilterColumns.remove(changeTypeColumn);
                break;
            default:
                break;
        }

        // 获取缓存中存在的查询项值，如果有，则设置显示到界面上
        HRPageCache pageCache = new HRPageCache(this.getView());
        // Cached values become default values of the common columns with the same field name; a
        // column whose cached list is empty keeps its own defaults.
        Map<String, List<Object>> cacheFilterMap = pageCache.get(GLOBAL_FILTER, Map.class);
        if (!CollectionUtils.isEmpty(cacheFilterMap)){
            for (FilterColumn commonFilterColumn : commonFilterColumns) {
                FilterField filterField = commonFilterColumn.getFilterField();
                List<Object> values =cacheFilterMap.get(filterField.getFieldName());
                if (!CollectionUtils.isEmpty(values)){
                    commonFilterColumn.setDefaultValues(values);
                }
            }
        }

        // This runs after the restore, so the defaults above come from the previous init and the
        // map written here overwrites it.
        ControlFilters filters = this.getControlFilters();
        if (null != filters) {
            // 缓存控件中设置的过滤项
            Map<String, ControlFilter> filtersMap = filters.getFilters();
            Map<String, List<Object>> filterValueMap = new HashMap<>(16);
            for (Map.Entry<String, ControlFilter> entry : filtersMap.entrySet()) {
                filterValueMap.put(entry.getKey(), entry.getValue().getValue());
            }
            pageCache.put(GLOBAL_FILTER, filterValueMap);
        }

        // 设置标题
        ListShowParameter listShowParameter = (ListShowParameter)getView().getFormShowParameter();
        // The caption may have been changed by setCaptionByTab, so it is set back to the list's
        // own title here.
        listShowParameter.setCaption(ResManager.loadKDString("人员报送", "TaxFileTreeList4GuidePlugin_3", "sit-itc-formplugin"));
        // Caches the modified show parameter so the new caption is kept for later requests.
        getView().cacheFormShowParameter();
        LOGGER.info("kd.sit.itc.formplugin.web.taskguide.TaxDataForStep10List.filterContainerInit cost:{}", System.currentTimeMillis() - startTime);
    }


    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        // Clears filters left from the previous tab, so that only setFilter's conditions for the
        // new tab apply after the refresh.
        listShowParameter.getListFilterParameter().getQFilters().clear();
        BillList billList = this.getControl("billlistap");
        if (null != billList) {
            billList.refresh();
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        String currentTab = this.getCurrentTab();
        List<IListColumn> columns = args.getListColumns();
        // Change type is only meaningful on the changed tab; on the all or unchanged tab the
        // column is dropped.
        if (!HRStringUtils.equals(CHANGED_TAB, currentTab)) {
            IListColumn changeTypeColumn = args.getListColumn("changetype");
            columns.remove(changeTypeColumn);
        }
    }


    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Cancels the default hyperlink handling and instead opens the row's tax file read-only.
        args.setCancel(true);

        // 查找当前行数据
        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        // The focused row's primary key is the itc_taxdatabasic id, used to load the record with
        // its taxfile reference.
        Long taxDataBasicId = (Long) billList.getFocusRowPkId();
        QFilter idFilter = new QFilter("id", "=", taxDataBasicId);
        DynamicObject taxDataBasicDy = SitDataServiceHelper.commonQueryOne(new PropertiesQueryInfo("itc_taxdatabasic"), new QFilter[] { idFilter });
        DynamicObject taxFile = taxDataBasicDy.getDynamicObject("taxfile");

        // 记录原始数据基础表ID
        SITPageCache pageCache = new SITPageCache(this.getView());
        // The key joins the prefix and the tax file id, e.g. tax file 1001 gives
        // "taxDataBasicForOpenTaxFile1001", and the value is the basic record id.
        pageCache.put("taxDataBasicForOpenTaxFile" + taxFile.getLong("id"), taxDataBasicDy.getLong("id"));
        TaxFileInfoServiceFactory.openTaxFile(taxFile, DataEditStatusEnum.READ_ONLY, this.getView(), 0L);
    }


    @Override
    public void setFilter(SetFilterEvent evt) {
        super.setFilter(evt);
        // 控制只看到当前税务任务对应的数据
        List<QFilter> qFilters = evt.getQFilters();
        TaxTaskEntity taxTask = this.getTaxTask();
        // With no tax task an always-false condition is added, so the list shows no rows.
        if (taxTask == null) {
            qFilters.add(new QFilter("1", "=", "2"));
            return;
        }

        Tab tab = this.getControl("tabap");
        // The raw tab key is used here without the fallback; an empty key matches neither branch,
        // so only the task and status conditions apply.
        String currentTab = tab.getCurrentTab();
        QFilter qFilter = new QFilter("taxtask", "=", taxTask.getId());
        qFilter.and(new QFilter("status", "=", "C"));
        // Changed tab: change type other than "0"; unchanged tab: exactly "0"; all tab: no change
        // type condition.
        if (CHANGED_TAB.equals(currentTab)) {
            qFilter.and(new QFilter("changetype", "!=", "0"));
        } else if (UNCHANGED_TAB.equals(currentTab)) {
            qFilter.and(new QFilter("changetype", "=", "0"));
        }

        qFilters.add(qFilter);

        // Employee and tax file conditions for the task are appended after the task condition, so
        // all entries in the list must hold.
        TaxTaskGuideViewFilter.setEmployeeFilter(qFilters, taxTask.getId());
        TaxTaskGuideViewFilter.setTaxFileFilter(qFilters, "itc_taxdatabasic", taxTask.getId());
        // Rows are ordered by tax unit name and then by tax file number.
        evt.setOrderBy("taxunit.name asc,taxfile.number asc");
    }


    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // Lets the helper adjust the search's scheme filter for the current task id; without a
        // task the list's own filter already shows no rows.
        TaxTaskEntity taxTask = this.getTaxTask();
        if (taxTask != null) {
            TaxTaskGuideViewFilter.setSchemeFilter(args, taxTask.getId());
        }
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // hasLock is a custom param set by the opener; null counts as having no lock.
        Boolean hasLock = (Boolean) parameter.getCustomParam("hasLock");

        //没有互斥锁时，禁用相关操作按钮
        if (hasLock == null || !hasLock) {
            this.getView().setEnable(Boolean.FALSE, FORBIDDEN_OP_AFTER_MUTEX_LOCK);
        }

        long startTime = System.currentTimeMillis();
        LOGGER.info("kd.sit.itc.formplugin.web.taskguide.TaxDataForStep10List.rebuildTabButton starttime:{}", startTime);
        // Button visibility depends on the tab, so it is rebuilt after every bind, including the
        // refresh after a tab switch.
        this.rebuildTabButton();
        LOGGER.info("kd.sit.itc.formplugin.web.taskguide.TaxDataForStep10List.rebuildTabButton cost:{}", System.currentTimeMillis() -startTime);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();

        // 关闭操作时
        if ("donothing_close".equals(operateKey)) {
            // 关闭父级弹框界面
            IFormView parentView = this.getView().getParentView();
            if (parentView != null) {
                parentView.close();
                // Sends the parent's pending close action with this view's response so the client
                // applies it.
                getView().sendFormAction(parentView);

                // 刷新税务任务列表
                IFormView taxTaskListView = parentView.getParentView();
                // The grandparent may be absent, so the refresh only runs when the view exists.
                if (!ObjectUtils.isEmpty(taxTaskListView)) {
                    taxTaskListView.invokeOperation("refresh");
                    getView().sendFormAction(taxTaskListView);
                }
            }
        }

        // 导出完成后修改标题
        if ("exportlistbyselectfields".equals(operateKey) || "exportdetails".equals(operateKey)) {
            ListShowParameter listShowParameter = (ListShowParameter)getView().getFormShowParameter();
            listShowParameter.setCaption(ResManager.loadKDString("人员报送", "TaxFileTreeList4GuidePlugin_3", "sit-itc-formplugin"));
            getView().cacheFormShowParameter();
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        long startTime = System.currentTimeMillis();
        LOGGER.info("kd.sit.itc.formplugin.web.taskguide.TaxDataForStep10List.beforeCreateListDataProvider starttime:{}", startTime);
        super.beforeCreateListDataProvider(args);

        // 使用自定义的数据提供者
        args.setListDataProvider(new TaxDataForStep10List.TaxDataProviderImpl());
        LOGGER.info("kd.sit.itc.formplugin.web.taskguide.TaxDataForStep10List.beforeCreateListDataProvider cost:{}", System.currentTimeMillis() - startTime);
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();

        // 导出列表
        if ("exportlistbyselectfields".equals(operateKey)) {
            args.setCancel(true);
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            int total;
            if (CollectionUtils.isEmpty(selectedRows)) {
                total = billList.queryBillDataCount();
            } else {
                total = selectedRows.size();
            }
            // args is already canceled, so returning here only shows the tip and starts no task.
            if (total == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("暂无数据可以导出。", "TaxDataDiffReportList_4", "sit-itc-formplugin"));
                return;
            }

            // 校验任务
            TaxTaskEntity taxTask = this.getTaxTask();
            // Without a tax task no export task is built.
            if (taxTask == null) {
                args.setCancel(true);
                return;
            }

            // 异步执行导出任务
            TaskGuideStep0RawDataDownLoadTask task = new TaskGuideStep0RawDataDownLoadTask(taxTask, billList);
            task.setHandleCase(MultiThreadCase.BY_ACTION);
            String dataKey = ResManager.loadKDString("列表数据", "TaxTaskGuidePlugin_9", "sit-itc-formplugin");
            // The data set is registered under a localized name with the computed total and keyed
            // by the current request's trace id.
            task.addData(dataKey, total, 500, 1).ofKey(RequestContext.get().getTraceId());
            // Runs the task on the export prepare pool and the export data-handling pool.
            MultiThreadTaskExecutor.execute(task, true, SITThreadPoolFactory.getExportPrepareThreadPool(), SITThreadPoolFactory.getExportHanddataThreadPool());
        }

        // 导出明细
        if ("exportdetails".equals(operateKey)) {
            // Export details opens the export log list instead of running the built-in operation.
            args.setCancel(true);
            this.showExportResult();
        }
    }


    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        String fieldName = args.getFieldName();
        // Adds extra conditions to the F7 lookup behind some filter fields; other fields keep
        // their default lookup.
        switch (fieldName) {
            case "taxfile.empgroup.name":
                List<QFilter> empGroupFilters = args.getQfilters();
                this.addEmpGroupFilter(empGroupFilters);
                break;
            case "org.name":
                List<QFilter> orgFilters = args.getQfilters();
                this.addOrgFilter(orgFilters);
                break;
            case "taxfile.number":
                // 个税档案编号按组织权限过滤
                List<QFilter> numberFilters = args.getQfilters();
                // Tax file numbers are limited by organization permission for the app id that
                // getCheckRightAppId returns.
                TaxTaskGuideViewFilter.addOrgFilterForTaxFile(numberFilters, getCheckRightAppId("17/+CT1QBPNP"));
                break;
            default:
                break;
        }
    }


    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        // Applies to filter column values the same employee group and organization rules as the F7
        // lookup; tax file number has no rule here.
        if ("taxfile.empgroup.name".equals(fieldName)) {
            List<QFilter> empGroupFilters = args.getQFilters();
            this.addEmpGroupFilter(empGroupFilters);
        }
        if ("org.name".equals(fieldName)) {
            List<QFilter> orgFilter = args.getQFilters();
            this.addOrgFilter(orgFilter);
        }
    }

    private void showTab() {
        LOGGER.info("kd.sit.itc.formplugin.web.taskguide.TaxDataForStep10List.showTab starttime:{}", System.currentTimeMillis());
        this.getView().invokeOperation("refresh");
    }

    /**
     * Changed tab shows export-and-mark, unmark and update person file and hides plain export; all
     * tab hides only export-and-mark; unchanged tab hides all four; any other key leaves
     * visibility as it is.
     */
    private void rebuildTabButton() {
        Tab tab = getView().getControl("tabap");
        String currentTab = tab.getCurrentTab();
        switch (currentTab){
            case CHANGED_TAB:
                getView().setVisible(Boolean.TRUE, EXPORT_DECLARE_AND_MARK);
                getView().setVisible(Boolean.TRUE, UNMARK_DECLARE_STATUS);
                getView().setVisible(Boolean.TRUE, "updatepersonfile");
                getView().setVisible(Boolean.FALSE, BTN_EXPORT_DECLARE);
                break;
            case ALL_TAB:
                getView().setVisible(Boolean.FALSE, EXPORT_DECLARE_AND_MARK);
                getView().setVisible(Boolean.TRUE, UNMARK_DECLARE_STATUS);
                getView().setVisible(Boolean.TRUE, "updatepersonfile");
                getView().setVisible(Boolean.TRUE, BTN_EXPORT_DECLARE);
                break;
            case UNCHANGED_TAB:
                getView().setVisible(Boolean.FALSE, EXPORT_DECLARE_AND_MARK);
                getView().setVisible(Boolean.FALSE, UNMARK_DECLARE_STATUS);
                getView().setVisible(Boolean.FALSE, "updatepersonfile");
                getView().setVisible(Boolean.FALSE, BTN_EXPORT_DECLARE);
                break;
            default:
                break;
        }
    }

    /**
     * 从父级视图获取税务任务
     *
     * @return 税务任务实体对象
     */
    private TaxTaskEntity getTaxTask() {
        // The task is resolved from the parent view, and getData may return null, which every
        // caller here checks.
        IFormView view = this.getView().getParentView();
        BaseResult<TaxTaskEntity> taxTaskRes = TaxTaskGuideViewHelper.getTaxTask(view);
        return taxTaskRes.getData();
    }

    private String getCurrentTab() {
        Tab tab = getControl("tabap");
        String currentTab = tab.getCurrentTab();
        // An empty key is treated as the changed tab.
        return StringUtils.isEmpty(currentTab) ? CHANGED_TAB : currentTab;
    }

    private void showExportResult() {
        TaxTaskEntity taxTaskEntity = getTaxTask();
        if (taxTaskEntity == null) {
            return;
        }
        // 按业务对象和当前用户过滤导出日志
        Tab tab = getControl("tabap");
        String currentTab = tab.getCurrentTab();
        // Export logs are told apart by entity, task and tab, e.g. task 88 on the all tab gives
        // "itc_taxdatabasic88alltab".
        String bizObject = "itc_taxdatabasic" + taxTaskEntity.getId() + currentTab;
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("bos_exportlog");
        param.setFormId("bos_list");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Restricts the log list to this task and tab and to entries created by the current user.
        param.getListFilterParameter().setFilter(new QFilter("bizobject", "=", bizObject));
        param.getListFilterParameter().getQFilters().add(new QFilter("creator.id", "=", RequestContext.get().getCurrUserId()));
        // 设置标题
        param.setCaption(this.setCaptionByTab());
        getView().showForm(param);
    }

    /**
     * 根据不同的tab页设置不同的标签
     *
     * @return 标签
     */
    private String setCaptionByTab() {
        Tab tab = getControl("tabap");
        String currentTab = tab.getCurrentTab();
        // Stays null when the tab key matches none of the three tabs, and is then returned as
        // null.
        String caption = null;
        if (CHANGED_TAB.equals(currentTab)) {
            // In each branch this view's caption is also set and cached before the same text is
            // returned.
            ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
            caption = ResManager.loadKDString("本期变动", "TaxFileTreeList4GuidePlugin_0", "sit-itc-formplugin");
            listShowParameter.setCaption(caption);
            getView().cacheFormShowParameter();
        } else if (UNCHANGED_TAB.equals(currentTab)) {
            ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
            caption = ResManager.loadKDString("未变动", "TaxFileTreeList4GuidePlugin_1", "sit-itc-formplugin");
            listShowParameter.setCaption(caption);
            getView().cacheFormShowParameter();
        } else if (ALL_TAB.equals(currentTab)) {
            ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
            caption = ResManager.loadKDString("全部", "TaxFileTreeList4GuidePlugin_2", "sit-itc-formplugin");
            listShowParameter.setCaption(caption);
            getView().cacheFormShowParameter();
        }
        return caption;
    }

    /**
     * Inner provider, so it can reach the outer view's page cache.
     */
    private class TaxDataProviderImpl extends ListDataProvider {

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // Caches the provider's filter and order by in the page cache before the requested
            // page is loaded.
            TaxTaskGuideViewHelper.cacheFilterAndOrderBy(this, TaxDataForStep10List.this.getView().getPageCache());
            return super.getData(start, limit);
        }

        @Override
        protected boolean isOnlyPK4SelectedAllRows() {
            return true;
        }
    }

    private void addOrgFilter(List<QFilter> originalFilters) {

    }

    private void addEmpGroupFilter(List<QFilter> originalFilters) {
        // Limits groups to those registered for app "itc"; for non-super users a second condition
        // limits them further to groups permitted on itc_taxfile, so both must hold.
        List<Long> empGroupIds = SITPermissionServiceHelper.getEmpgroupByAppNumber("itc");
        QFilter qFilter = new QFilter("id", "in", empGroupIds);
        originalFilters.add(qFilter);

        if (!SITPermissionServiceHelper.isSuperUser()) {
            // 过滤出有权限的人员组集合
            Set<Long> empGrpIds = SITPermissionServiceHelper.getEmpgrpSetByPermItem(this.getCheckRightAppId("17/+CT1QBPNP"),
                    "itc_taxfile", "47150e89000000ac");
            // A null permitted set adds no second condition, leaving only the app-level group
            // list.
            if (empGrpIds != null) {
                QFilter empGroupFilter = new QFilter("id", "in", empGrpIds);
                originalFilters.add(empGroupFilter);
            }
        }
    }
}
