/*
 * Base of the tax data lists of a tax task guide step that run their own operations (Step 70). It
 * sits beside TaxDataForStepAllList, the common plugin on the same list, which does the task checks.
 * - Rows: the task's tax data (itc_taxdata of the list's task, status other than E, tax units of the
 *   task); with isNeedRawData only persons whose raw data (itc_taxdatabasic, status C) the task has;
 *   with tabs, the rows of the current tab's group (tabFilterKey() = the tab's id). A list without a
 *   task (taxTaskId / taxTaskEntity) keeps only its own filters.
 * - Tabs: getTabPage gives the list's tab pages (tab "tabap"), none by default; tabPageFromGroup
 *   gives one page "group<id>" per tax category group in the task's data; a tab switch refreshes.
 * - Prompts: the operation, task and step a prompt refers to are kept in the page cache under
 *   "dataOfPrevRequest"; answers come back as "confirm:<op code>" (Yes proceeds) or, from the
 *   tax-unit dialog (itc_taxunitselect, for a task with several units), "selectTaxUnit:<op name>".
 * - Results: no failures show a success notice, else the operation-result dialog ("AfterOp<code>",
 *   which refreshes the list when closed); both are logged.
 */
package kd.sit.itc.formplugin.web.taskguide;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.Map;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.sit.itc.business.taxtask.TaxTaskServiceHelper;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideServiceHelper;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideViewHelper;
import kd.sit.itc.business.taxtaskguide.model.TaxTaskGuideCacheData;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.business.helper.SITLogServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITShowFormServiceHelper;
import kd.sit.sitbp.common.cache.SITPageCache;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.ResultStatusEnum;
import kd.sit.sitbp.common.util.BatchResult;

public abstract class TaxDataForStepsList extends HRDataBaseList implements TabSelectListener {

    private static final String TAB_KEY = "tabap";
    private static final String TAB_PREFIX = "group";
    private static final String REF_DATA = "dataOfPrevRequest";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = getView().getControl(TAB_KEY);
        if (tab != null) {
            tab.addTabSelectListener(this);
        }
    }

    @Override
    public void tabSelected(TabSelectEvent e) {
        refreshList();
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        TabPageAp[] pages = getTabPage((FormShowParameter) e.getSource());
        if (pages != null && pages.length > 0) {
            TabAp tab = new TabAp(TAB_KEY);
            tab.getItems().addAll(Arrays.asList(pages));
            e.getItems().add(tab.createControl());
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        TaxTaskEntity task = TaxTaskGuideViewHelper.getTaxTask(getView()).getData();
        if (task == null) {
            return;
        }
        QFilter filter = TaxTaskGuideServiceHelper.scope(task, null);
        Tab tab = getView().getControl(TAB_KEY);
        String current = tab == null ? "" : tab.getCurrentTab();
        if (tabFilterKey() != null && current.startsWith(TAB_PREFIX)) {
            filter.and(tabFilterKey(), "=", Long.valueOf(current.substring(TAB_PREFIX.length())));
        }
        if (isNeedRawData()) {
            QFilter raw = new QFilter("taxtask.id", "=", task.getId());
            raw.and("status", "=", "C");
            filter.and("taxfile.id", "in", Arrays.stream(new HRBaseServiceHelper("itc_taxdatabasic").query("taxfile.id", raw.toArray()))
                    .map(row -> row.getLong("taxfile.id")).toArray());
        }
        e.getQFilters().add(filter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        if (String.valueOf(evt.getActionId()).startsWith("AfterOp")) {
            refreshList();
        }
    }

    protected TabPageAp[] getTabPage(FormShowParameter parameter) {
        return new TabPageAp[0];
    }

    protected TabPageAp[] tabPageFromGroup(FormShowParameter parameter) {
        Object taskId = parameter.getCustomParam("taxTaskId");
        TaxTaskEntity task = taskId == null ? null : TaxTaskServiceHelper.loadTaxTaskEntity(Long.valueOf(String.valueOf(taskId))).getData();
        if (task == null) {
            return new TabPageAp[0];
        }
        TreeSet<Long> groups = new TreeSet<>();
        for (DynamicObject row : new HRBaseServiceHelper("itc_taxdata").query("taxcategory.group.id",
                TaxTaskGuideServiceHelper.scope(task, null).toArray())) {
            if (row.getLong("taxcategory.group.id") != 0L) {
                groups.add(row.getLong("taxcategory.group.id"));
            }
        }
        return groups.stream().map(id -> new TabPageAp(TAB_PREFIX + id)).toArray(TabPageAp[]::new);
    }

    protected String tabFilterKey() {
        return null;
    }

    protected boolean isNeedRawData() {
        return true;
    }

    protected TaxTaskGuideStepCaseInfo stepCaseInfo(TaxTaskEntity task) {
        return TaxTaskGuideViewHelper.getStepCaseInfo(getView(), task);
    }

    protected TaxTaskGuideCacheData recoverRefDataFromCache(TaxTaskGuideOpEnum op) {
        String json = getView().getPageCache().get(REF_DATA);
        TaxTaskGuideCacheData data = json == null ? null : SerializationUtils.fromJsonString(json, TaxTaskGuideCacheData.class);
        return data != null && op.getCode().equals(data.getOpName()) ? data : null;
    }

    /**
     * Several tax units: the tax-unit dialog; otherwise a Yes/No confirm for the task's only unit.
     */
    protected void showConfirmMsgForTaxUnit(TaxTaskEntity task, TaxTaskGuideOpEnum op, String description, TaxTaskGuideStepCaseInfo step) {
        Map<Long, String> units = task.getTaxUnitMap();
        if (units.size() > 1) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("itc_taxunitselect");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("taxUnitMap", SerializationUtils.toJsonString(units));
            parameter.setCustomParam("description", description);
            parameter.setCloseCallBack(new CloseCallBack(this, "selectTaxUnit:" + op.name()));
            getView().showForm(parameter);
            return;
        }
        new SITPageCache(getView()).put("taxUnitId", units.isEmpty() ? null : units.keySet().iterator().next());
        cacheRefData(op, task, step);
        getView().showConfirm(op.confirmMsgI18n(), MessageBoxOptions.YesNo, new ConfirmCallBackListener("confirm:" + op.getCode(), this));
    }

    /**
     * Keeps the prompt's reference data; an error result is shown, a warning with a message asks
     * Yes/No, a blank message asks nothing more.
     */
    protected void showConfirmMsg(BatchResult<DynamicObject> result, TaxTaskGuideOpEnum op, TaxTaskEntity task, TaxTaskGuideStepCaseInfo step) {
        cacheRefData(op, task, step);
        if (result.getStatus() >= ResultStatusEnum.ERROR.getCode()) {
            showErrorMsg(result, op);
        } else if (result.getStatus() == ResultStatusEnum.WARN.getCode() && result.getMessage() != null && !result.getMessage().trim().isEmpty()) {
            getView().showConfirm(result.getMessage(), MessageBoxOptions.YesNo, new ConfirmCallBackListener("confirm:" + op.getCode(), this));
        }
    }

    protected void showResultMsgAfterOp(BatchResult<DynamicObject> result, TaxTaskGuideOpEnum op) {
        refreshList();
        int success = result.getSuccessResult().size();
        int fail = result.getFailResult().size();
        if (fail == 0) {
            String msg = ResManager.loadKDString("{0}操作完成，成功{1}条。", "TaxTaskGuideStep1Plugin_3", "sit-itc-formplugin", op.loadKDString(), success);
            getView().showSuccessNotification(msg);
            SITLogServiceHelper.addLog(getView(), op.loadKDString(), msg);
            return;
        }
        String title = ResManager.loadKDString("{0}操作完成，共{1}条，成功{2}条，失败{3}条", "TaxTaskGuideStep1Plugin_6", "sit-itc-formplugin",
                op.loadKDString(), success + fail, success, fail);
        showResultForm(title, result, op);
    }

    protected void showErrorMsg(BatchResult<?> result, TaxTaskGuideOpEnum op) {
        if (result.getFailResult().isEmpty()) {
            getView().showErrorNotification(result.getMessage());
            SITLogServiceHelper.addLog(getView(), op.loadKDString(), result.getMessage());
            return;
        }
        showResultForm(result.getMessage() == null ? op.loadKDString() : result.getMessage(), result, op);
    }

    private void showResultForm(String title, BatchResult<?> result, TaxTaskGuideOpEnum op) {
        SITLogServiceHelper.addLog(getView(), op.loadKDString(), title);
        FormShowParameter parameter = SITShowFormServiceHelper.getOperationResultParameter(op.loadKDString(), title,
                new ArrayList<>(result.getFailResult().values()));
        parameter.setCloseCallBack(new CloseCallBack(this, "AfterOp" + op.getCode()));
        getView().showForm(parameter);
    }

    private void cacheRefData(TaxTaskGuideOpEnum op, TaxTaskEntity task, TaxTaskGuideStepCaseInfo step) {
        TaxTaskGuideCacheData data = new TaxTaskGuideCacheData();
        data.setOpName(op.getCode());
        data.setTaxTaskEntity(task);
        data.setStepCaseInfo(step);
        getView().getPageCache().put(REF_DATA, SerializationUtils.toJsonString(data));
    }

    private void refreshList() {
        BillList list = getView().getControl("billlistap");
        if (list != null) {
            list.refresh();
        }
    }
}
