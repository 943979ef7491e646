/*
 * Drives the edit form for an individual-income-tax task template: it fills and validates the
 * tax-unit and tax-category entries and controls which foreign-currency and naming fields are
 * shown. Picker dialogs opened from the toolbars return through closedCallBack, which adds rows in
 * bulk and, for tax categories, attaches their tax items and pre-fills a calculation rule when
 * exactly one applies. setCalRuleBo is re-run on type changes, grid binds and after adds to keep
 * the calrule column enabled or cleared to match the task type. Save, confirmchange and submit are
 * blocked when a check fails, and a successful manual-execute operation leads through a confirm
 * box to running the schedule job.
 */
package kd.sit.itc.formplugin.web.taxtasktpl;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sit.itc.business.task.TaxTaskNewSheduleTask;
import kd.sit.itc.business.taxtask.TaxTaskAndTaxTaskTplHelper;
import kd.sit.itc.business.taxtask.TaxTaskServiceHelper;
import kd.sit.itc.common.enums.TaxTaskTplMsgSceneEnum;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.enums.TaxTaskTypeEnum;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbp.common.util.SitDateUtil;

/**
 * 个税任务模板 单据插件
 *
 */
public final class TaxTaskTplEdit extends HRDataBaseEdit implements BeforeF7SelectListener, AfterF7SelectListener, RowClickEventListener, EntryGridBindDataListener {
    private static final Log LOGGER = LogFactory.getLog(TaxTaskTplEdit.class);
    /**
     * Callback id shared by addTaxUnit and closedCallBack, so the closed picker's selection is
     * routed to afterCloseTaxUnitF7.
     */
    private static final String TAXUNIT_CALLBACK = "taxunit_callback";
    /**
     * Guard for the non-local branch of setCalRuleBo: compareAndSet flips it from false to true
     * while a clearing pass runs and the pass resets it, so the grid refresh the pass triggers does
     * not start another one.
     */
    private AtomicBoolean entryGridDataBind = new AtomicBoolean();
    /**
     * Confirm-box id passed to showConfirm; confirmCallBack matches it to decide whether to run
     * the schedule job.
     */
    private static final String ACTION_MANAUL_EXCUTESCH = "action_manaul_excutesch";
    /**
     * Callback id shared by addTaxCategory and closedCallBack, routing the picker's selection to
     * afterCloseTaxCategoryF7.
     */
    private static final String TAXCATEGORY_CALLBACK = "taxcategory_callback";
    // 不通知
    private static final String NOTIFYOBJ_NOT_NOTIFY = "1";
    /**
     * Operation key after which afterDoOperation starts the manual-execution flow.
     */
    private static final String OP_MANUAL = "donothing_manualexecute";
    /**
     * Operation key after which afterDoOperation opens the creation-log list for this template.
     */
    private static final String OP_VIEWLOG = "donothing_viewlog";
    private static final String[] KEY_SCENES = new String[]{TaxTaskTplMsgSceneEnum.PERIODC_ALL_FAIL.getCode(),
            TaxTaskTplMsgSceneEnum.UNAVAILABLE_TAXUNIT_FAIL.getCode(),
            TaxTaskTplMsgSceneEnum.SOME_TAX_UNIT_UNAVAILABLE_FAIL.getCode(),
            TaxTaskTplMsgSceneEnum.TAX_UNIT_UNENABLE_FAIL.getCode(),
            TaxTaskTplMsgSceneEnum.TAX_CATEGORY_UNAVAILABLE_FAIL.getCode(),
            TaxTaskTplMsgSceneEnum.CALRULE_UNAVAILABLE_FAIL.getCode(),
            TaxTaskTplMsgSceneEnum.CALRULE_NOT_UNIQUE_FAIL.getCode(),
            TaxTaskTplMsgSceneEnum.OTHER_FAIL.getCode()};

    /**
     * Wires this plugin to every event it handles: toolbar items reach itemClick, base-data
     * pickers reach beforeF7Select, and the category grid reaches entryGridBindData. A listener
     * not added here never fires, even though its handler method exists.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Item clicks from both entry toolbars go to itemClick, which dispatches on the item key.
        this.addItemClickListeners("taxunittoolbar");
        this.addItemClickListeners("taxcategorytoolbar");

        BasedataEdit calRuleEdit = this.getControl("calrule");
        calRuleEdit.addBeforeF7SelectListener(this);

        // 拆分算法
        BasedataEdit splitAlgoEdit = this.getControl("splitalgo");
        splitAlgoEdit.addBeforeF7SelectListener(this);

        // 个税任务设置
        BasedataEdit schConfigEdit = this.getControl("schconfig");
        schConfigEdit.addBeforeF7SelectListener(this);

        // 外币处理部分，可选币种
        BasedataEdit foreignCur = this.getControl("foreigncurrency");
        foreignCur.addBeforeF7SelectListener(this);

        // 消息模板单据列表
        BasedataEdit msgTemplatEdit = this.getControl("msgtemplate");
        msgTemplatEdit.addBeforeF7SelectListener(this);
        msgTemplatEdit.addAfterF7SelectListener(this);

        // Clicks on notifytpl reach click, which here only passes them on to the parent class.
        this.addClickListeners("notifytpl");

        // 个税种类分录
        EntryGrid taxCatgoryEntry = this.getControl("taxtasktplcategory");
        taxCatgoryEntry.addRowClickListener(this);
        taxCatgoryEntry.addDataBindListener(this);
    }

    /**
     * 责任人默认填充为当前用户
     */
    @Override
    public void afterCreateNewData(EventObject evt) {
        this.getModel().setValue("chargeperson", RequestContext.get().getCurrUserId());
        // Marking the data unchanged after filling the default charge person stops a brand-new,
        // untouched form from counting as modified.
        this.getModel().setDataChanged(false);
    }

    /**
     * Sets up field state before the first bind. existForeignCurCtrl runs first to show or hide
     * the currency fields, and foreignCurCtrl runs last so that disabling foreigncurrency when
     * bsed is empty applies on top of that.
     */
    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        this.existForeignCurCtrl();
        this.nameCustomCtrl();
        this.initPanel();
        this.foreignCurCtrl();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Follow-up actions run only when an operation result exists and reports success; a null
        // or failed result skips both.
        if (null != args.getOperationResult() && args.getOperationResult().isSuccess()) {
            if (OP_MANUAL.equals(operateKey)) {
                this.manualExecuteSch();
            }

            if (OP_VIEWLOG.equals(operateKey)) {
                this.showTplLog();
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Runs the four checks for save, confirmchange and submit. Each check may cancel the
        // operation and show its own tip. All four run even after an earlier one cancels, so
        // several tips can be issued in one attempt.
        FormOperate formOperate = (FormOperate) args.getSource();
        String optKey = formOperate.getOperateKey();
        if ("save".equals(optKey) || "confirmchange".equals(optKey) || "submit".equals(optKey)) {
            checkTaUnitRep(args);
            checkName(args);
            checkTaxCategory(args);
            checkTaxUnit(args);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        // Only the manual-execution confirm is handled. The job runs only when the user chose Yes;
        // any other result or callback id does nothing.
        switch (callBackId) {
            case ACTION_MANAUL_EXCUTESCH:
                if (MessageBoxResult.Yes.equals(result)) {
                    this.executeSchAfterConfirm();
                }
            default:
                break;
        }
    }

    /**
     * 属性值改变 监听
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        ChangeData[] changeSet = args.getChangeSet();

        // Keeps dependent fields in step with the one that changed. Any naming part recomputes
        // namesample; namebody also toggles the custom-name field; a type change re-evaluates
        // calrule on every category row; bsed and exratetable adjust the foreign-currency field.
        switch (name) {
            case "isexistforeigncur":
                this.existForeignCurCtrl();
                break;
            case "nameprefix":
            case "namecustom":
            case "namesuffix":
                // setNameSample builds the preview from the whole data entity, so the sample
                // always reflects every current naming part, not only the one that changed.
                this.getView().getModel().setValue("namesample", TaxTaskAndTaxTaskTplHelper.setNameSample(this.getModel().getDataEntity(), null, null));
                break;
            case "namebody":
                this.getView().getModel().setValue("namesample", TaxTaskAndTaxTaskTplHelper.setNameSample(this.getModel().getDataEntity(), null, null));
                // Runs after the sample is set; nameCustomCtrl may clear namecustom for body "A"
                // and then computes the sample again.
                this.nameCustomCtrl();
                break;
            case "taxtasktype":
                this.setCalRuleBo(this.getModel().getDataEntity().getString("taxtasktype"));
                break;
            case "bsed":
                // Takes the new value from the first change entry. For a header field the change
                // set holds a single change, and the new date may be null.
                Date bsedDate = (Date) changeSet[0].getNewValue();
                this.setExRateDate(bsedDate);
                break;
            case "exratetable":
                // The new exchange-rate table may be null when the field is cleared;
                // setForeignCurByTable treats that as "disable the currency field".
                DynamicObject exrateTableDy = (DynamicObject) changeSet[0].getNewValue();
                this.setForeignCurByTable(exrateTableDy);
                break;
            default:
                break;
        }
    }

    /**
     * F7 选取控制 监听
     */
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Narrows pickers by field. Other registered fields, such as schconfig and msgtemplate,
        // reach default and open with no extra settings from this method.
        String fieldKey = evt.getProperty().getName();
        switch (fieldKey) {
            case "splitalgo":
                // 拆分算法 单据 多选 -> 单选
                ListShowParameter splitAlgoParam = (ListShowParameter) evt.getFormShowParameter();
                // The split-algorithm list is switched to single selection, so only one algorithm
                // can be chosen per row.
                splitAlgoParam.setMultiSelect(false);
                break;
            case "foreigncurrency":
                this.foreignCurF7Select(evt);
                break;
            case "calrule":
                this.calRuleF7Select(evt);
                break;

            default:
                break;
        }
    }

    /**
     * F7 选取完成后 监听
     */
    public void afterF7Select(AfterF7SelectEvent evt) {
    }

    /**
     * 手工执行调度计划
     */
    private void manualExecuteSch() {
        // The schedule-plan id from the linked schedule configuration is carried through
        // showConfirm as the confirm box's custom value.
        String schPlanId = this.getModel().getDataEntity().getString("schconfig.schedule");
        // The confirm box is shown only when a version of this record is effective today and
        // enabled. Otherwise a tip explains why and the method returns without confirming.
        DynamicObject tplV = this.getTplV();
        if (null == tplV) {
            String msg = ResManager.loadKDString("当前日期没有生效中的个税任务模板", "TaxTaskTplEdit_0", "sit-itc-formplugin");
            this.getView().showTipNotification(msg);
            return;
        }
        if (null != tplV && !tplV.getBoolean("enable")) {
            String msg = ResManager.loadKDString("禁用状态不允许手工执行调度计划", "TaxTaskTplEdit_1", "sit-itc-formplugin");
            this.getView().showTipNotification(msg);
            return;
        }
        String msg = ResManager.loadKDString("你正在手工执行按个税任务模板创建个税任务，确定继续？", "TaxTaskTplEdit_2", "sit-itc-formplugin");
        // The actual run happens later, in confirmCallBack, and only if the user answers Yes.
        this.showConfirm(ACTION_MANAUL_EXCUTESCH, msg, schPlanId);
    }

    /**
     * Opens the template's creation-log list in a new main tab. The record id is passed as the
     * tplid custom parameter, while the list filter uses boid.
     */
    private void showTplLog() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setHasRight(true);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId("itc_taxtasknewlog");
        showParameter.setCustomParam("tplid", getModel().getDataEntity().getLong("id"));
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        long tplId = this.getModel().getDataEntity().getLong("boid");
        // A boid of 0 means the record has no business object id yet, for example when it was
        // never saved.
        if (0 != tplId) {
            QFilter filter = new QFilter("taxtasktpl.id", "=", tplId);
            qFilters.add(filter);
        } else {
            // This condition is false for every row, so an unsaved template opens an empty log
            // list rather than all logs.
            qFilters.add(new QFilter("1", "!=", 1));
        }
        this.getView().showForm(showParameter);
    }

    /**
     * Runs the creation job in the current request with an empty parameter map, scoped by boid,
     * then tells the user to check the creation log. The message is shown only after executeBiz
     * returns.
     */
    private void executeSchAfterConfirm() {
        Map<String, Object> params = new HashMap<>(16);
        TaxTaskNewSheduleTask taxTaskNewSheduleTask = new TaxTaskNewSheduleTask();
        taxTaskNewSheduleTask.executeBiz(RequestContext.get(), params, this.getModel().getDataEntity().getLong("boid"));
        this.getView().showMessage(ResManager.loadKDString("调度作业已执行，请稍后查看个税任务创建日志。", "TaxTaskEdit_31", "sit-itc-formplugin"));
    }

    /**
     * Shows an OK/Cancel confirm with localized captions on the Cancel and Yes buttons. The
     * listener binds actionId to this plugin, so the answer comes back through confirmCallBack
     * with that id.
     */
    private void showConfirm(String actionId, String msg, String customValue) {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(actionId, this);
        Map<Integer, String> btnNameMaps = new HashMap<>(2);
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "TaxTaskTplEdit_3", "sit-itc-formplugin"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确定", "TaxTaskTplEdit_4", "sit-itc-formplugin"));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        this.getView().showConfirm(msg, "", options, ConfirmTypes.Default, confirmCallBacks, btnNameMaps, customValue);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "addnewtaxunit":
                this.addTaxUnit();
                break;
            case "addnewtaxcategory":
                this.addTaxCategory();
                break;
            case "deletetaxcategory":
                this.deleteTaxCategory();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case TAXUNIT_CALLBACK:
                this.afterCloseTaxUnitF7(closedCallBackEvent);
                break;
            case TAXCATEGORY_CALLBACK:
                this.afterCloseTaxCategoryF7(closedCallBackEvent);
                break;
            default:
                break;
        }
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent event) {
        this.setCalRuleBo(this.getModel().getDataEntity().getString("taxtasktype"));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    /**
     * Keeps foreigncurrency enabled only while an exchange-rate table is set. The selected
     * currency is kept only when foreign currency is switched on and a start date exists;
     * otherwise it is cleared. Example: switch on, bsed set and no table gives a kept value with
     * the field disabled.
     */
    private void setExRateDate(Date bsedDate) {
        IDataModel model = this.getModel();
        boolean isExistForeignCur = this.getModel().getDataEntity().getBoolean("isexistforeigncur");
        if (isExistForeignCur && bsedDate != null) {
            this.getView().setEnable(model.getValue("exratetable") != null, "foreigncurrency");
        } else {
            model.setValue("foreigncurrency", null);
            this.getView().setEnable(model.getValue("exratetable") != null, "foreigncurrency");
        }
    }

    /**
     * Any change of table clears the chosen currency, because the allowed currencies depend on the
     * table.
     */
    private void setForeignCurByTable(DynamicObject exRateTable) {
        IDataModel model = this.getModel();
        model.setValue("foreigncurrency", null);
        if (model.getValue("bsed") != null) {
            this.getView().setEnable(true, "foreigncurrency");
        }
        // This step runs after the enabling step, so a null table always ends disabled. Example:
        // bsed set and table cleared first enables the field, then disables it here.
        if (exRateTable == null) {
            this.getView().setEnable(false, "foreigncurrency");
        }
    }

    /**
     * Only disables the field and never enables it; enabling is left to setExRateDate and
     * setForeignCurByTable.
     */
    private void foreignCurCtrl() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        if (model.getValue("bsed") == null) {
            view.setEnable(false, "foreigncurrency");
        }
    }

    /**
     * Restricts the currency picker to currencies quoted in the chosen exchange-rate table for
     * bsed. The table id is 0 and the date null when those fields are empty; those values are
     * passed to the helpers unchanged.
     */
    private void foreignCurF7Select(BeforeF7SelectEvent evt) {
        Date exRateDate = this.getModel().getDataEntity().getDate("bsed");
        long excTable = this.getModel().getDataEntity().getLong("exratetable.id");
        ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
        DynamicObject[] exRates = TaxTaskServiceHelper.getSelectedExRate(excTable, exRateDate);
        Set<Long> currencySet = TaxTaskAndTaxTaskTplHelper.getSelectedCur(exRates);
        QFilter curFilter = new QFilter("id", "in", currencySet);
        // The currency with id 1 is also removed from the choices.
        curFilter.and("id", "!=", 1L);
        param.getListFilterParameter().setFilter(curFilter);
        param.setCaption(ResManager.loadKDString("可选币种", "TaxTaskEdit_15", "sit-itc-formplugin"));
    }

    /**
     * Cancels the calculation-rule picker until a management org is chosen, because the org drives
     * the base-data permission filter.
     */
    private void calRuleF7Select(BeforeF7SelectEvent evt) {
        DynamicObject orgDy = this.getModel().getDataEntity().getDynamicObject("org");
        if (null == orgDy) {
            evt.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请先选择个税管理组织。", "TaxTaskEdit_29", "sit-itc-formplugin"));
            return;
        }
        ListShowParameter calRuleListShowParameter = (ListShowParameter) evt.getFormShowParameter();
        long orgId = this.getModel().getDataEntity().getLong("org.id");
        // evt.getRow() is the category row being edited, so the list is filtered by that row's tax
        // category; an empty category gives id 0.
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("taxtasktplcategory", evt.getRow());
        long taxCategoryId = entryRowEntity.getLong("taxcategory.id");
        // The org's base-data filter for sitbs_calrule is the list's filter; a match on the row's
        // tax category and a current-version-only condition are added to it.
        QFilter useOrgFilter = SITPermissionServiceHelper.getBaseDataFilter("sitbs_calrule", orgId);
        calRuleListShowParameter.getListFilterParameter().setFilter(useOrgFilter);
        calRuleListShowParameter.getListFilterParameter().getQFilters().add(new QFilter("taxcategory.id", "=", taxCategoryId));
        // 仅当前版本
        calRuleListShowParameter.getListFilterParameter().getQFilters().add(new QFilter("iscurrentversion", "=", YesOrNoEnum.YES.getCode()));

        // 取消多选
        calRuleListShowParameter.setMultiSelect(false);

        // 控制是否显示"已使用"复选框，参数为true
        calRuleListShowParameter.setCustomParam("isShowUsed", Boolean.TRUE);

    }

    /**
     * Sets the calrule column according to the task type; a null or empty type leaves the grid
     * untouched.
     */
    private void setCalRuleBo(String taxTaskType) {
        if (Strings.isNullOrEmpty(taxTaskType)) {
            return;
        }

        // The three local-calculation types use a calculation rule per tax category, so for them
        // the column is filled where possible and enabled.
        if (TaxTaskTypeEnum.LOCAL_CAL.getCode().equals(taxTaskType)
                ||TaxTaskTypeEnum.LOCAL_CAL_SIMPE.getCode().equals(taxTaskType)
                || TaxTaskTypeEnum.LOCAL_CAL_SIMPE_2.getCode().equals(taxTaskType)) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("taxtasktplcategory");
            if (!CollectionUtils.isEmpty(entryEntity)) {
                Long orgId = this.getModel().getDataEntity().getLong("org.id");
                // One lookup for all rows returns, for each tax category id, the set of rule ids
                // available under the org.
                Object[] taxCategoryIds = entryEntity.stream().map(dy -> dy.getLong("taxcategory.id")).toArray();
                Map<Long, Set<Long>> taxCategoryToCalRuleMap =
                        TaxTaskServiceHelper.getCalRuleMapByTaxCategoryIdsAndOrgId(taxCategoryIds, orgId);
                for (int i = 0; i < entryEntity.size(); i++) {
                    DynamicObject dynamicObject = entryEntity.get(i);

                    if (!CollectionUtils.isEmpty(taxCategoryToCalRuleMap)) {
                        long taxCategoryId = dynamicObject.getLong("taxcategory.id");
                        DynamicObject calRuleBoDy = dynamicObject.getDynamicObject("calrule");
                        Set<Long> calRuleBoIds = taxCategoryToCalRuleMap.get(taxCategoryId);

                        // A rule is filled in only when the category has exactly one candidate and
                        // the row has no rule yet. Example: category 10 mapped to {55} gives 55 on
                        // an empty row; {55, 56} or a row that already has a rule is left as is.
                        if (!CollectionUtils.isEmpty(calRuleBoIds) && calRuleBoIds.size() == 1) {
                            if (null == calRuleBoDy) {
                                this.getModel().setValue("calrule", calRuleBoIds.iterator().next(), i);
                            }
                        }
                    }

                    // Runs for every row, even when the map is empty, so all rows stay editable
                    // for local-calculation types.
                    this.getView().setEnable(true, i, "calrule");
                }
            }
        } else {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("taxtasktplcategory");
            // Other task types do not use a rule, so every row's calrule is cleared and disabled.
            // An empty grid leaves the flag false, so the clearing can still happen on a later
            // bind.
            if (!CollectionUtils.isEmpty(entryEntity) && this.entryGridDataBind.compareAndSet(false, true)) {
                // The values are cleared in init mode and the grid is refreshed once with
                // updateView after endInit.
                this.getModel().beginInit();
                for (int i = 0; i < entryEntity.size(); i++) {
                    this.getModel().setValue("calrule", null, i);
                    this.getView().setEnable(false, i, "calrule");
                }
                this.getModel().endInit();
                this.getView().updateView("taxtasktplcategory");
                this.entryGridDataBind.set(false);
            }
        }
    }

    /**
     * Deletes the selected category rows in one call. With no selection the user is told to pick
     * at least one and nothing is deleted.
     */
    private void deleteTaxCategory() {
        EntryGrid entryGrid = this.getControl("taxtasktplcategory");
        int[] selectRowsIndexes = entryGrid.getSelectRows();
        if (selectRowsIndexes.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("需至少选择一条个税种类。", "TaxTaskEdit_5", "sit-itc-formplugin"));
            return;
        }
        // 行索引和对应的entryRow映射关系
        Map<Integer, DynamicObject> entryMap = new LinkedHashMap<>(selectRowsIndexes.length);
        for (int selectRowsIndex : selectRowsIndexes) {
            DynamicObject entry = this.getModel().getEntryRowEntity("taxtasktplcategory", selectRowsIndex);
            entryMap.put(selectRowsIndex, entry);
        }

        if (!CollectionUtils.isEmpty(entryMap)) {
            // The row indexes are passed in the order the grid returned them; deleting their
            // tax-item detail sub-rows is left to the model.
            this.getModel().deleteEntryRows("taxtasktplcategory", entryMap.keySet().stream().mapToInt(Integer::valueOf).toArray());
        }
    }

    /**
     * With foreign currency switched on, the table and currency fields are shown and mandatory.
     * With it off, they are hidden, made optional and cleared to null, so a hidden field never
     * keeps an old value.
     */
    private void existForeignCurCtrl() {
        IDataModel model = this.getModel();
        Boolean switchBtn = (Boolean) model.getValue("isexistforeigncur");
        if (Boolean.TRUE.equals(switchBtn)) {
            this.resetControl("exratetable", true, true);
            this.resetControl("foreigncurrency", true, true);
        } else {
            this.resetControl("exratetable", false, false, null);
            this.resetControl("foreigncurrency", false, false, null);
        }
    }

    /**
     * Sets visibility and whether input is mandatory; the field's value is not changed.
     */
    private void resetControl(String key, Boolean isVisible, boolean isMustInput) {
        this.getView().setVisible(isVisible, key);
        ((FieldEdit) this.getControl(key)).setMustInput(isMustInput);
    }

    /**
     * Also resets the value, writing it in init mode and then refreshing that one field on the
     * page.
     */
    private void resetControl(String key, Boolean isVisible, boolean isMustInput, Object defaultValue) {
        this.resetControl(key, isVisible, isMustInput);
        this.getModel().beginInit();
        this.getModel().setValue(key, defaultValue);
        this.getModel().endInit();
        this.getView().updateView(key);
    }

    /**
     * Fills the notify-way combo from enabled message channels, using each channel's name as the
     * caption and its number as the value. The list is rebuilt on every bind.
     */
    private void initPanel() {
        ComboEdit notifyWay = this.getControl("notifyway");

        String selectProperties = "name,number";
        QFilter qFilter = new QFilter("enable", "=", "1");
        DynamicObjectCollection msgChannels = new HRBaseServiceHelper("msg_channel").queryOriginalCollection(selectProperties, qFilter.toArray());
        ArrayList<ComboItem> data = new ArrayList<>(msgChannels.size());

        for (DynamicObject msgChannel : msgChannels) {
            // The sysnotice channel is never offered as a notify way.
            if ("sysnotice".equals(msgChannel.getString("number"))) {
                continue;
            }
            data.add(new ComboItem(new LocaleString(msgChannel.getString("name")), msgChannel.getString("number")));
        }

        notifyWay.setComboItems(data);
    }

    /**
     * Shows namecustom only when namebody is "B". Body "A" hides it and clears its value; any
     * other body leaves visibility unchanged. A null body hides the field and returns before
     * namesample is recomputed.
     */
    private void nameCustomCtrl() {
        String nameBody = this.getModel().getDataEntity().getString("namebody");
        if (null == nameBody) {
            this.getView().setVisible(false, "namecustom");
            return;
        }
        // Case "B" falls through into default, which only breaks, so both cases continue to the
        // sample update.
        switch (nameBody) {
            case "A":
                this.getView().setVisible(false, "namecustom");
                this.getView().getModel().setValue("namecustom", null);
                break;
            case "B":
                this.getView().setVisible(true, "namecustom");
            default:
                break;
        }
        this.getView().getModel().setValue("namesample", TaxTaskAndTaxTaskTplHelper.setNameSample(this.getModel().getDataEntity(), null, null));
    }

    /**
     * Opens a multi-select tax-unit list limited to enabled units with status C. Non-super users
     * are further limited by permission, and units already in the entry are excluded so the same
     * unit cannot be added twice.
     */
    private void addTaxUnit() {
        IFormView view = this.getView();
        ListShowParameter showListForm = ShowFormHelper.createShowListForm("hbss_taxunit", true);
        QFilter qFilter = new QFilter("status", "=", "C");
        qFilter.and(new QFilter("enable", "=", "1"));

        // The app id and permission item passed here are fixed values; the user's allowed unit set
        // is resolved from them.
        String checkRightAppId = SITPermissionServiceHelper.getCheckRightAppId(view, "17/+CT1QBPNP");
        if (!SITPermissionServiceHelper.isSuperUser()) {
            Set<Long> taxUnitIds = SITPermissionServiceHelper.getTaxUnitSetByPermItem(RequestContext.get().getCurrUserId(), checkRightAppId, "itc_taxtasktpl", "47150e89000000ac");
            // A null set adds no id restriction, so the list is then bounded only by the status
            // and enable conditions.
            if (Objects.nonNull(taxUnitIds)) {
                QFilter idFilter = new QFilter("id", "in", taxUnitIds);
                qFilter.and(idFilter);
                LOGGER.info("taxtask taxUnitIds after F7 is {}", taxUnitIds.toString());
            }
        }

        DynamicObjectCollection taxUnitEntries = this.getModel().getEntryEntity("taxtasktplunitent");
        if (!CollectionUtils.isEmpty(taxUnitEntries)) {
            // Existing rows are collected by id and excluded with not in, which keeps taxunit ids
            // unique across the entry.
            Set<Long> taxUnitIds = taxUnitEntries.stream().map(key -> key.getLong("taxunit.id")).collect(Collectors.toSet());
            QFilter idFilter = new QFilter("id", "not in", taxUnitIds);
            qFilter.and(idFilter);
        }
        showListForm.getListFilterParameter().setFilter(qFilter);
        showListForm.setCaption(ResManager.loadKDString("纳税单位", "TaxTaskEdit_1", "sit-itc-formplugin"));
        showListForm.setCloseCallBack(new CloseCallBack(this, TAXUNIT_CALLBACK));
        view.showForm(showListForm);
    }

    /**
     * A null event or an empty selection ends the flow without changing the entry.
     */
    private void afterCloseTaxUnitF7(ClosedCallBackEvent closedCallBackEvent) {
        ListSelectedRowCollection returnDataCollection = null;
        if (!HRObjectUtils.isEmpty(closedCallBackEvent)) {
            returnDataCollection = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        }
        if (null == returnDataCollection || returnDataCollection.size() == 0) {
            return;
        }

        // The primary keys of the selected list rows become the taxunit values of the new rows.
        Object[] newTaxUnitIds = returnDataCollection.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();

        this.addTaxUnitToEntry(newTaxUnitIds);
    }

    /**
     * Creates one entry row per id, setting only taxunit, in a single batch in init mode, then
     * refreshes the grid once. Each id is cast to Long.
     */
    private void addTaxUnitToEntry(Object[] newTaxUnitIds) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("taxunit");
        for (Object newTaxUnitId : newTaxUnitIds) {
            vs.addRow(new Object[]{(Long) newTaxUnitId});
        }

        model.batchCreateNewEntryRow("taxtasktplunitent", vs);
        model.endInit();
        this.getView().updateView("taxtasktplunitent");
    }

    /**
     * Opens a multi-select tax-category list of enabled categories with status C and country id
     * 1000001, excluding categories already in the entry. The same filter is set as the tree
     * filter so the tree side matches the list.
     */
    private void addTaxCategory() {
        DynamicObjectCollection oldEntryEntityDys = this.getModel().getEntryEntity("taxtasktplcategory");
        IFormView view = this.getView();
        QFilter qFilter = new QFilter("enable", "=", "1");
        qFilter.and(new QFilter("status", "=", "C"));
        qFilter.and(new QFilter("country.id", "in", 1000001L));
        if (!CollectionUtils.isEmpty(oldEntryEntityDys)) {
            Set<Long> oldTaxCategoryId = oldEntryEntityDys.stream().map(oldDy -> oldDy.getLong("taxcategory.id")).collect(Collectors.toSet());
            qFilter.and(new QFilter("id", "not in", oldTaxCategoryId));
        }
        ListShowParameter showListForm = ShowFormHelper.createShowListForm("sitbs_taxcategory", true);
        showListForm.getListFilterParameter().setFilter(qFilter);
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(qFilter);
        showListForm.getTreeFilterParameter().setQFilters(qFilters);
        showListForm.setCaption(ResManager.loadKDString("个税种类", "TaxTaskEdit_2", "sit-itc-formplugin"));
        showListForm.setCloseCallBack(new CloseCallBack(this, TAXCATEGORY_CALLBACK));
        view.showForm(showListForm);
    }

    /**
     * Same guard as the tax-unit callback: a null event or empty selection adds nothing.
     */
    private void afterCloseTaxCategoryF7(ClosedCallBackEvent closedCallBackEvent) {
        ListSelectedRowCollection returnDataCollection = null;
        if (!HRObjectUtils.isEmpty(closedCallBackEvent)) {
            returnDataCollection = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        }
        if (null == returnDataCollection || returnDataCollection.size() == 0) {
            return;
        }

        Object[] newTaxCategoryIds = returnDataCollection.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();

        this.addTaxCategoryToEntry(newTaxCategoryIds);
    }

    /**
     * Adds the picked categories as rows, pre-filling calrule where possible, then gives each new
     * row a detail sub-row for every tax item linked to its category. Finally it syncs the model
     * cache and reapplies the calrule state.
     */
    private void addTaxCategoryToEntry(Object[] newTaxCategoryIds) {
        Long orgId = this.getModel().getDataEntity().getLong("org.id");
        String taxTaskType = this.getModel().getDataEntity().getString("taxtasktype");
        Map<Long, Set<Long>> taxCategoryToCalRuleMap =
                TaxTaskServiceHelper.getCalRuleMapByTaxCategoryIdsAndOrgId(newTaxCategoryIds, orgId);
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("taxcategory");
        vs.addField("calrule");
        for (Object newTaxCategoryId : newTaxCategoryIds) {
            // Only the category is set when the type is not a local-calculation type or the org
            // has no rule map. Otherwise a rule is set only when exactly one candidate exists.
            // Example: local type with map {10: {55}} gives row (10, 55); {10: {55, 56}} gives row
            // (10) only.
            if (!TaxTaskTypeEnum.LOCAL_CAL.getCode().equals(taxTaskType)
                    && !TaxTaskTypeEnum.LOCAL_CAL_SIMPE.getCode().equals(taxTaskType)
                    && !TaxTaskTypeEnum.LOCAL_CAL_SIMPE_2.getCode().equals(taxTaskType)
                    || CollectionUtils.isEmpty(taxCategoryToCalRuleMap)) {
                vs.addRow(new Object[]{(Long) newTaxCategoryId});
            } else {
                Set<Long> calRuleBoIds = taxCategoryToCalRuleMap.get((Long) newTaxCategoryId);
                if (calRuleBoIds != null && calRuleBoIds.size() == 1) {
                    vs.addRow(new Object[]{(Long) newTaxCategoryId, calRuleBoIds.iterator().next()});
                } else {
                    vs.addRow(new Object[]{(Long) newTaxCategoryId});
                }
            }
        }

        model.batchCreateNewEntryRow("taxtasktplcategory", vs);
        model.endInit();
        this.getView().updateView("taxtasktplcategory");
        // 个税种类级联出子项数据
        DynamicObject[] taxItemDys = TaxTaskServiceHelper.getSrcProportionTaxItemsByTaxCategoryId(newTaxCategoryIds);
        // Groups tax items by category id. An item linked to several categories is listed under
        // each of them, and items keep the order the query returned.
        Map<Long, List<DynamicObject>> taxCategoryToTaxItemMap = Maps.newHashMapWithExpectedSize(16);
        if (!ArrayUtils.isEmpty(taxItemDys)) {
            for (DynamicObject taxItemDy : taxItemDys) {
                DynamicObjectCollection taxCategories = taxItemDy.getDynamicObjectCollection("taxcategories");
                for (DynamicObject taxCategory : taxCategories) {
                    // fbasedataid_id holds the referenced category id in each element of the
                    // item's multi-valued taxcategories field.
                    Long taxCategoryId = taxCategory.getLong("fbasedataid_id");
                    List<DynamicObject> taxItemList = taxCategoryToTaxItemMap.computeIfAbsent(taxCategoryId, (key) -> Lists.newArrayListWithCapacity(8));
                    taxItemList.add(taxItemDy);
                }
            }
        }

        // Ids are turned into Long through their string form so they compare with the long read
        // from each row, whatever numeric type the picker returned.
        Set<Long> newTaxCategoryIdSet = Arrays.stream(newTaxCategoryIds).map(obj -> Long.valueOf(String.valueOf(obj))).collect(Collectors.toSet());
        DynamicObjectCollection newEntryEntityDys = this.getModel().getEntryEntity("taxtasktplcategory");
        for (DynamicObject entryEntityDy : newEntryEntityDys) {
            long taxCategoryId = entryEntityDy.getLong("taxcategory.id");
            // Rows that existed before this add are skipped, so their item details are not
            // touched.
            if (!newTaxCategoryIdSet.contains(taxCategoryId)) {
                continue;
            }
            DynamicObjectCollection dynamicObjectCollection = entryEntityDy.getDynamicObjectCollection("taxtasktplitemdetail");
            List<DynamicObject> taxItemList = taxCategoryToTaxItemMap.get(taxCategoryId);
            // 该个税种类没有可带出的子项
            if (taxItemList == null) {
                continue;
            }
            // 按顺序写入子项分录
            for (int i = 0; i < taxItemList.size(); i++) {
                DynamicObject taxItemDy = taxItemList.get(i);
                DynamicObject emptyDynamicObject = dynamicObjectCollection.addNew();
                emptyDynamicObject.set("taxitem", taxItemDy);
                emptyDynamicObject.set("splitalgo", taxItemDy.getDynamicObject("splitalgo"));
                // seq starts at 1 and follows the grouped item order, so the first item linked to
                // a category gets seq 1.
                emptyDynamicObject.set("seq", i + 1);
            }
        }
        // The detail sub-rows were added directly to the data objects, so the cache must be
        // updated for the model and page to see them.
        this.updateModelCacheAndPage(newEntryEntityDys);
    }

    /**
     * Pushes the changed category rows into the model cache and refreshes both the category and
     * detail grids. It then re-runs setCalRuleBo so the new rows get the same calrule state as
     * existing ones.
     */
    private void updateModelCacheAndPage(DynamicObjectCollection entryEntityDys) {
        this.getModel().updateEntryCache(entryEntityDys);
        this.getView().updateView("taxtasktplcategory");
        this.getView().updateView("taxtasktplitemdetail");
        String taxTaskType = this.getModel().getDataEntity().getString("taxtasktype");
        this.setCalRuleBo(taxTaskType);
    }

    /**
     * 获取当前日期生效的版本
     */
    private DynamicObject getTplV() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxtasktpl");
        QFilter qFilter = new QFilter("id", "=", this.getModel().getDataEntity().getLong("id"));
        // Matches this record's id with datastatus 1 and an end date not before today. The result
        // is null when no such version exists; manualExecuteSch reports that as no effective
        // template.
        qFilter.and(new QFilter("datastatus", "=", "1"));
        // 生命周期有效期
        qFilter.and("bsled", ">=", SITDateTimeUtils.getTodayDateWithoutTime());
        String props = "boid,enable";
        // Only boid and enable are loaded; manualExecuteSch reads enable.
        return helper.queryOne(props, qFilter.toArray());
    }

    /**
     * Blocks saving when any tax unit of this template is also used by another enabled template
     * whose effective range overlaps this one. With no start date the check is skipped, and an
     * empty end date counts as open-ended.
     */
    private void checkTaUnitRep(BeforeDoOperationEventArgs args) {
        DynamicObjectCollection taxUnitEntries = this.getModel().getEntryEntity("taxtasktplunitent");
        if (!CollectionUtils.isEmpty(taxUnitEntries)) {
            // Rows without a tax unit are left out. Collectors.toMap throws IllegalStateException if
            // two rows share a tax unit id; the picker's not-in filter keeps added units distinct.
            Map<Long, DynamicObject> taxunit = taxUnitEntries.stream().filter(dy -> dy.getDynamicObject("taxunit") != null)
                    .collect(Collectors.toMap(dy -> dy.getLong("taxunit.id"), dy -> dy.getDynamicObject("taxunit")));
            Set<Long> taxUnitIds = taxunit.keySet();
            Date bsed = this.getModel().getDataEntity().getDate("bsed");
            Date bsled = this.getModel().getDataEntity().getDate("bsled");
            if (null == bsed) {
                return;
            }
            if (null == bsled) {
                // A null end date is replaced by the largest end date BaseDataHisHelper defines,
                // so an open range overlaps any later range.
                bsled = BaseDataHisHelper.getMaxBsled();
            }
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxtasktpl");
            // Other templates are found by boid != this boid, so this template's own versions
            // never count as conflicts. Only enabled ones with datastatus 1, -3 or 0 are
            // considered.
            QFilter hisVerFilter = BaseDataHisHelper.getHisVerFilter();
            hisVerFilter.and("taxtasktplunitent.taxunit.id", "in", taxUnitIds);
            hisVerFilter.and("boid", "!=", this.getModel().getValue("boid"));
            hisVerFilter.and("enable", "=", "1");
            hisVerFilter.and("datastatus", "in", Arrays.asList("1", "-3", "0"));

            DynamicObject[] dys = serviceHelper.loadDynamicObjectArray(hisVerFilter.toArray());
            // 纳税单位有重合时间的模板名称集合
            Map<Long, Set<String>> map = Maps.newHashMapWithExpectedSize(16);

            for (DynamicObject dy : dys) {
                Date lastBsed = dy.getDate("bsed");
                Date lastBsled = dy.getDate("bsled");
                // Versions whose date range does not overlap the current one are ignored even if
                // they share tax units.
                if (SitDateUtil.isDateRangeOverlap(bsed, bsled, lastBsed, lastBsled)) {
                    DynamicObjectCollection taxUnits = dy.getDynamicObjectCollection("taxtasktplunitent");
                    Set<Long> ids = taxUnits.stream().map(key -> key.getLong("taxunit.id")).collect(Collectors.toSet());
                    // Keeps only the units both templates share, so each unit maps to the names of
                    // the templates it conflicts with. Example: this template has units {7, 9} and
                    // overlapping template T1 has {9, 12}, giving {9: {T1}}.
                    ids.retainAll(taxUnitIds);
                    for (Long id : ids) {
                        Set<String> set = map.computeIfAbsent(id, (key) -> Sets.newHashSetWithExpectedSize(16));
                        set.add(dy.getString("name"));
                    }
                }
            }

            // Any conflict shows one combined message and cancels the operation.
            if (!CollectionUtils.isEmpty(map)) {
                String errStr = this.getErrStr(taxunit, map, args);
                this.getView().showTipNotification(errStr);
                args.setCancel(true);
            }
        }
    }

    /**
     * Builds the conflict message: a header naming the failed operation, then one line per
     * conflicting unit with its number and name followed by the conflicting template names joined
     * with 、. Returns null when either map is empty.
     */
    private String getErrStr(Map<Long, DynamicObject> taxunit, Map<Long, Set<String>> map, BeforeDoOperationEventArgs args) {
        if (!CollectionUtils.isEmpty(map) && !CollectionUtils.isEmpty(taxunit)) {
            StringBuilder errorMsgBuilder = new StringBuilder();
            String opErrMsg = ResManager.loadKDString("下列纳税单位已经存在其他个税任务模板中，{0}失败。", "TaxTaskTplEdit_8", "sit-itc-formplugin");
            FormOperate formOperate = (FormOperate) args.getSource();
            String operateName = formOperate.getOperateName().getLocaleValue();

            // The operation's localized display name fills {0}, so the header reads the same for
            // save, confirmchange and submit.
            String msg = MessageFormat.format(opErrMsg, operateName);
            errorMsgBuilder.append(msg);

            for (Map.Entry<Long, Set<String>> entry : map.entrySet()) {
                Set<String> value = entry.getValue();
                if (CollectionUtils.isEmpty(value)) {
                    continue;
                }
                StringBuilder tmplateNamebuilder = new StringBuilder();
                DynamicObject taxUnitDy = taxunit.get(entry.getKey());
                String taxUnitErrMsg = ResManager.loadKDString("{0}已经存在{1}中。", "TaxTaskTplEdit_9", "sit-itc-formplugin");
                for (String name : value) {
                    if (tmplateNamebuilder.length() > 0) {
                        tmplateNamebuilder.append('、');
                    }
                    tmplateNamebuilder.append(name);
                }
                // The header is already in the builder, so every unit line starts on a new line
                // after a CRLF.
                if (errorMsgBuilder.length() > 1) {
                    errorMsgBuilder.append("\r\n");
                }
                // The unit is shown as its number joined directly to its name, followed by the
                // joined template names.
                String errMsg = MessageFormat.format(taxUnitErrMsg, (taxUnitDy.getString("number") + taxUnitDy.getString("name")), tmplateNamebuilder.toString());
                errorMsgBuilder.append(errMsg);
            }
            return errorMsgBuilder.toString();
        }
        return null;
    }

    /**
     * When the name body is "B", a custom name is required. Other bodies, or an empty body, pass
     * the check.
     */
    private void checkName(BeforeDoOperationEventArgs args) {
        String nameBody = this.getModel().getDataEntity().getString("namebody");
        String nameCustom = this.getModel().getDataEntity().getString("namecustom");
        if (!StringUtils.isEmpty(nameBody) && "B".equals(nameBody) && StringUtils.isEmpty(nameCustom)) {
            this.getView().showTipNotification(ResManager.loadKDString("当名称主体为“自定义名称及期间名称”时，自定义名称必填。", "TaxTaskTplEdit_6", "sit-itc-formplugin"));
            args.setCancel(true);
        }
    }

    /**
     * 保存时 校验必录
     */
    private void checkTaxUnit(BeforeDoOperationEventArgs args) {
        // The check counts rows: an empty entry cancels the operation with a tip, while a row
        // whose taxunit is empty still counts.
        List<DynamicObject> taxUnitDys =
                this.getModel().getEntryEntity("taxtasktplunitent").stream().map(dy -> dy.getDynamicObject("taxunit")).collect(Collectors.toList());

        if (taxUnitDys.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("需至少选择一条纳税单位。", "TaxTaskEdit_4", "sit-itc-formplugin"));
            args.setCancel(true);
        }
    }

    /**
     * 保存时 校验必录
     */
    private void checkTaxCategory(BeforeDoOperationEventArgs args) {
        // Same rule for the category entry: at least one row is required, and an empty taxcategory
        // still counts as a row.
        List<DynamicObject> taxCategoryDys =
                this.getModel().getEntryEntity("taxtasktplcategory").stream().map(dy -> dy.getDynamicObject("taxcategory")).collect(Collectors.toList());
        if (taxCategoryDys.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("需至少选择一条个税种类。", "TaxTaskEdit_5", "sit-itc-formplugin"));
            args.setCancel(true);
        }
    }

}
