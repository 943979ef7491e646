/*
 * Backs the tax file sub-information pages that are opened from a parent tax file view. It links
 * the record to the parent's tax file and passes the parent's cached relateFileKeyInfo JSON along
 * with save operations. After a successful save, afterDoOperation reloads the tax file, merges its
 * key info back into that cache and reopens the saved record in view state in the parent. Clearing
 * runs in this order: the lock check in beforeDoOperation, the permission check and dialog in
 * confirmClear, the Yes answer in confirmCallBack, then deleteTaxFileSubInfo. Mutex locks taken
 * for edit or modifyafteraudit are released after save, saveafteraudit and refresh.
 */
package kd.sit.itc.formplugin.web.tax;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sit.itc.business.taxfile.TaxFileServiceHelper;
import kd.sit.itc.business.taxtaskguide.task.SitLogServiceHelper;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.api.TaxFileInfoService;
import kd.sit.sitbp.common.model.MutexLockInfo;
import kd.sit.sitbp.common.model.TaxFileInfoServiceFactory;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

public class AbstractTaxFileBasePlugin extends HRDataBaseEdit {

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);

        // Registers the advtoolbar toolbar so that its cancel and delete items reach itemClick.
        this.addItemClickListeners("advtoolbar");
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);

        String status = getModel().getDataEntity().getString("status");

        // 在查看界面不允许删除
        Object isOnlyView = this.getView().getFormShowParameter().getCustomParam("isOnlyView");
        // Status B, or the isOnlyView custom param compared as the string "true", hides the delete
        // button; any other status leaves it as the form defines it.
        if ("B".equals(status) || "true".equals(isOnlyView)) {
            this.getView().setVisible(Boolean.FALSE, "advbar_delete");
        }
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        // Only a page opened from a parent whose taxfileboid custom param converts to a Long gets
        // its taxfile field set, and only if this entity declares a taxfile property.
        IFormView parentView = getView().getParentView();
        if(parentView != null) {
            final Long taxFileId = (Long)BaseDataConverter.convert(parentView.getFormShowParameter().getCustomParam("taxfileboid"), Long.class);
            if(null != taxFileId) {
                MainEntityType type = this.getModel().getDataEntityType();
                DataEntityPropertyCollection properties = type.getProperties();
                if(properties.containsKey("taxfile")) {
                    getModel().setValue("taxfile", taxFileId);
                }
            }
        }
        // Clears the dirty flag so the programmatic taxfile assignment does not count as an edit,
        // which would otherwise let the cancel buttons in itemClick act on an untouched form.
        getModel().setDataChanged(false);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();
        boolean dataChanged = this.getModel().getDataChanged();
        // Unless the model has unsaved changes, every item except advbar_delete returns here, so
        // the cancel items only act on a dirty form.
        if (!dataChanged && !"advbar_delete".equals(itemKey)) {
            return;
        }
        long pkId = this.getModel().getDataEntity().getLong("id");
        switch (itemKey) {
            case "advbar_cancel":
                // A non-zero id means the record is already stored, so the form switches to view
                // state and refreshes from the database, dropping the edits; id 0 is a new unsaved
                // record.
                if (pkId != 0) {
                    this.getView().setStatus(OperationStatus.VIEW);
                    this.getView().invokeOperation("refresh");
                } else {
                    insertNullPage();
                }
                break;
            case "advbar_cancelafteraudit":
                // The after-audit cancel always refreshes, whatever the id is.
                this.getView().invokeOperation("refresh");
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // 保存时，把父页面缓存的档案关键信息放入操作参数中。
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        // For save and saveafteraudit from an itc_taxbase parent, the parent's cached
        // relateFileKeyInfo is wrapped as a one-key JSON object keyed by taxfileid; for example,
        // id 1001 and cache {"a":1} give {"1001":{"a":1}}. The cached string is concatenated raw,
        // so it must already be valid JSON.
        if ("saveafteraudit".equals(opKey) || "save".equals(opKey)) {

            IFormView view = getView().getParentView();
            // 从员工档案变更或追加调用
            if ("itc_taxbase".equals(view.getFormShowParameter().getFormId())) {
                FormShowParameter parameter = view.getFormShowParameter();
                // The unboxing cast requires the parent to carry a Long taxfileid custom param.
                long taxFileId = (Long) parameter.getCustomParam("taxfileid");
                formOperate.getOption().setVariableValue(
                        "relateFileKeyInfo", "{\"" + taxFileId + "\":" + view.getPageCache().get("relateFileKeyInfo") + "}");
            }
        }

        // 变更时判断当前数据是否存在，若已被删除则提示
        if ("modifyafteraudit".equals(opKey)) {
            IFormView view = getView().getParentView();
            if ("itc_taxbase".equals(view.getFormShowParameter().getFormId())) {
                String formId = getView().getFormShowParameter().getFormId();
                if (StringUtils.isNotEmpty(formId)) {
                    long id = this.getModel().getDataEntity().getLong("id");
                    HRBaseServiceHelper helper = new HRBaseServiceHelper(formId);
                    QFilter isdeletefilter = new QFilter("id", "=", id);
                    // Records in status E count as missing, the same as ids that are not found.
                    QFilter isstatusfilter = new QFilter("status", "!=", "E");
                    // isdelete为true，表单中有此字段，这里可不判断
                    DynamicObject[] dys = helper.query("id,status,taxfile.employee.nationality", new QFilter[]{isdeletefilter, isstatusfilter});
                    // A tip is shown when the record is missing, but the operation is not
                    // cancelled here.
                    if (null == dys || 0 == dys.length) {
                        // 当前档案信息可能被删除，请检查。
                        this.getView().showTipNotification(ResManager.loadKDString("当前档案信息可能被删除，请检查。", "AbstractTaxFileBasePlugin_3", "sit-itc-formplugin"));
                    }
                }
            }
        }

        // 清空时先校验互斥锁，被占用时取消操作，否则校验权限后弹出确认框
        if("clear_donothing".equals(opKey) && !args.isCancel()) {
            IFormView view = getView().getParentView();
            FormShowParameter parameter = view.getFormShowParameter();
            long taxFileId = (Long) parameter.getCustomParam("taxfileid");
            if ("itc_taxbase".equals(view.getFormShowParameter().getFormId())) {
                String formId = getView().getFormShowParameter().getFormId();
                if (StringUtils.isNotEmpty(formId)) {
                    // A successful lock result carries the lock info, which is shown as a
                    // notification before the clear is cancelled. An unsuccessful result lets
                    // confirmClear check permission and show the dialog, whose answer arrives
                    // later in confirmCallBack.
                    BaseResult<MutexLockInfo> result = TaxFileServiceHelper.muTextLock(taxFileId, formId);
                    if (result.isSuccess()) {
                        MutexLockInfo lockInfo = result.getData();
                        TaxFileServiceHelper.showMutexNotification(getView(), lockInfo);
                        args.setCancel(true);
                    } else {
                        confirmClear();
                    }
                }
            }
        }
    }

    /**
     * 表单操作后事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
        String opKey = formOperate.getOperateKey();
        OperationResult result = afterDoOperationEventArgs.getOperationResult();
        // A failed operation returns here and skips both the parent refresh and the mutex release;
        // a null result is treated as success.
        if (null != result && !result.isSuccess()) {
            return;
        }
        // 员工档案保存操作后同步刷新父界面上的数据
        if ("saveafteraudit".equals(opKey) || "save".equals(opKey)) {
            IFormView view = getView().getParentView();
            if ("itc_taxbase".equals(view.getFormShowParameter().getFormId())) {
                // 把变更或者追加后保存的数据自动放到父页面多条子记录中
                FormShowParameter parameter = view.getFormShowParameter();
                long taxFileId = (Long) parameter.getCustomParam("taxfileid");
                // The tax file entity number is built from the parent's appId custom param plus
                // "_taxfile".
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(parameter.getCustomParam("appId") + "_taxfile");
                DynamicObject taxFile = serviceHelper.loadSingle(taxFileId);
                // 参数也要随着刷新
                TaxFileInfoService service = TaxFileInfoServiceFactory.byEntityNumber(getModel().getDataEntityType().getName());
                Map<String, Object> map = service.findKeyInfoByFileBoId(taxFile);
                Map<String, Object> relateFileKeyInfo = SerializationUtils.fromJsonString(
                        view.getPageCache().get("relateFileKeyInfo"), Map.class);
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    // Fresh values overwrite older ones in the parent's cached map under the names
                    // returned by service.fullPropKey.
                    relateFileKeyInfo.put(service.fullPropKey(entry.getKey()), entry.getValue());
                }
                final Map<String, Object> relateIds = (Map<String, Object>) relateFileKeyInfo.get("relateIds");
                // relateIds maps entity ids to record ids. This form's entry is replaced with the
                // saved id only when the entry already exists and the key info is non-empty, so no
                // new entry is ever added.
                if (!CollectionUtils.isEmpty(relateIds) && null != relateIds.get(formOperate.getEntityId()) && !CollectionUtils.isEmpty(map)) {
                    relateIds.put(formOperate.getEntityId(), map.get("id"));
                }
                // The parameter, its cached copy and the page cache are all rewritten, so later
                // getKeyInfo calls and the next save read the refreshed values.
                TaxFileInfoServiceFactory.decorateFormShowParameter(parameter, taxFile, relateFileKeyInfo);
                view.cacheFormShowParameter();
                view.getPageCache().put("relateFileKeyInfo", SerializationUtils.toJsonString(relateFileKeyInfo));
                // 跳转到当前页面
                BaseShowParameter showParameter = new BaseShowParameter();
                Object id = map.get("id");
                // A saved id that is non-null and not Long 0 reopens the record in the parent in
                // view state with this form's id, open style and custom params; sendFormAction
                // then pushes that command to the parent.
                if (null != id && !Long.valueOf(0).equals(id)) {
                    showParameter.setPkId(id);
                    showParameter.setStatus(OperationStatus.VIEW);
                    BaseShowParameter bsParam = (BaseShowParameter) this.getView().getFormShowParameter();
                    showParameter.setFormId(bsParam.getFormId());
                    showParameter.setOpenStyle(bsParam.getOpenStyle());
                    showParameter.setCustomParams(bsParam.getCustomParams());
                    view.showForm(showParameter);
                    // 发送到原来的父界面
                    getView().sendFormAction(view);
                } else {
                    insertNullPage();
                }
            }
        }
        // 操作后释放互斥锁
        releaseMutex(opKey);
    }

    /**
     * 清空确认框的回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        // Only the deleteConfirm dialog raised by confirmClear, answered Yes, goes on to delete.
        if (callBackId.equals("deleteConfirm") && evt.getResult() == MessageBoxResult.Yes) {
            String entityId = this.getView().getEntityId();
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(this.getView().getEntityId());
            String displayName = mainEntityType.getDisplayName().getLocaleValue();
            if (kd.bos.util.StringUtils.isEmpty(entityId)) {
                return;
            }

            // Permission is checked again at confirmation with the same permission item as
            // confirmClear, and here a denial shows an error naming the entity's display name.
            boolean hasPerm = SITPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), this.getCheckRightAppId(), mainEntityType.getName(), "4715a0df000000ac");
            if (!hasPerm) {
                this.getView().showErrorNotification(ResManager.loadKDString("您没有”{0}“的”修改“操作的功能权限。", "TaxFileSubInfoList_4", "sit-itc-formplugin", displayName));

                return;
            }
            deleteTaxFileSubInfo();
        }
    }

    private void releaseMutex(String operateKey) {
        String entityId = this.getModel().getDataEntity().getDataEntityType().getName();
        String pkId = this.getModel().getDataEntity().getString("id");
        // Each operation releases the lock kind it ends: saveafteraudit releases modifyafteraudit,
        // save releases edit, and refresh releases both. Other keys release nothing, and locks are
        // keyed by entity name and the record id as a string.
        if ("saveafteraudit".equals(operateKey)) {
            MutexServiceHelper.release(entityId, pkId, "modifyafteraudit");
        } else if ("save".equals(operateKey)) {
            MutexServiceHelper.release(entityId, pkId, "edit");
        } else if ("refresh".equals(operateKey)) {
            MutexServiceHelper.release(entityId, pkId, "modifyafteraudit");
            MutexServiceHelper.release(entityId, pkId, "edit");
        }
    }

    /**
     * @param pageNum 页面编码（也可以使用实体编码）
     * @param key     取值的键
     * @param clazz   目标对象的类型
     */
    protected <T> T getKeyInfo(String pageNum, String key, Class<T> clazz) {
        if (key.equals("." + "id")) {  // ".id"
            // 可以破坏性改变入参，因为不久就销毁了。
            key = key.substring(0, key.length() - 3);
        }
        String fullKey;
        // The lookup key is pageNum + "." + key, or key alone when pageNum is empty; for example,
        // pageNum "p" and key "k" read "p.k" from the cached map.
        if (StringUtils.isEmpty(pageNum)) {
            fullKey = key;
        } else {
            fullKey = pageNum + "." + key;
        }

        // Requires a parent page whose cache holds relateFileKeyInfo; the value found is converted
        // to clazz through BaseDataConverter.
        HashMap<String, Object> relateFileKeyInfo = SerializationUtils.fromJsonString(
                getView().getParentView().getPageCache().get("relateFileKeyInfo"), HashMap.class);
        return (T) BaseDataConverter.convert(relateFileKeyInfo.get(fullKey), clazz);
    }

    private void insertNullPage() {
    }

    /**
     * 清空提示框
     */
    private void confirmClear () {
        String entityId = this.getView().getEntityId();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(this.getView().getEntityId());
        String displayName = mainEntityType.getDisplayName().getLocaleValue();
        if (kd.bos.util.StringUtils.isEmpty(entityId)) {
            return;
        }

        // Without permission the method returns silently, with no dialog and no message.
        boolean hasPerm = SITPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), this.getCheckRightAppId(), mainEntityType.getName(), "4715a0df000000ac");
        if (!hasPerm) {
            return;
        }

        String msg = ResManager.loadKDString("将清空“{0}”的数据，确认继续？", "TaxFileSubInfoList_2", "sit-itc-formplugin", displayName);
        // The answer is handled in confirmCallBack, matched by the deleteConfirm callback id.
        this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("deleteConfirm", this));
    }

    /**
     * 删除
     */
    private void deleteTaxFileSubInfo() {
        String entityId = this.getView().getEntityId();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(this.getView().getEntityId());
        String displayName = mainEntityType.getDisplayName().getLocaleValue();
        long taxFileId = this.getModel().getDataEntity().getLong("taxfile.id");
        // Deletes through TaxFileServiceHelper by tax file id and entity id; both outcomes are
        // logged with the tax file number and the entity display name.
        BaseResult<?> baseResult = TaxFileServiceHelper.deleteTaxFileSubInfo(taxFileId, entityId, displayName);
        // Clears the hasdata entry from this page's cache before the outcome is checked.
        getView().getPageCache().put("hasdata", null);
        String number = this.getModel().getDataEntity().getDynamicObject("taxfile").getString("number");
        if (!baseResult.isSuccess()) {
            SitLogServiceHelper.addLog(this.getView(), ResManager.loadKDString("清空", "AbstractTaxFileBasePlugin_4", "sit-itc-formplugin"), ResManager.loadKDString("{0}，{1}清空失败。", "AbstractTaxFileBasePlugin_5", "sit-itc-formplugin", number, displayName));
            this.getView().showErrorNotification(baseResult.getMessage());
        } else {
            SitLogServiceHelper.addLog(this.getView(), ResManager.loadKDString("清空", "AbstractTaxFileBasePlugin_4", "sit-itc-formplugin"), ResManager.loadKDString("{0}，{1}清空成功。", "AbstractTaxFileBasePlugin_6", "sit-itc-formplugin", number, displayName));
            // The parent page, fetched without its plugins, shows the success message, and
            // sendFormAction delivers it.
            IFormView view = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
            view.showSuccessNotification(ResManager.loadKDString("删除成功。", "TaxFileSubInfoList_1", "sit-itc-formplugin"));
            this.getView().sendFormAction(view);
            // On success, donothing_cancelmodify runs with interaction and permission checks
            // skipped and OPERATE_SRC set to mark the clear as its origin.
            OperateOption option = OperateOption.create();
            option.setVariableValue("insertNullPage", "true");
            option.setVariableValue("ignoreinteraction", String.valueOf(true));
            option.setVariableValue("ishasright", String.valueOf(true));
            option.setVariableValue("skipCheckDataPermission", Boolean.toString(true));
            option.setVariableValue("skipCheckSpecialDataPermission", Boolean.toString(true));
            // 标记操作来源为清空功能
            option.setVariableValue("OPERATE_SRC", "deleteTaxFileSubInfo");
            this.getView().invokeOperation("donothing_cancelmodify", option);
        }
    }

    /**
     * 获取权限校验所用的应用ID，子类可重写
     *
     * @return
     */
    protected String getCheckRightAppId() {
        // Subclasses can override this to check permissions against another app.
        return SITPermissionServiceHelper.getCheckRightAppId(this.getView(), "17/+CT1QBPNP");
    }
}
