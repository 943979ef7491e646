/*
 * Customizes the tax file list page. It narrows filter lookups, trims list columns, opens the tax
 * file card on a hyperlink click, and steps into list operations before and after they run. Audit
 * and stop tax each take two passes. The first pass is cancelled while a confirm dialog or modal
 * form is shown, and the callback then starts a second pass: audit again with an option flag set,
 * or a separate saveafteraudit operation. afterDoOperation reports results by operation key. The
 * page cache holds a first-load flag and the new and old file ids used when the user decides
 * whether to copy an older file's related data.
 */
package kd.sit.itc.formplugin.web.tax;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.IEntityOperate;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.itc.business.taxtaskguide.task.SitLogServiceHelper;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.business.servicehelper.SITBaseDataHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITShowFormServiceHelper;
import kd.sit.sitbp.common.enums.DataEditStatusEnum;
import kd.sit.sitbp.common.model.TaxFileInfoServiceFactory;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;
import kd.sit.sitbp.formplugin.web.SITDataBaseList;

/**
 * 个税档案列表页面插件
 *
 */
public final class TaxFileList extends SITDataBaseList {

    /**
     * Used only by copyOldTaxFileRelateDataToNewFile, to log each entity's copy result.
     */
    private static final Log LOGGER = LogFactory.getLog(TaxFileList.class);
    /**
     * Callback id of the expired-file confirm shown before audit; confirmCallBack matches on it to
     * re-run audit.
     */
    private static final String CONFIRM_CALLBACK_AUDIT = "confirm_callback_audit";
    /**
     * Option variable set on the re-invoked audit. beforeDoOperation checks only that it is
     * present, not its value, so the second pass skips the confirm.
     */
    private static final String AUDIT_AFTERCONFIRM = "audit_afterconfirm";
    /**
     * Option variable read by beforeQuitTax. While it is absent, stop tax is cancelled and the
     * confirm form is shown.
     */
    private static final String OPPARAM_AFTERCONFIRM = "afterconfirm";

    /**
     * Callback id of the prompt that asks whether to copy an older file's related data; both the
     * Yes and the other branch of confirmCallBack handle it.
     */
    private static final String CONFIRM_CALLBACK_REFER_LATEST = "confirm_callback_refer_latest";
    private static final String QUIT_TAX = "quittax";
    /**
     * Action id of the modal stop-tax form. closedCallBack matches it before starting
     * saveafteraudit.
     */
    private static final String QUIT_TAX_CONFIRM = "quit_tax_confirm";
    /**
     * Operation key of delete. It gets the 500 batch size, and afterwards a success message and a
     * list refresh.
     */
    private static final String BTN_DELETE = "donothing_delete";
    /**
     * Batch size, as a string option value, for delete and abandon. Audit, submit and
     * saveafteraudit use 3000 instead.
     */
    private static final String BATCH_SIZE = "500";
    /**
     * Operation key started by closedCallBack after the stop-tax form closes; afterSaveShowResult
     * reports its result.
     */
    private static final String SAVE_AFTER_AUDIT = "saveafteraudit";

    /**
     * 添加默认条件
     *
     * @param args
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // The "first" entry makes the reset run once per page. Later calls return here, so a value
        // the user set on org.name is not cleared again.
        String isFirst = getPageCache().get("first");
        if (isFirst != null && HRStringUtils.equals(isFirst, "false")) {
            return;
        }
        // Scans the common filter columns for org.name, blanks its default and sets the flag. If
        // no such column exists, the flag is never set and the scan repeats on the next call.
        List<FilterColumn> columnList = args.getCommonFilterColumns();
        for (FilterColumn filterColumn : columnList) {
            String fieldName = filterColumn.getFieldName();
            if (HRStringUtils.equals(fieldName, "org.name")) { // 所属外部组织
                filterColumn.setDefaultValue("");
                getPageCache().put("first", "false");
                return;
            }
        }
    }


    /**
     * 根据页面传来的档案ID,分组列表中置顶档案不同版本
     *
     * @param event
     */
    @Override
    public void setFilter(SetFilterEvent event) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long taxFileBoId = (Long) customParams.get("taxfileboid");
        // Only a nonzero taxfileboid sorts by hisversion descending, which puts the newest version
        // first; null or 0 keeps the default order.
        if (null != taxFileBoId && 0 != taxFileBoId) {
            event.setOrderBy("hisversion desc");
        }
    }

    /**
     * 过滤器F7选择前，按字段追加公司、员工组、组织的过滤条件
     *
     * @param args
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        String fieldName = args.getFieldName();
        // Each field is matched by both its name path and its id path. Every case appends to the
        // event's own filter list, so the lookup is narrowed in place.
        switch (fieldName) {
            case "position.company.name":
            case "position.company.id": {
                List<QFilter> companyFilters = args.getQfilters();
                // Drops from the company lookup any admin org whose adminorgtypest id equals 1040.
                QFilter companyFilter = new QFilter("adminorgtype.adminorgtypest.id", "!=", 1040L);
                companyFilters.add(companyFilter);
            }
            break;
            case "empgroup.id":
            case "empgroup.name": {
                List<QFilter> empGroupFilters = args.getQfilters();
                addEmpGroupFilter(empGroupFilters);
            }
            break;
            case "org.id":
            case "org.name": {
                List<QFilter> orgFilters = args.getQfilters();
                addOrgFilter(orgFilters);
            }
            break;
            default:
                break;
        }
    }

    /**
     * 过滤器上设置基础资料过滤
     *
     * @param args
     */
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        // Runs the parent's filters first, then adds the same emp group and org limits used by the
        // lookups, so filter-bar values obey the same rules. Only the name paths are handled here.
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        if ("empgroup.name".equals(fieldName)) {
            List<QFilter> empGroupFilters = args.getQFilters();
            addEmpGroupFilter(empGroupFilters);
        }
        if ("org.name".equals(fieldName)) {
            List<QFilter> orgFilter = args.getQFilters();
            addOrgFilter(orgFilter);
        }
    }


    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Both columns are fetched before any removal. Taking them out of getListColumns drops
        // them from the rendered list.
        IListColumn logListColumn = args.getListColumn("viewlogap");
        IListColumn hisversionListColumn = args.getListColumn("hisversion");
        List<IListColumn> columns = args.getListColumns();
        //删除日志列
        columns.remove(logListColumn);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // A nonzero taxfileid means the list was opened for one file, so the version column is
        // kept; null or 0 means a plain list.
        Long taxFileId = (Long) customParams.get("taxfileid");
        //个税档案列表 没有跳转进来，则移除字段历史版本
        if (null == taxFileId || 0 == taxFileId) {
            columns.remove(hisversionListColumn);
        }
        //历史数据列表界面隐藏不相关按钮
        if (BaseDataHisHelper.isHisList(getView())) {
            // On the history list these three controls are hidden.
            getView().setVisible(Boolean.FALSE, "tblunable",
                    "tblrelatesalaryfile",
                    "baritemap1");
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // 如果是选择数据，则按默认逻辑处理
        if (((ListShowParameter) this.getView().getFormShowParameter()).isLookUp()) {
            // Lookup mode keeps the default behaviour so the row can be picked.
            super.billListHyperLinkClick(args);
            return;
        }

        // Cancelling stops the default open. The card is opened below from the focused row's full
        // record instead.
        args.setCancel(true);

        // 打开个税档案卡片
        ListView listView = (ListView) this.getView();
        HRBaseServiceHelper taxFileHelper = new HRBaseServiceHelper("itc_taxfile");
        QFilter qFilter = new QFilter("id", "=", listView.getFocusRowPkId());
        // Loads the focused row's itc_taxfile record by primary key.
        DynamicObject taxFileDyObj = taxFileHelper.loadDynamicObject(qFilter);
        Object editStatus = this.getView().getFormShowParameter().getCustomParam("editStatus");
        DataEditStatusEnum statusEnum;
        // No editStatus from the caller means CAN_WRITE. Otherwise the value is converted to
        // Integer and fromCode maps it.
        if (editStatus == null) {
            statusEnum = DataEditStatusEnum.CAN_WRITE;
        } else {
            statusEnum = DataEditStatusEnum.fromCode((Integer) BaseDataConverter.convert(editStatus, Integer.class));
        }
        // 0L means no older file is referred to, unlike the confirm path, which passes
        // referOldFileId.
        TaxFileInfoServiceFactory.openTaxFile(taxFileDyObj, statusEnum, this.getView(), 0L);
    }

    /**
     * 操作前事件
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();

        IListView listView = (IListView) this.getView();
        // The selection is read from the list view, not from the operation.
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();

        switch (opKey) {
            case "audit": {
                // 生效时如果档案已失效，给出提示信息
                if (CollectionUtils.isEmpty(selectedRows)) {
                    getView().showTipNotification(
                            ResManager.loadKDString("请选中操作数据。", "TaxFileList_24", "sit-itc-formplugin"));
                    args.setCancel(true);
                    return;
                }
                // Primary keys are collected in selection order and cast to Long.
                List<Long> taxFileIds = new ArrayList<>(selectedRows.size());
                for (int i = 0; i < selectedRows.size(); i++) {
                    taxFileIds.add((Long) selectedRows.get(i).getPrimaryKeyValue());
                }
                DynamicObject[] taxFileObjs = this.getSelectedTaxFile(taxFileIds);
                // A confirm is needed only if a selected file has status A and a bsled before now.
                // For example, status A with bsled yesterday asks first; a null bsled never does.
                if (null != taxFileObjs && isHaveLoseEffectFile(taxFileObjs)) {
                    RefObject<String> afterConfirm = new RefObject<>();
                    // The first pass has no AUDIT_AFTERCONFIRM, so it is cancelled and a Yes/No
                    // confirm opens. On Yes, confirmCallBack re-invokes audit with the flag set,
                    // and this check lets that pass through.
                    if (!formOperate.getOption().tryGetVariableValue(AUDIT_AFTERCONFIRM, afterConfirm)) {
                        args.setCancel(true);
                        ConfirmCallBackListener listener = new ConfirmCallBackListener(CONFIRM_CALLBACK_AUDIT, this);
                        getView().showConfirm(ResManager.loadKDString("档案失效日期不晚于今日的，档案状态将更新为已失效，请确认是否继续？", "TaxFileList_0", "sit-itc-formplugin"),
                                MessageBoxOptions.YesNo, listener);
                        return;
                    }
                }
                break;
            }
            case QUIT_TAX:
                // beforeQuitTax always cancels the first pass. The real work is then done by
                // saveafteraudit, not by quittax.
                this.beforeQuitTax(args);
                break;
            case "abandon": {
                this.selectOneAbandonedTaxFile(args);
                break;
            }
            case BTN_DELETE:
                this.setBatchSize(formOperate);
                break;

            default:
                break;
        }
        // Reached only when audit did not return early above. Audit and submit run in batches of
        // 3000.
        if ("audit".equals(formOperate.getOperateKey())) {
            formOperate.getOption().setVariableValue("batchop_batchsize", "3000");
        }
        if ("submit".equals(formOperate.getOperateKey())) {
            formOperate.getOption().setVariableValue("batchop_batchsize", "3000");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = args.getOperateKey();
        switch (opKey) {
            case "abandon":
                // The success message shows only on success, but the refresh below runs either
                // way.
                if (args.getOperationResult().isSuccess()) {
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("废弃成功。", "TaxFileList_9", "sit-itc-formplugin"));
                    ((IEntityOperate) formOperate).setCancelRefresh(false);
                }
                this.getView().invokeOperation("refresh");
                break;
            case BTN_DELETE:
                // On success the bill list control is refreshed and the view refresh runs too; on
                // failure only the view refresh runs.
                if (args.getOperationResult().isSuccess()) {
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("删除成功。", "TaxFileList_1", "sit-itc-formplugin"));
                    ((BillList) this.getView().getControl("billlistap")).refresh();
                }
                this.getView().invokeOperation("refresh");
                break;
            // 关闭时刷新上级页面的上级列表
            case "donothing_close": {
                // Goes two levels up, to the parent of the parent. sendFormAction sends the
                // refresh queued on that other view to the client.
                IFormView parentView = this.getView().getParentView();
                if (!ObjectUtils.isEmpty(parentView)) {
                    IFormView taxTaskListView = parentView.getParentView();
                    if (!ObjectUtils.isEmpty(taxTaskListView)) {
                        taxTaskListView.invokeOperation("refresh");
                        getView().sendFormAction(taxTaskListView);
                    }
                }
                break;
            }
            case "relatesalaryfile":
                // The success notice needs both a successful result and an empty error list.
                if (args.getOperationResult().isSuccess() && CollectionUtils.isEmpty(args
                        .getOperationResult().getAllErrorInfo())) {
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("关联成功。", "TaxFileList_15", "sit-itc-formplugin"));
                }
                break;
            case SAVE_AFTER_AUDIT:
                afterSaveShowResult(args);
                break;
            default:
                break;
        }

    }

    /**
     * 对话框处理结束
     *
     * @param evt
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        // Only a Yes answer restarts audit. For the refer-latest prompt, Yes copies the old data
        // and opens the card in WRITE mode; any other answer opens it in CAN_WRITE without
        // copying.
        if (evt.getResult() == MessageBoxResult.Yes) {
            switch (callBackId) {
                case CONFIRM_CALLBACK_AUDIT: {
                    // A fresh option carries the flag that lets the second audit pass skip the
                    // confirm.
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue(AUDIT_AFTERCONFIRM, "true");
                    this.getView().invokeOperation("audit", operateOption);
                    break;
                }
                case CONFIRM_CALLBACK_REFER_LATEST:
                    // The ids are stored in the page cache as strings and converted back to Long.
                    Long currentNewFileId = (Long) BaseDataConverter.convert(getPageCache().get("currentFileId"), Long.class);
                    Long referOldFileId = (Long) BaseDataConverter.convert(getPageCache().get("referOldFileId"), Long.class);
                    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxfile");
                    // The full record is loaded because it becomes the base data value of every
                    // copied record.
                    DynamicObject taxFile = serviceHelper.loadSingle(currentNewFileId);
                    // Copying runs before the card opens, so the saved copies already exist when
                    // it shows.
                    copyOldTaxFileRelateDataToNewFile(taxFile, referOldFileId);
                    getPageCache().remove("currentFileId");
                    getPageCache().remove("referOldFileId");

                    // Unlike the other branch, this opens in WRITE mode and passes the referenced
                    // old file id.
                    TaxFileInfoServiceFactory.openTaxFile(taxFile, DataEditStatusEnum.WRITE, this.getView(), referOldFileId);
                    break;
                default:
                    break;
            }
        } else {
            switch (callBackId) {
                case CONFIRM_CALLBACK_REFER_LATEST:
                    // 不参考旧档案，直接打开个税档案
                    Long currentNewFileId = (Long) BaseDataConverter.convert(getPageCache().get("currentFileId"), Long.class);
                    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxfile");
                    // Only id and taxregion are loaded here, against the full loadSingle in the
                    // Yes branch.
                    DynamicObject taxFile = serviceHelper.queryOne("id,taxregion", currentNewFileId);

                    TaxFileInfoServiceFactory.openTaxFile(taxFile, DataEditStatusEnum.CAN_WRITE, this.getView(), 0L);
                    getPageCache().remove("currentFileId");
                    getPageCache().remove("referOldFileId");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Copies an old file's related records to a new file, one entity at a time. For each entity it
     * finds the base data field that points to itc_taxfile, loads the old file's rows with status
     * other than D or E, clones them as status A linked to the new file, and saves them through a
     * local save. A failed save result is only logged, and the loop goes on to the next entity.
     */
    private void copyOldTaxFileRelateDataToNewFile(DynamicObject currentNewFile, Long referOldFileId) {

        // These four entities are always tried, before any extra ones.
        List<String> taxFileRelateEntityNumbers = new ArrayList<>(10);
        taxFileRelateEntityNumbers.add("itc_bankcard");
        taxFileRelateEntityNumbers.add("itc_investor");
        taxFileRelateEntityNumbers.add("itc_overseasperson");
        taxFileRelateEntityNumbers.add("itc_specialinfo");

        Object copyOldTaxFileEntityNumberObj = this.getView().getFormShowParameter().getCustomParam("copyOldTaxFileTableName");
        // Extra entity numbers may come as a semicolon-separated custom param. For example, "x;y"
        // adds x and y after the fixed four. The list is not deduplicated, so a repeated number is
        // copied twice.
        if (copyOldTaxFileEntityNumberObj instanceof String) {
            String[] copyOldTaxFileTableNameArr = String.valueOf(copyOldTaxFileEntityNumberObj).split(";");
            taxFileRelateEntityNumbers.addAll(Arrays.asList(copyOldTaxFileTableNameArr));
        }

        for (String entityNumber : taxFileRelateEntityNumbers) {
            // 实体不存在则跳过
            String entityId = MetadataDao.getIdByNumber(entityNumber, MetaCategory.Form);
            // Entity numbers with no form metadata are skipped instead of failing.
            if (entityId == null) {
                continue;
            }
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            // 查找引用个税档案的基础资料字段
            String filePropKey = "taxfile";
            // The default is "taxfile". If several fields reference itc_taxfile, the last one
            // iterated wins.
            for (Map.Entry<String, IDataEntityProperty> entry : mainEntityType.getAllFields().entrySet()) {
                if (entry.getValue() instanceof BasedataProp) {
                    BasedataProp bd = (BasedataProp) entry.getValue();
                    if ("itc_taxfile".equals(bd.getBaseEntityId())) {
                        filePropKey = bd.getName();
                    }
                }
            }

            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);

            // 查询旧档案的关联数据，排除状态为D、E的数据
            QFilter qFilter = new QFilter(filePropKey, "=", referOldFileId);
            // Rows in status D or E are left out.
            qFilter.and("status", "!=", "D");
            qFilter.and("status", "!=", "E");
            // 有当前版本标识时只取当前版本
            List<String> allFields = SITBaseDataHelper.getFields(mainEntityType);
            // The iscurrentversion condition is added only when the entity has that field, so
            // older versions are not copied.
            if (allFields.contains("iscurrentversion")) {
                qFilter.and("iscurrentversion", "=", "1");
            }

            // 查询旧档案对应的所有关联数据
            DynamicObject[] dyArr = serviceHelper.loadDynamicObjectArray(new QFilter[]{qFilter});

            // An entity with no matching rows produces no save call.
            if (ArrayUtils.isEmpty(dyArr)) {
                continue;
            }

            // 复制时忽略的字段
            Set<String> ignoreField = new HashSet<>(16);
            // boid, sourcevid and firstbsed are not carried over from the old rows.
            ignoreField.add("boid");
            ignoreField.add("sourcevid");
            ignoreField.add("firstbsed");

            List<DynamicObject> newDyList = new ArrayList<>(10);
            for (DynamicObject oldDy : dyArr) {
                // 生成一张空的动态对象
                DynamicObject newDy = serviceHelper.generateEmptyDynamicObject();

                // Copies the remaining field values from old to new before status and the file
                // link are overwritten.
                SITBaseDataHelper.transferDynamicObject(oldDy, newDy, ignoreField, null);
                // 状态置为A，并关联到新档案
                newDy.set("status", "A");
                // Points the copy at the new file through the field found above.
                newDy.set(filePropKey, currentNewFile);
                newDyList.add(newDy);


            }

            // 调用单据保存方法，无交互
            OperateOption option = OperateOption.create();
            option.setVariableValue("ignoreinteraction", String.valueOf(true));
            option.setVariableValue("ishasright", String.valueOf(true));
            option.setVariableValue("skipCheckDataPermission", Boolean.toString(true));
            option.setVariableValue("skipCheckSpecialDataPermission", Boolean.toString(true));
            option.setVariableValue("OPERATE_SRC", "copyOldTaxFileRelateDataToNewFile");
            OperationServiceImpl opImpl = new OperationServiceImpl();
            // One save call per entity carries all of its cloned rows.
            OperationResult operationResult = opImpl.localInvokeOperation("save", newDyList.toArray(new DynamicObject[0]), option);
            LOGGER.info("copyOldTaxFileRelateDataToNewFile entityNumber:{} size:{} error:{}",
                    entityNumber, newDyList.size(), operationResult.getMessage());
        }
    }

    /**
     * 弹出窗口关闭回调事件
     *
     * @param evt
     */
    @Override
    @SuppressWarnings({"unchecked"})
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // Nothing runs if the selection is now empty or the form returned no data. Otherwise the
        // returned bsed is formatted into the option of saveafteraudit, with a batch size of 3000.
        if (QUIT_TAX_CONFIRM.equals(actionId)) {
            ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
            if (CollectionUtils.isEmpty(selectedRows)) {
                return;
            }
            Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
            if (null == returnData) {
                return;
            }
            Date bsed = (Date) returnData.get("bsed");
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("bsed", HRDateTimeUtils.formatDate(bsed));
            operateOption.setVariableValue("batchop_batchsize", "3000");
            this.getView().invokeOperation(SAVE_AFTER_AUDIT, operateOption);
        }
    }

    /**
     * 停止算税操作前
     *
     * @param args
     */
    private void beforeQuitTax(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        RefObject<String> confirm = new RefObject<>();
        // The first pass has no afterconfirm variable. It is cancelled, and the modal form opens
        // with the selected ids as JSON and a close callback.
        if (!formOperate.getOption().tryGetVariableValue(OPPARAM_AFTERCONFIRM, confirm)) {
            args.setCancel(true);
            ListSelectedRowCollection selectedData = formOperate.getListSelectedData();
            // 弹出页面确认结束计税期间
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("itc_quittaxconfirm");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCaption(ResManager.loadKDString("操作确认", "TaxFileList_4", "sit-itc-formplugin"));
            parameter.setCustomParam("taxFileIds", SerializationUtils.toJsonString(selectedData.getPrimaryKeyValues()));
            parameter.setCloseCallBack(new CloseCallBack(this, QUIT_TAX_CONFIRM));
            this.getView().showForm(parameter);
            // Setting the flag on this option means a pass that already carries it is not
            // cancelled again.
            formOperate.getOption().setVariableValue(OPPARAM_AFTERCONFIRM, "true");
        }
    }

    /**
     * 获取用户选中个税档案
     *
     * @param taxFileIds
     * @return
     */
    private DynamicObject[] getSelectedTaxFile(List<Long> taxFileIds) {
        // Fetches status and bsled for the audit expiry check, with a few more fields. Audit
        // returns early on an empty selection, so the id list is never empty here.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxfile");
        QFilter qFilter = new QFilter("id", "in", taxFileIds);
        return serviceHelper.query(
                "id,status, bsled,depcytype.number,taxperson.phone,number", new QFilter[]{qFilter});
    }

    /**
     * 获取用户选中的个税档案dyobjs
     *
     * @return
     */
    private DynamicObject[] getSelectedTaxFileDyobjs() {
        // Returns null when nothing is selected, so callers must check before using the array.
        IListView listView = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        if (!CollectionUtils.isEmpty(selectedRows)) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxfile");
            QFilter qFilter = new QFilter("id", "in", selectedRows.getPrimaryKeyValues());
            return serviceHelper.query("status, bsled, number", new QFilter[]{qFilter});
        }
        return null;
    }

    /**
     * 是否有失效日期早于当前时间的已生效档案
     *
     * @param taxFileDyObjs
     * @return
     */
    private boolean isHaveLoseEffectFile(DynamicObject[] taxFileDyObjs) {
        // Returns true at the first status A file whose bsled is before the current moment. A null
        // bsled counts as not expired, and an empty array gives false.
        for (DynamicObject taxFileDyobj : taxFileDyObjs) {
            Date bsled = taxFileDyobj.getDate("bsled");
            if (HRStringUtils.equals(taxFileDyobj.getString("status"), "A") && null != bsled && bsled.before(new Date())) {
                // 档案状态：已生效，失效日期早于当前时间
                return true;
            }
        }
        return false;
    }

    /**
     * 只选中一个档案且已为废弃状态时，提示并取消废弃操作
     *
     * @param args
     */
    private void selectOneAbandonedTaxFile(BeforeDoOperationEventArgs args) {
        DynamicObject[] abandonDyobjs = this.getSelectedTaxFileDyobjs();
        // Abandon is blocked only when exactly one file is selected and it is already in status E.
        // Any other selection falls through and gets the 500 batch size.
        if (null != abandonDyobjs && abandonDyobjs.length == 1
                && HRStringUtils.equals(abandonDyobjs[0].getString("status"), "E")) {
            this.getView().showTipNotification(ResManager.loadKDString("{0}: 数据已为废弃状态！", "TaxFileList_8", "sit-itc-formplugin",
                    abandonDyobjs[0].getString("number")));
            args.setCancel(true);
        } else {
            this.setBatchSize((FormOperate) args.getSource());
        }
    }

    /**
     * 设置批量操作每批数量
     *
     * @param formOperate
     */
    private void setBatchSize(FormOperate formOperate) {
        // Only sets batchop_batchsize to 500 on the operation's option.
        OperateOption option = formOperate.getOption();
        option.setVariableValue("batchop_batchsize", BATCH_SIZE);
    }

    private void addOrgFilter(List<QFilter> originalFilters) {
    }

    /**
     * 根据权限重新构建员工组的过滤条件
     *
     * @param originalFilters
     */
    private void addEmpGroupFilter(List<QFilter> originalFilters) {
        // Always limits the list to the emp groups returned for the itc app. Non-super users are
        // also limited to the groups the permission item allows on itc_taxfile. Both filters go
        // into one list, so a group must pass both.
        List<Long> empGroupIds = SITPermissionServiceHelper.getEmpgroupByAppNumber("itc");
        QFilter qFilter = new QFilter("id", "in", empGroupIds);
        originalFilters.add(qFilter);

        if (!SITPermissionServiceHelper.isSuperUser()) {
            // 判断个税档案列表是否有控制员工组的权限
            Set<Long> empGrpIds = SITPermissionServiceHelper.getEmpgrpSetByPermItem(
                    getCheckRightAppId("17/+CT1QBPNP"),
                    "itc_taxfile",
                    "47150e89000000ac"
            );

            // A null set from the permission call adds no second filter.
            if (empGrpIds != null) {
                QFilter empGroupFilter = new QFilter("id", "in", empGrpIds);
                originalFilters.add(empGroupFilter);
            }
        }

    }


    /**
     * With a selection size other than one, failures are total bills minus successful pk ids. For
     * example, 10 bills with 7 successes gives 3 failures and a result form listing the error
     * messages; 0 failures logs and shows a plain success. With exactly one row, only a successful
     * result is logged, with that row's number in front of the message.
     */
    private void afterSaveShowResult(AfterDoOperationEventArgs args) {
        OperationResult operationResult = args.getOperationResult();
        IListView listView = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        String msg = ResManager.loadKDString("操作成功。", "TaxFileList_17", "sit-itc-formplugin");
        if (operationResult != null && selectedRows.size() != 1) {
            int totalNum = operationResult.getBillCount();
            int enableNum = operationResult.getSuccessPkIds().size();
            int unEnableNum = totalNum - enableNum;
            if (0 == unEnableNum) {
                SitLogServiceHelper.addLog(this.getView(), ResManager.loadKDString("停止算税", "TaxFileList_18", "sit-itc-formplugin"), msg);
                this.getView().showSuccessNotification(msg);
                return;
            }
            List<IOperateInfo> errorInfos = operationResult.getAllErrorOrValidateInfo();
            List<String> failList = errorInfos.stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
            // Turns off the framework's own message so only the result form is shown.
            operationResult.setShowMessage(false);
            FormOperate source = (FormOperate) args.getSource();

            // The title's total is the count of selected rows, while the failure count is derived
            // from the bill count.
            String title = ResManager.loadKDString("停止算税操作完成，共{1}条，成功{2}条，失败{3}条"
                    , "TaxFileList_16", "sit-itc-formplugin",
                    source.getOperateName(), selectedRows.size(), enableNum, unEnableNum);

            FormShowParameter parameter = SITShowFormServiceHelper.getOperationResultParameter(source.getOperateName().toString(), title, failList);
            SitLogServiceHelper.addLog(this.getView(), ResManager.loadKDString("停止算税", "TaxFileList_18", "sit-itc-formplugin"), title);
            this.getView().showForm(parameter);
            return;
        }
        if (operationResult != null && operationResult.isSuccess()) {
            // Joins the selected rows' numbers with commas in front of the success message in the
            // log.
            List<String> numberList = selectedRows.stream().map(s -> s.getNumber()).collect(Collectors.toList());
            SitLogServiceHelper.addLog(this.getView(), ResManager.loadKDString("停止算税", "TaxFileList_18", "sit-itc-formplugin"), Joiner.on(",").join(numberList) + msg);
            this.getView().showSuccessNotification(msg);
        }
    }
}
