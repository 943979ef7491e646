/*
 * Drives the tax-file edit form. On a new record it restyles two panels, fixes the tax region and
 * makes several fields required, and on every open it narrows the employee-group, organization and
 * tax-unit lookups to what the user's permissions allow. Field changes copy the start-tax date
 * into bsed, reject employees that fail the required-info check and toggle whether empdatetmp is
 * required. After the first successful save, it either opens the file for writing in the parent
 * view or asks the parent whether to copy data from the person's latest older file. Other pages
 * listed under "pageids" in the parent cache are refreshed after saves.
 */
package kd.sit.itc.formplugin.web.tax;

import com.google.common.base.Strings;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.sit.itc.business.taxfile.TaxFileServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.enums.DataEditStatusEnum;
import kd.sit.sitbp.common.model.TaxFileInfoServiceFactory;
import kd.sit.sitbp.common.util.SITMServiceUtils;

import org.apache.commons.lang.StringUtils;

public final class TaxFileEdit extends AbstractTaxFileBasePlugin implements BeforeF7SelectListener {
    public static final String OP_AUDIT = "audit";

    public static final String OP_SAVEAFTERAUDIT = "saveafteraudit";

    protected static final Log LOGGER = LogFactory.getLog(TaxFileEdit.class);

    /**
     * Callback id for the yes/no prompt. The listener names TaxFileList rather than this class, so
     * the reply is handled there.
     */
    private final static String CONFIRM_CALLBACK_REFER_LATEST = "confirm_callback_refer_latest";

    @Override
    public void registerListener(EventObject eventObject) {
        // Registering this plugin on all three lookups routes their selection through
        // beforeF7Select, where the permission filters are added.
        super.registerListener(eventObject);
        BasedataEdit empGroup = this.getControl("empgroup");
        BasedataEdit org = this.getControl("org");
        // taxunit
        BasedataEdit taxUnit = this.getView().getControl("taxunit");
        empGroup.addBeforeF7SelectListener(this);
        org.addBeforeF7SelectListener(this);
        taxUnit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus viewStatus = formShowParameter.getStatus();
        // Layout changes, the tax region and the required flags apply only when creating a file;
        // edit and view opens skip this block.
        if (viewStatus.equals(OperationStatus.ADDNEW)) {
            //调整面板的边距
            Map<String, Object> advConApCtrl = new HashMap<String, Object>(16);
            advConApCtrl.put("collapsible", Boolean.FALSE);
            advConApCtrl.put("text", "");
            Map<String, Object> margin = new HashMap<String, Object>(16);
            margin.put("t", "-30px");
            Map<String, Object> styleMargin = new HashMap<String, Object>(16);
            styleMargin.put("m", margin);
            advConApCtrl.put("s", styleMargin);
            Map<String, Object> fieldPanelApCtrl = new HashMap<String, Object>(16);
            Map<String, Object> padding = new HashMap<String, Object>(16);
            padding.put("l", "50px");
            Map<String, Object> style = new HashMap<String, Object>(16);
            style.put("p", padding);
            fieldPanelApCtrl.put("s", style);
            this.getView().updateControlMetadata("fieldsetpanelap", fieldPanelApCtrl);
            this.getView().updateControlMetadata("advconap", advConApCtrl);
            setTaxRegion(this.getView());
            // setTaxRegion has just written taxregion, so the dirty flag is cleared to keep an
            // untouched new form from counting as modified.
            getModel().setDataChanged(false);
            BasedataEdit control = this.getControl("employee");
            control.setMustInput(true);

            //纳税人类别、员工类型必填
            BasedataEdit taxPayerTypeTmp = this.getControl("taxpayertypetmp");
            taxPayerTypeTmp.setMustInput(true);
            BasedataEdit empTypeTmp = this.getControl("emptypetmp");
            empTypeTmp.setMustInput(true);
        }
        //员工组字段根据参数进行过滤
        List<Long> empGroupIds = SITPermissionServiceHelper.getEmpgroupByAppNumber("itc");
        // This filter is set whatever the open status. beforeF7Select adds a permission-item
        // filter to the list when the lookup opens for a non-super user.
        QFilter qFilter = new QFilter("id", "in", empGroupIds);
        BasedataEdit empGroupEdit = this.getControl("empgroup");
        //给员工组字段添加权限过滤
        empGroupEdit.setQFilters(Collections.singletonList(qFilter));

        // 按档案状态和仅查看参数决定是否隐藏查看薪资档案按钮
        String fileStatus = this.getModel().getDataEntity().getString("status");
        Object isOnlyView = this.getView().getFormShowParameter().getCustomParam("isOnlyView");

        // The button stays visible only for status C or E, and in only-view mode (custom param
        // "true") only for E. For example, status C with isOnlyView "true" hides it, while status
        // E never does.
        if (!"C".equals(fileStatus) && !"E".equals(fileStatus) || ("true".equals(isOnlyView) && !"E".equals(fileStatus))) {
            this.getView().setVisible(Boolean.FALSE, "advbar_viewrelsalaryfile");
        }

        // 父界面是itc_accresult时隐藏工具栏
        IFormView parentViewNoPlugin = this.getView().getParentViewNoPlugin();
        // When the form is opened from itc_accresult, the whole advanced toolbar is hidden.
        if (parentViewNoPlugin != null && StringUtils.equals(parentViewNoPlugin.getFormShowParameter().getFormId(), "itc_accresult")) {
            this.getView().setVisible(Boolean.FALSE, "advtoolbar");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        switch (opKey) {
            case "save":
                OperationResult result = args.getOperationResult();
                // A null result falls into the else branch just like a success. A failure with
                // exactly one error or validation message shows it as a tip instead of the
                // standard result display and returns early; zero or several messages keep the
                // default display.
                if (result != null && !result.isSuccess()) {
                    List<IOperateInfo> allErrorOrValidateInfo = result.getAllErrorOrValidateInfo();
                    if (!CollectionUtils.isEmpty(allErrorOrValidateInfo) && allErrorOrValidateInfo.size() == 1) {
                        result.setShowMessage(false);
                        this.getView().showTipNotification(allErrorOrValidateInfo.get(0).getMessage());
                        return;
                    }
                } else {
                    Object editStatus = this.getView().getFormShowParameter().getCustomParam("editStatus");
                    DynamicObject taxFile = this.getModel().getDataEntity();
                    long taxFileId = taxFile.getLong("id");
                    // The follow-up runs only for a record that has been given an id, and only
                    // when the caller passed no editStatus custom param.
                    if (taxFileId != 0 && editStatus == null) {
                        long employeeId = taxFile.getLong("employee.id");
                        // Finds the person's latest file other than this one; null means the
                        // person has no older file.
                        DynamicObject latestOldFile = TaxFileServiceHelper.findLatestOldFileOfPerson(employeeId, taxFileId);
                        if (latestOldFile == null) {
                            // 没有旧档案
                            TaxFileInfoServiceFactory.openTaxFile(taxFile, DataEditStatusEnum.CAN_WRITE, this.getView().getParentView(), 0L);
                            // The open action targets the parent view, so it is pushed to the
                            // parent explicitly.
                            this.getView().sendFormAction(this.getView().getParentView());

                            // 如果是弹窗界面操作则自动关闭
                            if (this.getView().getFormShowParameter().getOpenStyle().getShowType() == ShowType.Modal) {
                                this.getView().close();
                            }
                        } else {
                            // 存在旧档案，询问是否引用旧档案信息
                            this.showConfirmOfReferOldInfo(latestOldFile, taxFile);

                            // 如果是弹窗界面操作则自动关闭
                            if (this.getView().getFormShowParameter().getOpenStyle().getShowType() == ShowType.Modal) {
                                this.getView().close();
                            }

                            // 刷新员工档案页签
                            updatePageView("itc_employeeinfo");
                        }
                    }
                }
                break;
            case "donothing_viewrelsalaryfile":
                //展示按钮-查看对应薪资档案
                Object fileId = getModel().getDataEntity().getPkValue();
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("itc_taxfilesalaryfileside");
                showParameter.setHasRight(true);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // 上层界面传递过来的参数也要保留
                showParameter.getCustomParams().putAll(this.getView().getFormShowParameter().getCustomParams());
                Map<String, String> name = ResManager.getLocaleString("薪资档案", "TaxFileEdit_0", "sit-itc-formplugin");
                showParameter.setCustomParam("pageName", name);
                // 以当前界面的pageid加档案id作为新界面的pageid
                String pageId = this.getView().getPageId() + fileId;
                showParameter.setPageId(pageId);
                this.getView().showForm(showParameter);
                break;
            default:
                break;
        }
        // Checked after the switch, so it applies only to saveafteraudit; the refresh runs only
        // when that operation succeeded.
        if (OP_SAVEAFTERAUDIT.equals(opKey)) {
            if (args.getOperationResult().isSuccess()) {
                // 刷新外层预览页面和员工档案页签
                updatePageView("itc_taxfile_preview");
                updatePageView("itc_employeeinfo");
            }
        }
    }

    /**
     * 弹出询问是否引用之前档案信息
     */
    private void showConfirmOfReferOldInfo(DynamicObject latestOldFile, DynamicObject currentFile) {
        // Both ids go into the parent's cache because the confirm reply is handled on the parent
        // side, not in this plugin.
        this.getView().getParentView().getPageCache().put("referOldFileId", latestOldFile.getString("id"));
        this.getView().getParentView().getPageCache().put("currentFileId", currentFile.getString("id"));
        this.getView().getParentView().showConfirm(
                ResManager.loadKDString("是否要引用旧档案{0}的信息？", "TaxFileList_14", "sit-itc-formplugin", latestOldFile.getString("number")),
                MessageBoxOptions.YesNo, new ConfirmCallBackListener(CONFIRM_CALLBACK_REFER_LATEST, TaxFileList.class.getName())
        );
        // Pushes the parent's pending actions so the confirm dialog is actually shown.
        this.getView().sendFormAction(this.getView().getParentView());
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The property name picks the permission filter; fields not listed keep the default list.
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        String permEntity = "itc_taxfile";
        String permItemId = "47156aff000000ac";
        switch (fieldKey) {
            case "empgroup":
                // Super users get no extra filter. For other users, a null or empty group set also
                // leaves the list unfiltered.
                if (!SITPermissionServiceHelper.isSuperUser()) {
                    Set<Long> empGroupIds = SITPermissionServiceHelper.getEmpgrpSetByPermItem(getCheckRightAppId(), permEntity, permItemId);
                    if (!CollectionUtils.isEmpty(empGroupIds)) {
                        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                        QFilter qFilter = new QFilter("id", "in", empGroupIds);
                        listShowParameter.getListFilterParameter().setFilter(qFilter);
                    }
                }
                break;
            case "org":
                HasPermOrgResult permOrgResult = SITPermissionServiceHelper.getPermOrgs(getCheckRightAppId(), permEntity, permItemId);
                // Without rights on all organizations, the allowed organizations are passed to the
                // lookup through the "range" custom param.
                if (!permOrgResult.hasAllOrgPerm()) {
                    beforeF7SelectEvent.getFormShowParameter().setCustomParam("range", permOrgResult.getHasPermOrgs());
                }
                break;
            case "taxunit":
                if (!SITPermissionServiceHelper.isSuperUser()) {
                    Set<Long> taxUnitIds = SITPermissionServiceHelper.getTaxUnitSetByPermItem(RequestContext.get().getCurrUserId(),
                            getCheckRightAppId(), permEntity, permItemId);
                    // Unlike empgroup, an empty but non-null set still applies an id filter, which
                    // then matches no tax unit.
                    if (Objects.nonNull(taxUnitIds)) {
                        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                        QFilter idFilter = new QFilter("id", "in", taxUnitIds);
                        listShowParameter.getListFilterParameter().setFilter(idFilter);
                        LOGGER.info("taxfile taxUnitIds after F7 is {}", taxUnitIds.toString());
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String fieldKey = args.getProperty().getName();
        // Only the first change row is read; any further rows in the change set are ignored.
        ChangeData changeData = args.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        IFormView view = this.getView();
        IDataModel dataModel = this.getModel();
        DynamicObject dataEntity = dataModel.getDataEntity();
        switch (fieldKey) {
            case "starttaxdate":
                Date startTaxDate = dataEntity.getDate("starttaxdate");
                // The value is read back from the entity. A null start date leaves bsed as it was.
                if (null != startTaxDate) {
                    dataModel.setValue("bsed", startTaxDate);
                    view.updateView("bsed");
                }
                break;
            // 设置员工必填校验
            case "employee":
                if (newValue instanceof DynamicObject) {
                    //校验员工必填信息，不通过则提示并还原原值
                    DynamicObject iitEmployee = (DynamicObject) SITMServiceUtils.invokeSITService("iit", "IitEmployeeService", "findById",
                            new Object[]{((DynamicObject) newValue).getLong("id"), null});
                    // The employee is loaded through the iit service by id. A non-empty message
                    // from the check is shown, and the field is set back to its previous value.
                    String failMsg = TaxFileServiceHelper.validateEmployeeMustInput(iitEmployee, "0");
                    if (!Strings.isNullOrEmpty(failMsg)) {
                        view.showErrorNotification(failMsg);
                        dataModel.setValue("employee", changeData.getOldValue());
                    }
                }
                break;
            case "emptypetmp":
                // 按员工类别更新empdatetmp的必填状态
                DynamicObject empType = null;
                // A cleared field passes null, so updateMustInput receives the empty case as well.
                if (newValue != null) {
                    empType = (DynamicObject) newValue;
                }
                TaxFileServiceHelper.updateMustInput(empType, "empdatetmp", getView());
                break;
            default:
                break;
        }
    }

    private void setTaxRegion(IFormView formView) {
        // The country id comes from the sitbs service for this page's service app, and the field
        // is locked afterwards so it cannot be edited.
        String countryId = (String) SITMServiceUtils.invokeSITService("sitbs", "ISITBSService", "getCountryIdByServiceAppId", new Object[]{this.getView().getServiceAppId(this.getView().getPageId())});
        formView.getModel().setValue("taxregion", countryId);
        formView.setEnable(Boolean.FALSE, "taxregion");
    }


    private void updatePageView(String viewName) {
        // Any empty step ends the chain silently: no view, no parent, no "pageids" entry, an empty
        // string, a missing key or no open view for that id all mean nothing is refreshed.
        Optional.ofNullable(this.getView())
                .map(IFormView::getParentView)
                .map(view -> view.getPageCache().get("pageids"))
                .filter(pageIdsStr -> !Strings.isNullOrEmpty(pageIdsStr))
                .map(pageIdsStr -> {
                    // "pageids" holds a JSON object from view name to page id. For example,
                    // {"itc_employeeinfo":"p7"} resolves "itc_employeeinfo" to page p7.
                    HashMap<String, String> map = SerializationUtils.fromJsonString(pageIdsStr, HashMap.class);
                    return map.get(viewName);
                })
                .map(previewId -> this.getView().getView(previewId))
                .ifPresent(preview -> {
                    preview.invokeOperation("refresh");
                    // The refresh is queued on the target page, and sendFormAction pushes it to
                    // the client.
                    getView().sendFormAction(preview);
                });
    }

}
