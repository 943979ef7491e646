/*
 * Lists the salary files linked to a tax file in an embedded list and lets the user link, re-link
 * or unlink them. The tax file is reloaded from the "taxfileid" form parameter on each action, and
 * its boid and employee drive every query against the relation entity. Toolbar operations open a
 * single-select salary-file lookup or a confirm box. Their callbacks, keyed by the same toolbar
 * ids, call the remote service and then redraw through showFormView. The page cache shares the
 * list page id ("pageids") and a pending salary file id ("salaryfile") between these separate
 * callbacks.
 */
package kd.sit.itc.formplugin.web.tax;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.util.SITMServiceUtils;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;
import kd.sit.sitbp.formplugin.web.SITBaseFormPlugin;

/**
 * 描述: 个税档案侧滑新增薪资关联档案插件
 *
 */
public final class TaxFileSideNewPlugin extends SITBaseFormPlugin {
    private static final Log LOGGER = LogFactory.getLog(TaxFileSideNewPlugin.class);

    /**
     * Toolbar item keys, also reused as close and confirm callback ids so the callbacks know which
     * action started them.
     */
    private static final String TBL_NEW = "tblnew";
    private static final String TBL_MODIFYAFTERAUDIT = "tblmodifyafteraudit";
    private static final String TBL_DELETE = "tbldelete";
    /**
     * Operation keys dispatched in beforeDoOperation.
     */
    private static final String DONOTHING_DELETE = "donothing_delete";
    private static final String DONOTHING_NEW = "donothing_new";
    private static final String DONOTHING_MODIFY = "donothing_modify";
    private static final String DONOTHING_REFRESH = "donothing_refresh";
    private static final String DONOTHING_CLOSE = "donothing_close";
    /**
     * Containers that hold the embedded salary-file list and the empty-state page; showFormView
     * shows exactly one of them.
     */
    private static final String FLEX_LIST = "flexlist";
    private static final String FLEX_EMPTY = "flexempty";
    private static final String HSAS_SALARYFILEF7 = "hsas_salaryfilef7";
    private static final String HSAS_SALARYFILEEXTENDNEW = "hsas_salaryfileextendnew";
    private static final String HSAS_SALARYFILE = "hsas_salaryfile";
    private static final String HSAS_SALARYTAXFILEREL = "hsas_salarytaxfilerel";

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Toolbar clicks are heard here, but the actions themselves are dispatched by operation
        // key in beforeDoOperation.
        addItemClickListeners("toolbarap");
    }

    /**
     * 数据加载完成前事件
     *
     * @param eventObject
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        // The flag is forced to true before the first bind, so the first render always includes
        // stopped or deferred payroll files.
        super.beforeBindData(eventObject);
        // 显示停缓发工资
        getModel().setValue("isshowstoppayroll", true);
        // 获取页面上的变量值
        Boolean isShowStopPayroll = (Boolean) this.getModel().getValue("isshowstoppayroll");
        if (null != isShowStopPayroll) {
            showFormView(isShowStopPayroll);
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // Only the stop-payroll toggle re-renders; its new value becomes the filter for both the
        // list and the empty-page test.
        String fieldKey = args.getProperty().getName();
        switch (fieldKey) {
            case "isshowstoppayroll":
                showFormView((Boolean) args.getChangeSet()[0].getNewValue());
                break;
            default:
                break;
        }
    }

    /**
     * 单据操作前
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Each case only opens a page or a dialog; the real save or delete happens later, in
        // closedCallBack or confirmCallBack.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case DONOTHING_NEW:
                showSalaryFileF7Page(TBL_NEW);
                break;
            case DONOTHING_MODIFY:
                showSalaryFileF7Page(TBL_MODIFYAFTERAUDIT);
                break;
            case DONOTHING_DELETE:
                operationDelete();
                break;
            case DONOTHING_REFRESH:
                // 获取是否显示停缓发工资
                Boolean isShowStopPayroll = (Boolean) this.getModel().getValue("isshowstoppayroll");
                // 刷新结果页面
                showFormView(isShowStopPayroll);
                break;
            case DONOTHING_CLOSE:
                getView().close();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The action id is the operation passed to showSalaryFileF7Page, so it tells a new link
        // apart from a change of an existing one.
        String actionId = closedCallBackEvent.getActionId();

        switch (actionId) {
            case TBL_NEW:
            case TBL_MODIFYAFTERAUDIT:
                ListSelectedRowCollection returnDataCollection = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                // Null return data means the lookup was closed without a choice, so nothing is
                // saved.
                if (returnDataCollection == null) {
                    return;
                }
                DynamicObject taxFileData = getTaxFileData();
                String employeeId = taxFileData.getString("employee.id");
                String taxFileId = taxFileData.getString("boid");
                // 判断当前档案在相同时间内是否已经有其他的关联关系
                DynamicObject[] salaryFileObjects = querySalaryListData(taxFileId, employeeId, actionId);
                // 选中薪资档案id
                String salaryFileId = String.valueOf(returnDataCollection.getPrimaryKeyValues()[0]);
                // No overlapping salary file means the save runs at once; otherwise the choice is
                // parked in the cache and the save waits for the user's confirmation.
                if (ObjectUtils.isEmpty(salaryFileObjects)) {
                    // 进行保存操作-目标薪资档案与个税档案不存在冲突
                    doAddSalaryTaxFileRel(employeeId, taxFileId, salaryFileId, actionId);
                } else {
                    // 将薪资档案id存放在缓存中，点击确定的时候，从缓存中取
                    HRPageCache pageCache = new HRPageCache(this.getView());
                    // The confirm callback receives no data of its own, so the chosen id must
                    // survive in the page cache until the user answers.
                    pageCache.put("salaryfile", salaryFileId);
                    String message = ResManager.loadKDString("同一时间点下关联的薪资档案已经存在，是否要增加新的薪资档案？", "TaxFileSideNewPlugin_9", "sit-itc-formplugin");
                    // The action id is passed on as the confirm callback id, so confirmCallBack
                    // repeats the same new-or-change save.
                    validateTip(message, actionId);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 确认窗口回调事件
     *
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // 获取个税档案信息
        DynamicObject taxFileData = getTaxFileData();
        String employeeId = taxFileData.getString("employee.id");
        String taxFileId = taxFileData.getString("boid");
        switch (callBackId) {
            case TBL_NEW:
            case TBL_MODIFYAFTERAUDIT:
                if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
                    // 从缓存中取值
                    HRPageCache pageCache = new HRPageCache(getView());
                    // Reads back the id parked by closedCallBack.
                    String salaryFileId = pageCache.get("salaryfile", String.class);
                    // The cached id is cleared only after a successful save, so a failed attempt
                    // keeps it in the cache.
                    if (doAddSalaryTaxFileRel(employeeId, taxFileId, salaryFileId, callBackId))
                        pageCache.remove("salaryfile");
                }
                break;
            case TBL_DELETE:
                if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
                    // 取列表中选中的第一条薪资档案数据，删除个税档案与该薪资档案的关联关系
                    List<Object> salaryFileListSelectData = this.getSalaryFileListSelectData();
                    if (null != salaryFileListSelectData && salaryFileListSelectData.size() > 0 && null != salaryFileListSelectData.get(0)) {
                        String salaryFileId = String.valueOf(salaryFileListSelectData.get(0));
                        // 进行删除操作
                        this.doDeleteSalaryTaxFileRel(taxFileId, salaryFileId);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 显示空白页-结果页的信息为空时
     */
    private void showEmptyPage() {
        IFormView view = getView();
        // Opens the empty-state form inside FLEX_EMPTY and hands it this form's custom parameters
        // unchanged.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(FLEX_EMPTY);
        // 进行变量的传递
        showParameter.setFormId("sitbp_abandonnullpage");
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        if (customParams != null) {
            showParameter.setCustomParams(customParams);
        }
        view.showForm(showParameter);
    }

    /**
     * 判断薪资档案数据是否存在
     *
     * @param employeeId 人员id
     * @param taxFileId  个税档案记录id
     * @return 是否存在
     */
    private boolean isContainData(String employeeId, String taxFileId) {
        // Uses TBL_NEW so that no selected row is removed; the result matches exactly what the
        // list would show under the current stop-payroll flag.
        boolean isContainData = true;
        DynamicObject[] dynamicObjects = querySalaryListData(taxFileId, employeeId, TBL_NEW);
        if (ObjectUtils.isEmpty(dynamicObjects)) {
            isContainData = false;
        }
        return isContainData;
    }

    /**
     * 查询该个税档案已关联的薪资档案数据
     *
     * @param taxFileId  个税档案id
     * @param employeeId 人员id
     * @param operation  操作标识
     * @return 薪资档案数据
     */
    private DynamicObject[] querySalaryListData(String taxFileId, String employeeId, String operation) {
        // 是否显示停缓发工资
        Boolean isShowStopPayroll = (Boolean) this.getModel().getValue("isshowstoppayroll");
        // 获取个税档案已关联的薪资档案id
        List<Long> ids = getSalaryFileIdByRel(taxFileId, employeeId);
        //如果是修改操作，则需去除选中的薪资档案
        if (!CollectionUtils.isEmpty(ids) && HRStringUtils.equals(TBL_MODIFYAFTERAUDIT, operation)) {
            List<Object> salaryFileListSelectData = this.getSalaryFileListSelectData();
            if (!salaryFileListSelectData.isEmpty() && salaryFileListSelectData.get(0) != null)
                ids.remove(salaryFileListSelectData.get(0));
        }
        // 构造查询薪资档案扩展信息的查询条件 hsas_salaryfileextendnew
        QFilter listQFilter = getListQFilter(HSAS_SALARYFILEEXTENDNEW, ids, isShowStopPayroll);
        // 查询薪资档案的查询条件 hsas_salaryfile
        return queryDynamicObjects(HSAS_SALARYFILE, new QFilter[]{listQFilter});
    }

    /**
     * 获取选中薪资档案id列表
     *
     * @return 选中薪资档案id列表
     */
    private List<Object> getSalaryFileListSelectData() {
        // "pageids" is written by showSalaryFileRelList when the list is embedded and removed by
        // clearPageCache.
        HRPageCache pageCache = new HRPageCache(this.getView());
        String pageIds = pageCache.get("pageids", String.class);
        if (null != pageIds) {
            // The list view is fetched without plugins, only to read its current selection.
            IListView view = (IListView) this.getView().getViewNoPlugin(pageIds);
            if (null != view && null != view.getSelectedRows()) {
                // 选中薪资档案数据
                ListSelectedRowCollection selectedRows = view.getSelectedRows();
                Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
                return Lists.newArrayList(primaryKeyValues);
            }
        }
        // Never returns null: with no cached page, no list view or no selection, the result is an
        // empty list.
        return Lists.newArrayList();
    }

    /**
     * 查询当前关系id
     *
     * @param taxFileId    税务档案id
     * @param salaryFileId 薪资档案id
     * @return 关系id
     */
    private String querySalaryTaxFileRelId(String taxFileId, String salaryFileId) {
        // Both ids must parse as longs, so a non-numeric id throws NumberFormatException here.
        QFilter taxFileFilter = new QFilter("taxfile", "=", Long.parseLong(taxFileId));
        QFilter salaryFileIdFilter = new QFilter("salaryfile.id", "=", Long.parseLong(salaryFileId));
        // Only relations with status "C" are matched here, unlike getSalaryFileIdByRel, which
        // excludes only "E".
        QFilter statusFilter = new QFilter("status", "=", "C");

        DynamicObject[] dynamicObjects = this.queryDynamicObjects(HSAS_SALARYTAXFILEREL, new QFilter[]{taxFileFilter, salaryFileIdFilter, statusFilter});
        List<String> salaryTaxFileRelIds = Arrays.asList(dynamicObjects).stream().map(salaryTaxFileRel -> {
            return salaryTaxFileRel.getString("id");
        }).collect(Collectors.toList());
        // Returns a JSON array of every matching relation id, e.g. ["5001"]. The delete service
        // receives the whole string, while the change path parses it and keeps the first id.
        return SerializationUtils.toJsonString(salaryTaxFileRelIds);
    }

    /**
     * 显示薪资档案扩展信息表
     *
     * @param isShowStopPayroll 是否显示停缓发工资
     */
    private void showFormView(boolean isShowStopPayroll) {
        // 获取个税档案信息
        DynamicObject taxFileData = getTaxFileData();
        String taxFileId = taxFileData.getString("boid");
        String employeeId = taxFileData.getString("employee.id");
        // 获取个税档案已关联的薪资档案id
        List<Long> salaryFileIds = getSalaryFileIdByRel(taxFileId, employeeId);
        // 显示薪资档案扩展信息
        showSalaryFileRelList(salaryFileIds, isShowStopPayroll);

        // 视图容器
        IFormView view = getView();
        // 判断当前状态是否是已终止-若已终止则不允许新增、变更、删除关联
        String taxFileStatus = (String) view.getFormShowParameter().getCustomParam("status");
        if (HRStringUtils.equals("E", taxFileStatus)) {
            // A tax file in status "E" gets its new, change and delete toolbar items disabled.
            view.setEnable(Boolean.FALSE, TBL_DELETE, TBL_NEW, TBL_MODIFYAFTERAUDIT);
        }

        // This test filters by stop-payroll and status, whereas the list above is embedded only
        // when any relation exists. The empty page is therefore chosen by what the list would
        // actually show.
        if (isContainData(employeeId, taxFileId)) {
            // 判断薪资档案数据是否存在
            // 不显示空白页
            view.setVisible(false, FLEX_EMPTY);
            // 显示结果页
            view.setVisible(true, FLEX_LIST);
        } else {
            // 显示空白页
            this.showEmptyPage();
            // 不显示结果页
            view.setVisible(false, FLEX_LIST);
            view.setVisible(true, FLEX_EMPTY);
        }
    }

    /**
     * 显示薪资档案扩展信息表列表
     *
     * @param ids               薪资档案id集合
     * @param isShowStopPayroll 是否显示停缓发工资
     */
    private void showSalaryFileRelList(List<Long> ids, boolean isShowStopPayroll) {
        // Does nothing when ids is null or empty, which leaves the previously embedded list in
        // place; showFormView then hides it by showing the empty page.
        IFormView view = getView();
        // 存在已关联的薪资档案时进行显示
        if (!HRStringUtils.isEmpty(HSAS_SALARYFILEEXTENDNEW) && null != ids && !ids.isEmpty()) {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey(FLEX_LIST);
            showParameter.setFormId("sitbp_nosearch_list");
            // 要显示的单据
            showParameter.setBillFormId(HSAS_SALARYFILEEXTENDNEW);
            // 是否启用多选
            showParameter.setMultiSelect(false);
            // 是否启用选择模式
            showParameter.setLookUp(false);
            // 默认不增加过滤方案
            showParameter.setCustomParam("nofilter", Boolean.TRUE);
            showParameter.setHasRight(true);

            // 构造查询薪资档案扩展信息的查询条件
            QFilter qFilter = getListQFilter(HSAS_SALARYFILEEXTENDNEW, ids, isShowStopPayroll);
            // 若查询条件不为空，则设置列表过滤条件
            if (null != qFilter) {
                ListFilterParameter filterParams = showParameter.getListFilterParameter();
                filterParams.setQFilters(Collections.singletonList(qFilter));
            }
            // 缓存当前的列表的页面id
            HRPageCache pageCache = new HRPageCache(view);
            // The page id is cached so later callbacks can reach this list and read which row is
            // selected.
            pageCache.put("pageids", showParameter.getPageId());
            view.showForm(showParameter);
        }
    }

    /**
     * 显示薪资档F7表-用于选择要关联的薪资档案
     */
    private void showSalaryFileF7Page(String operation) {
        // 若是变更关联操作-则列表中的数据必须选中一条
        if (HRStringUtils.equals(TBL_MODIFYAFTERAUDIT, operation)) {
            if (!this.validateIsSelectRow()) {
                return;
            }
        }
        // 获取个税档案对应的人员
        DynamicObject taxFileData = getTaxFileData();
        // 人员id
        String employeePropName = "employee.id";
        String employeeId = taxFileData.getString(employeePropName);

        // Without an employee no salary file can be matched, so the user is told and no lookup
        // opens.
        if (StringUtils.isEmpty(employeeId)) {
            getView().showTipNotification(ResManager.loadKDString("人员对应的算薪人员不存在。", "TaxFileSideNewPlugin_5", "sit-itc-formplugin"));
            return;
        }
        // Candidates must belong to the same employee and the tax region's payroll region, be the
        // current history version, be enabled and not in status "E", and not already be linked to
        // this tax file.
        List<QFilter> filters = Lists.newArrayListWithCapacity(4);
        /*
         * 薪资档案人员为当前个税档案人员
         * 薪资档案的个税地区与当前个税档案的纳税地区为同一地区
         * 只取当前版本、已启用且状态不为E的薪资档案
         *
         * 还要去除已经和个税档案进行关联的薪资档案数据
         */
        filters.add(new QFilter(employeePropName, "=", Long.parseLong(employeeId)));
        // Matches the salary file's payroll region against the tax file's tax region id.
        filters.add(new QFilter("payrollregion", "=", taxFileData.getLong("taxregion.id")));
        filters.add(BaseDataHisHelper.getHisCurrFilter());
        filters.add(new QFilter("enable", "=", YesOrNoEnum.YES.getCode()));
        filters.add(new QFilter("status", "not in", new String[]{"E"}));
        String taxFileId = taxFileData.getString("boid");
        List<Long> salaryFileIdByRelIds = getSalaryFileIdByRel(taxFileId, employeeId);
        if (!CollectionUtils.isEmpty(salaryFileIdByRelIds)) {
            // Skips the "not in" filter when nothing is linked yet, so no filter is built from an
            // empty list.
            filters.add(new QFilter("id", "not in", salaryFileIdByRelIds));
        }

        ListShowParameter showListForm = ShowFormHelper.createShowListForm(HSAS_SALARYFILEF7, false);
        // 使用F7列表页面
        showListForm.setFormId("bos_listf7");
        // 设置回调，在回调中设置选择的薪资档案ID
        showListForm.setCloseCallBack(new CloseCallBack(this, operation));
        // 设置为选择模式
        showListForm.setLookUp(true);
        // 设置是否为f7时可多选
        showListForm.setMultiSelect(false);
        // 设置过滤条件
        showListForm.getListFilterParameter().setQFilters(filters);
        // 显示列表页
        getView().showForm(showListForm);
    }

    /**
     * 查询个税档案已关联的薪资档案id
     *
     * @param taxFileId  个税档案id
     * @param employeeId 人员id
     * @return 返回个税档案已经关联在薪资档案的id
     */
    private List<Long> getSalaryFileIdByRel(String taxFileId, String employeeId) {
        // 先查询个税档案
        QFilter qFilter = new QFilter("taxfile", "=", BaseDataConverter.convert(taxFileId, Long.class));
        // 且关联关系状态不为E
        QFilter statusFilter = new QFilter("status", "not in", new String[]{"E"});
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(HSAS_SALARYTAXFILEREL);
        DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(new QFilter[]{qFilter, statusFilter});
        // Returns a new mutable list when relations exist and an immutable empty list otherwise.
        // Callers must not add to or remove from the empty result.
        if (!ArrayUtils.isEmpty(dynamicObjects)) {
            List<Long> ids = new ArrayList<>(dynamicObjects.length);
            for (DynamicObject dynamicObject : dynamicObjects) {
                ids.add(dynamicObject.getLong("salaryfile.id"));
            }
            return ids;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * 检查当前列表的数据是否被选中
     *
     * @return 若选中，则返回的是true-否则返回的是false
     */
    private boolean validateIsSelectRow() {
        // An empty selection gives a tip and false. The null branch shows an error through
        // validateTip without a callback id, so no confirm box opens.
        boolean flag = true;
        List<Object> salaryFileListSelectData = this.getSalaryFileListSelectData();
        if (null != salaryFileListSelectData) {
            if (salaryFileListSelectData.isEmpty()) {
                String message = ResManager.loadKDString("请选择要执行的数据。", "TaxFileSideNewPlugin_6", "sit-itc-formplugin");
                getView().showTipNotification(message);
                flag = false;
            }
        } else {
            String message = ResManager.loadKDString("该个税档案没有关联薪资档案数据。", "TaxFileSideNewPlugin_7", "sit-itc-formplugin");
            validateTip(message, null);
            flag = false;
        }
        return flag;
    }

    /**
     * 获取单据列表查询条件
     *
     * @param pageNumber        页面号
     * @param ids               薪资档案id
     * @param isShowStopPayroll 是否显示停缓发工资
     * @return QFilter对象
     */
    private QFilter getListQFilter(String pageNumber, List<Long> ids, boolean isShowStopPayroll) {
        QFilter qFilter = null;
        // Only the salary-file extension entity gets a filter; any other id returns null.
        switch (pageNumber) {
            case HSAS_SALARYFILEEXTENDNEW:
                // Example: ids [11, 12] with stop-payroll hidden gives id in (11, 12) and status
                // != "E" and paystatus = "1"; with it shown, the paystatus clause is left out.
                qFilter = new QFilter("id", "in", ids);
                // 去除状态为E的
                qFilter = qFilter.and("status", "!=", "E");
                if (!isShowStopPayroll) {
                    QFilter filter = new QFilter("paystatus", "=", "1");
                    qFilter = qFilter.and(filter);
                }
                break;
            default:
                break;
        }
        return qFilter;
    }

    /**
     * 根据条件从数据库查询数据
     *
     * @param pageNumber  单据ID
     * @param qFilters    QFilters
     * @return 查询得到的数据
     */
    private DynamicObject[] queryDynamicObjects(String pageNumber, QFilter[] qFilters) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(pageNumber);
        // Only id, paystatus, bsed, bsled and firstbsed are loaded; callers here use just the
        // array length.
        return serviceHelper.load("id,paystatus,bsed,bsled,firstbsed", qFilters);
    }

    /**
     * 获取个税档案信息
     *
     * @return 个税档案对象
     */
    private DynamicObject getTaxFileData() {
        IFormView view = this.getView();
        // The id comes from the custom parameter "taxfileid", while relations are keyed by the
        // loaded record's boid.
        Long taxFileId = (Long) ObjectConverter.convert(view.getFormShowParameter().getCustomParam("taxfileid"), Long.class, true);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxfile");
        QFilter qFilter = new QFilter("id", "=", taxFileId);
        // Loads only the fields that callers read: boid, employee and taxregion.
        return serviceHelper.loadOne("id, boid, employee, taxregion", qFilter);
    }

    /**
     * 进行弹窗校验-确认或提示
     *
     * @param message    提示信息
     * @param callBackId 回调ID
     */
    private void validateTip(String message, String callBackId) {
        IFormView view = this.getView();
        // With a callback id the user gets an OK/Cancel confirm whose answer reaches
        // confirmCallBack under that id; without one, a plain error notification.
        if (null != callBackId) {
            view.showConfirm(message, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(callBackId, this));
        } else {
            view.showErrorNotification(message);
        }
    }

    /**
     * 进行操作删除
     */
    private void operationDelete() {
        // 检查当前列表的数据是否被选中
        if (!this.validateIsSelectRow()) {
            return;
        }

        // 在提示之前，查询当前已关联的薪资档案数量，据此确定提示信息
        DynamicObject taxFileData = this.getTaxFileData();
        final String employeeIdPropName = "employee.id";
        String employeeId = taxFileData.getString(employeeIdPropName);
        String taxFileId = taxFileData.getString("boid");

        // 获取符合关联关系的薪资档案
        DynamicObject[] dynamicObjects = querySalaryListData(taxFileId, employeeId, TBL_DELETE);
        String message;
        int relCount = dynamicObjects.length;
        // A count of exactly 1 means this delete unlinks the last salary file, so the stronger
        // warning is used; any other count gets the generic one.
        if (1 != relCount) {
            message = ResManager.loadKDString("删除选择的1条记录后将无法恢复，确定要删除该记录吗？", "TaxFileSideNewPlugin_2", "sit-itc-formplugin");
        } else {
            message = ResManager.loadKDString("删除该记录后，当前个税档案将不再关联任何薪资档案，是否继续？", "TaxFileSideNewPlugin_3", "sit-itc-formplugin");
        }
        validateTip(message, TBL_DELETE);
    }

    /**
     * 新增或修改关联关系
     *
     * @param employeeId   目标薪资档案的人员id
     * @param taxFileId    个税档案id
     * @param salaryFileId 目标薪资档案id
     */
    private boolean doAddSalaryTaxFileRel(String employeeId, String taxFileId, String salaryFileId, String operation) {
        boolean flag = false;
        // The service map carries salaryFile, taxFile and oldRelId, where oldRelId is null for a
        // new link.
        Map<String, Object> params = new HashMap<>(16);
        params.put("salaryFile", salaryFileId);
        params.put("taxFile", taxFileId);
        // Only a change needs the id of the relation being replaced, taken from the first relation
        // found for the selected row.
        if (HRStringUtils.equals(TBL_MODIFYAFTERAUDIT, operation)) {
            // 获取选中薪资档案关联记录数据，只有变更关联时才需要获取关系id
            List<Object> salaryFileListSelectData = this.getSalaryFileListSelectData();
            String salaryTaxFileRelId = null;
            if (null != salaryFileListSelectData && salaryFileListSelectData.size() > 0 && null != salaryFileListSelectData.get(0)) {
                salaryTaxFileRelId = this.querySalaryTaxFileRelId(taxFileId, String.valueOf(salaryFileListSelectData.get(0)));
            }
            try {
                if (!HRStringUtils.isEmpty(salaryTaxFileRelId)) {
                    // The JSON array from querySalaryTaxFileRelId is parsed back into a list of
                    // longs and its first element is used.
                    List<Long> idList = HRJSONUtils.cast(salaryTaxFileRelId, ArrayList.class, Long.class);
                    params.put("oldRelId", idList.get(0));
                } else {
                    params.put("oldRelId", null);
                }
            } catch (IOException ext) {
                LOGGER.error(ext);
                // A parse failure is logged and raised again as a business exception with a
                // generic message, which aborts the save.
                throw new KDBizException(ext, new ErrorCode("", ResManager.loadKDString("个税档案页面异常，请联系管理员。", "TaxFileSideNewPlugin_12", "sit-itc-formplugin")));
            }

        } else {
            params.put("oldRelId", null);
        }

        // The remote save returns a map with "success" and, on failure, "message".
        Map<String, Object> salaryTaxFileRelInfo = (Map<String, Object>) SITMServiceUtils.invokeSWCService("hsas", "IHSASService", "saveOrUpdateSalaryTaxFileRel", new Object[]{params});
        // A null or empty map is treated as a timeout, and the user is asked to retry later.
        if (!Objects.isNull(salaryTaxFileRelInfo) && !salaryTaxFileRelInfo.isEmpty()) {
            Boolean success = (Boolean) salaryTaxFileRelInfo.get("success");
            // On success the view is redrawn so the new or changed link appears and the empty or
            // list container is chosen again.
            if (success) {
                flag = true;
                // 获取页面上的变量值
                Boolean isShowStopPayroll = (Boolean) this.getModel().getValue("isshowstoppayroll");
                // 显示列表和空白页
                showFormView(isShowStopPayroll);
            } else {
                String message = (String) salaryTaxFileRelInfo.get("message");
                validateTip(message, null);
            }
        } else {
            String message = ResManager.loadKDString("网络超时，请间隔一段时间重试。", "TaxFileSideNewPlugin_4", "sit-itc-formplugin");
            validateTip(message, null);
        }
        return flag;
    }

    /**
     * 解除关联关系
     *
     * @param taxFileId    个税档案id
     * @param salaryFileId 薪资档案id
     */
    private boolean doDeleteSalaryTaxFileRel(String taxFileId, String salaryFileId) {
        boolean flag = false;
        // 查询当前要删除的关系记录id
        String salaryTaxFileRelId = querySalaryTaxFileRelId(taxFileId, salaryFileId);
        // 然后执行删除操作，传入要删除的关系id
        Map<String, Object> salaryTaxFileRelInfo = (Map<String, Object>) SITMServiceUtils.invokeSWCService("hsas", "IHSASService", "deleteSalaryTaxFileRel", new Object[]{salaryTaxFileRelId});
        if (!Objects.isNull(salaryTaxFileRelInfo) && !salaryTaxFileRelInfo.isEmpty()) {
            Boolean success = (Boolean) salaryTaxFileRelInfo.get("success");
            if (success) {
                flag = true;
                // 获取薪资关联的个税档案信息-校验是否要清除缓存
                this.clearPageCache();
                // 获取页面上的变量值
                Boolean isShowStopPayroll = (Boolean) this.getModel().getValue("isshowstoppayroll");
                // 刷新结果页面
                showFormView(isShowStopPayroll);
            } else {
                // The service's own failure message is shown as an error, with no confirm box.
                String message = (String) salaryTaxFileRelInfo.get("message");
                validateTip(message, null);
            }
        } else {
            String message = ResManager.loadKDString("网络超时，请间隔一段时间重试。", "TaxFileSideNewPlugin_4", "sit-itc-formplugin");
            validateTip(message, null);
        }
        return flag;
    }

    /**
     * 清理缓存
     */
    private void clearPageCache() {
        // Reloads the tax file, because the remaining relations are counted again after the
        // delete.
        DynamicObject taxFileData = this.getTaxFileData();
        String employeeId = taxFileData.getString("employee.id");
        String taxFileId = taxFileData.getString("boid");

        // 获取符合关联关系的薪资档案
        DynamicObject[] dynamicObjects = querySalaryListData(taxFileId, employeeId, TBL_DELETE);
        // When no salary file remains, "pageids" is removed, so later selection reads return an
        // empty list and change or delete ask the user to select a row.
        if (null != dynamicObjects && dynamicObjects.length == 0) {
            HRPageCache pageCache = new HRPageCache(getView());
            // 删除缓存中的id
            pageCache.remove("pageids");
        }
    }
}
