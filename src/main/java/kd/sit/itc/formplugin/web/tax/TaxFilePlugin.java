/*
 * Hosts a tax file form that embeds several child forms. On bind it loads the tax file record
 * named by the "taxfileid" custom parameter and shows or hides toolbar buttons and the right panel
 * according to the record's status. Submit, unsubmit and validate clicks are checked for
 * permission first. Before any operation, embedded child views that are not in VIEW status either
 * block the operation with a tip or trigger a confirm; answering Yes sets a page-cache flag and
 * re-invokes the operation. After the submit, unsubmit and validate keys run, the real operation
 * is executed on the record and the form refreshes. Each embedded form inherits the parent's
 * custom parameters and is recorded in the page cache and the anchor control.
 */
package kd.sit.itc.formplugin.web.tax;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.AnchorItems;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.form.control.AnchorControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.StyleCss;
import kd.bos.form.control.embedform.BeforeShowEmbedFormEvent;
import kd.bos.form.control.embedform.EmbedForm;
import kd.bos.form.control.embedform.EmbedFormListener;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.itc.business.taxfile.TaxFileServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.cache.SITPageCache;
import kd.sit.sitbp.common.enums.DataEditStatusEnum;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.model.TaxFileInfoServiceFactory;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;
import kd.sit.sitbp.formplugin.web.SITBaseFormPlugin;

/**
 * Implements EmbedFormListener so that beforeShowEmbedForm runs for every embedded child form,
 * which is where child parameters, cached page ids and anchor items are set up.
 */
public final class TaxFilePlugin extends SITBaseFormPlugin implements EmbedFormListener {

    private static final Log LOGGER = LogFactory.getLog(TaxFilePlugin.class);
    /**
     * Toolbar operation keys handled by this plugin; submit, unsubmit and validate are later
     * proxied to the "submit", "unsubmit" and "audit" operations on the itc_taxfile record.
     */
    private static final String OP_SUBMIT = "donothing_submit";
    private static final String OP_UN_SUBMIT = "donothing_unsubmit";
    private static final String OP_VALIDATE = "donothing_validate";
    private static final String OP_REFRESH = "donothing_refresh";
    private static final String OP_CLOSE = "donothing_close";
    /**
     * Control keys whose visibility setBntVisibleOnFileStatus toggles together.
     */
    private static final String BTN_VALIDATE = "validatemap";
    private static final String BAR_SUBMIT = "bar_submit";
    private static final String BAR_UNSUBMIT = "bar_unsubmit";
    private static final String TOOL_BAR_AP = "toolbarap";
    /**
     * Maps each gated operation key to the permission item id passed to
     * SITPermissionServiceHelper.hasPerm; only these three keys are checked in beforeItemClick.
     */
    private static final Map<String, String> BTN_TO_FID_MAP = ImmutableMap.<String, String>builder()
            .put(OP_SUBMIT, "804f6478000000ac")
            .put(OP_UN_SUBMIT, "80513207000000ac")
            .put(OP_VALIDATE, "47162f66000000ac").build();

    @Override
    public void registerListener(final EventObject eventObject) {
        super.registerListener(eventObject);
        // Without this registration beforeItemClick would not fire for the toolbar buttons, and
        // the permission gate would be bypassed.
        this.addItemClickListeners(TOOL_BAR_AP);
    }

    @Override
    public void beforeBindData(final EventObject eventObject) {
        super.beforeBindData(eventObject);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // The caller must pass taxfileid as a Long; a missing value fails here when it is unboxed.
        long taxFileId = (Long) showParameter.getCustomParam("taxfileid");
        this.getModel().setValue("taxfile", taxFileId);
        // The entity name is built from the appId custom parameter plus "_taxfile", so the record
        // is read from that application's entity, whereas proxyDoOperation always reads
        // itc_taxfile.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(showParameter.getCustomParam("appId") + "_taxfile");
        DynamicObject taxFile = serviceHelper.loadSingle(taxFileId);
        // Visibility is adjusted only when the record exists; checkEmpposorgrel repeats its own
        // null check.
        if (null != taxFile) {
            this.setBntVisibleOnFileStatus(taxFile);
            this.hideSider(taxFile);
        }
        checkEmpposorgrel(showParameter, taxFile);
    }

    /**
     * For the three gated keys a missing permission cancels the click, so no operation starts; any
     * other key passes through unchanged.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        final String opKey = evt.getOperationKey();
        final String msg;
        switch (opKey) {
            case OP_SUBMIT:
                msg = ResManager.loadKDString("无“个税档案”的“提交”权限,请联系管理员。", "TaxFilePlugin_21", "sit-itc-formplugin");
                this.checkPerm(evt, opKey, msg);
                break;
            case OP_UN_SUBMIT:
                msg = ResManager.loadKDString("无“个税档案”的“撤销”权限,请联系管理员。", "TaxFilePlugin_22", "sit-itc-formplugin");
                this.checkPerm(evt, opKey, msg);
                break;
            case OP_VALIDATE:
                msg = ResManager.loadKDString("无“个税档案”的“审核”权限,请联系管理员。", "TaxFilePlugin_23", "sit-itc-formplugin");
                this.checkPerm(evt, opKey, msg);
                break;
            default:
        }
    }

    /**
     * Looks up the permission item for opKey and checks it for the current user on itc_taxfile
     * under the app id from getCheckRightAppId; on failure it shows msg and cancels the event.
     */
    private void checkPerm(BeforeItemClickEvent evt, String opKey, String msg) {
        String permItemId = BTN_TO_FID_MAP.get(opKey);
        long userId = RequestContext.get().getCurrUserId();
        boolean hasPerm = SITPermissionServiceHelper.hasPerm(userId, this.getCheckRightAppId("17/+CT1QBPNP"), "itc_taxfile", permItemId);
        if (!hasPerm) {
            this.getView().showErrorNotification(msg);
            evt.setCancel(true);
        }
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();

        // Child views are keyed by page number, which unSavedPage returns and which is used below
        // to look up each caption.
        Map<String, IFormView> childFormView = TaxFileServiceHelper.getChildFormView(this.getView());
        List<String> unSavedPage = this.unSavedPage(childFormView);
        // The operation is intercepted only when at least one embedded view is in an edit state;
        // otherwise it runs normally.
        if (!CollectionUtils.isEmpty(unSavedPage)) {

            // The flag is set by confirmCallBack after the user chose Yes. Removing it lets the
            // re-invoked operation through exactly once, so the next attempt asks again.
            if ("1".equals(this.getView().getPageCache().get("confirm_continue_result"))) {
                this.getView().getPageCache().remove("confirm_continue_result");
            } else {

                // The first attempt is always cancelled; only the confirm path can re-invoke it.
                args.setCancel(true);
                StringBuilder query = new StringBuilder();
                String split = ResManager.loadKDString("、", "TaxFilePlugin_17", "sit-itc-formplugin");
                for (String page : unSavedPage) {
                    query.append(LocaleString.fromMap(childFormView.get(page).getFormShowParameter().getFormConfig().getCaption())).append(split);
                }
                // Drops the trailing separator, e.g. captions X and Y give "X、Y、" and then "X、Y";
                // the list is known to be non-empty here.
                query.delete(query.length() - split.length(), query.length());
                // Other operations may continue without saving after a confirm, while the three
                // gated keys are blocked outright with a tip.
                if (!OP_VALIDATE.equals(operateKey) && !OP_SUBMIT.equals(operateKey) && !OP_UN_SUBMIT.equals(operateKey)) {

                    // The display name comes from the "name" map in the itc_taxbase operation
                    // metadata JSON, so the message and Yes button can name the operation.
                    String operateStr = ServiceFactory.getService(MetadataService.class).loadEntityOperationMeta("itc_taxbase", operateKey);
                    Map<String, Object> operateStrMap = SerializationUtils.fromJsonString(operateStr, Map.class);
                    Map<String, String> operateNameMap = (Map) operateStrMap.get("name");
                    String opName = LocaleString.fromMap(operateNameMap).toString();

                    Map<Integer, String> btnNameMaps = new HashMap<>();
                    // Overrides the captions of the Cancel and Yes buttons; only a Yes result is
                    // acted on in confirmCallBack.
                    btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "TaxFilePlugin_13", "sit-itc-formplugin"));
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接{0}", "TaxFilePlugin_14", "sit-itc-formplugin", opName));
                    final MessageBoxOptions options = MessageBoxOptions.OKCancel;

                    String msg = ResManager.loadKDString("检测到以下页面您有更改内容，是否不保存直接{0}？\r\n若不保存，将丢失这些更改。", "TaxFilePlugin_15", "sit-itc-formplugin", opName);
                    // The callback id carries the operation key after the "confirm_continue:"
                    // prefix so confirmCallBack can re-invoke the same operation.
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("confirm_continue:" + operateKey, this);

                    msg = msg.replace("\\\\r\\\\n", "\r\n");
                    this.getView().showConfirm(msg, query.toString(), options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
                } else {
                    this.getView().showTipNotification(getTipNotification(operateKey, query));
                }

            }

        }
    }

    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        long taxFileId = (Long) showParameter.getCustomParam("taxfileid");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(showParameter.getCustomParam("appId") + "_taxfile");
        // The record is reloaded after every operation so the status checks below see the state
        // the operation left.
        DynamicObject taxFile = serviceHelper.loadSingle(taxFileId);

        if (OP_REFRESH.equals(operateKey)) {
            int editStatus = (Integer) showParameter.getCustomParam("editStatus");
            Object editStatusOld = showParameter.getCustomParam("editStatusOld");
            // For status "B" the current editStatus is saved once into editStatusOld (an earlier
            // saved value is kept) and forced to 0. Otherwise a saved editStatusOld restores the
            // earlier value. Example: editStatus 1 with status B gives editStatusOld 1 and
            // editStatus 0; after a later refresh with status A, editStatus goes back to 1.
            if ("B".equals(taxFile.getString("status"))) {
                showParameter.setCustomParam("editStatusOld", editStatusOld == null ? editStatus : editStatusOld);
                editStatus = DataEditStatusEnum.READ_ONLY.getCode();
            } else if (editStatusOld != null) {
                editStatus = (Integer) BaseDataConverter.convert(editStatusOld, Integer.class);
            }

            // WRITE is folded into CAN_WRITE before isOnlyView is derived.
            if (DataEditStatusEnum.WRITE.getCode() == editStatus) {
                editStatus = DataEditStatusEnum.CAN_WRITE.getCode();
            }
            // isOnlyView and editStatusOld are what setBntVisibleOnFileStatus compares when
            // deciding whether to hide all action buttons.
            if (DataEditStatusEnum.READ_ONLY.getCode() == editStatus) {
                showParameter.setCustomParam("isOnlyView", "true");
            } else {
                showParameter.setCustomParam("isOnlyView", "false");
            }
            showParameter.setCustomParam("editStatus", editStatus);

            // Key info cached in the page is merged with freshly loaded key info for the new edit
            // status and applied to the show parameter. Both the cached parameter and the page
            // cache are updated before updateView, so the rebuilt view and its embedded forms read
            // the new values.
            Map<String, Object> relateFileKeyInfo = SerializationUtils.fromJsonString(this.getPageCache().get("relateFileKeyInfo"), Map.class);
            Map<String, Object> relateIds = Maps.newHashMapWithExpectedSize(16);
            Map<String, Object> map = TaxFileInfoServiceFactory.loadTaxFileKeyInfo(relateIds, taxFile, editStatus);
            relateFileKeyInfo.putAll(map);
            TaxFileInfoServiceFactory.decorateFormShowParameter(showParameter, taxFile, relateFileKeyInfo);

            this.getView().cacheFormShowParameter();
            this.getPageCache().put("relateFileKeyInfo", SerializationUtils.toJsonString(relateFileKeyInfo));
            this.getView().updateView();
        } else if (OP_CLOSE.equals(operateKey)) {
            this.getView().invokeOperation("close");
        } else if (OP_VALIDATE.equals(operateKey)) {
            // The donothing keys perform no work of their own; the real operation runs here, after
            // the unsaved-page check in beforeDoOperation has passed.
            this.proxyDoOperation(args, showParameter, "audit");
        } else if (OP_SUBMIT.equals(operateKey)) {
            this.proxyDoOperation(args, showParameter, "submit");
        } else if (OP_UN_SUBMIT.equals(operateKey)) {
            this.proxyDoOperation(args, showParameter, "unsubmit");
        }
        String status = taxFile.getString("status");
        // Status "C" shows the right panel again, which hideSider had hidden for statuses A and B.
        if ("C".equals(status)) {
            this.getView().setVisible(Boolean.TRUE, "rightpanelap");
            this.getView().updateView();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Any result other than Yes leaves the operation cancelled and no flag is set.
        if (messageBoxClosedEvent.getResult() != MessageBoxResult.Yes) {
            return;
        }
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (callBackId.startsWith("confirm_continue:")) {
            String operateKey = callBackId.substring("confirm_continue:".length());
            // The flag must be stored before invokeOperation, because beforeDoOperation reads it
            // during that call.
            this.getView().getPageCache().put("confirm_continue_result", "1");
            this.getView().invokeOperation(operateKey);
        }
    }

    /**
     * Does nothing if the itc_taxfile record is gone. The operation runs locally with variables
     * that skip the data permission checks, and the menu permission for these keys is checked
     * earlier in checkPerm.
     */
    private void proxyDoOperation(AfterDoOperationEventArgs args, FormShowParameter showParameter, String opKey) {
        Object fileId = showParameter.getCustomParam("taxfileid");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxfile");
        DynamicObject fileDy = serviceHelper.loadOne(fileId);
        if (fileDy == null) {
            return;
        }

        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("skipCheckDataPermission", Boolean.toString(true));
        option.setVariableValue("skipCheckSpecialDataPermission", Boolean.toString(true));

        OperationServiceImpl opImpl = new OperationServiceImpl();
        OperationResult result = opImpl.localInvokeOperation(opKey, new DynamicObject[]{fileDy}, option);

        // The donothing operation's own result is emptied (bill count 0, no success ids, no error
        // entries) and merged with the real result, so it carries the real result's errors.
        OperationResult operationResult = args.getOperationResult();
        operationResult.setBillCount(0);
        operationResult.getSuccessPkIds().clear();
        operationResult.getAllErrorOrValidateInfo().clear();
        operationResult.mergeOperateResult(result);
        String parentPageId;
        // On success this form refreshes through donothing_refresh. The parent is refreshed, and
        // the action is sent to it, only when its page id starts with "itc_".
        if (result.isSuccess()) {
            this.getView().invokeOperation(OP_REFRESH);
            parentPageId = this.getView().getFormShowParameter().getParentPageId();
            if (!parentPageId.startsWith("itc_")) {
                return;
            }

            IFormView parentView = this.getView().getParentView();
            if (parentView != null) {
                parentView.invokeOperation("refresh");
                this.getView().sendFormAction(parentView);
            }
        }
    }

    /**
     * A child counts as unsaved whenever its status is not VIEW; its content is not compared.
     * Because beforeShowEmbedForm opens every child in VIEW, only children switched into edit are
     * listed.
     */
    private List<String> unSavedPage(Map<String, IFormView> childViewMap) {
        List<String> unsavedPages = new ArrayList<>(10);
        childViewMap.forEach((pageNumber, view) -> {
            OperationStatus viewStatus = view.getFormShowParameter().getStatus();
            if (viewStatus != OperationStatus.VIEW) {
                unsavedPages.add(pageNumber);
            }

        });
        return unsavedPages;
    }

    private void setBntVisibleOnFileStatus(DynamicObject taxFileObj) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // When the form is view-only and editStatusOld equals editStatus (both null counts as
        // equal), all three buttons are hidden. Otherwise A shows only submit, B shows unsubmit
        // and validate, C and E hide all three, and any other status leaves visibility unchanged.
        if ("true".equals(parameter.getCustomParam("isOnlyView")) && ObjectUtils.nullSafeEquals(parameter.getCustomParam("editStatusOld"), parameter.getCustomParam("editStatus"))) {
            this.getView().setVisible(Boolean.FALSE, BAR_SUBMIT, BAR_UNSUBMIT, BTN_VALIDATE);
        } else {
            switch (taxFileObj.getString("status")) {
                case "A":
                    this.getView().setVisible(Boolean.TRUE, BAR_SUBMIT);
                    this.getView().setVisible(Boolean.FALSE, BAR_UNSUBMIT, BTN_VALIDATE);
                    break;
                case "B":
                    this.getView().setVisible(Boolean.TRUE, BAR_UNSUBMIT, BTN_VALIDATE);
                    this.getView().setVisible(Boolean.FALSE, BAR_SUBMIT);
                    break;
                case "C":
                case "E":
                    this.getView().setVisible(Boolean.FALSE, BAR_SUBMIT, BAR_UNSUBMIT, BTN_VALIDATE);
                    break;
                default:
                    break;
            }
        }

    }

    private void hideSider(DynamicObject taxFile) {
        String status = taxFile.getString("status");
        // The right panel is hidden for statuses A and B, and also whenever taxfileboid differs
        // from taxfileid (two nulls count as equal).
        if ("A".equals(status) || "B".equals(status)) {
            this.getView().setVisible(Boolean.FALSE, "rightpanelap");
        }
        Long boid = (Long) this.getView().getFormShowParameter().getCustomParam("taxfileboid");
        Long taxfileid = (Long) this.getView().getFormShowParameter().getCustomParam("taxfileid");
        if (!ObjectUtils.nullSafeEquals(boid, taxfileid)) {
            this.getView().setVisible(Boolean.FALSE, "rightpanelap");
        }

    }

    /**
     * Fills the page-caption list into the message for the operation. Only the three gated keys
     * get a message, and those are the only keys this is called with.
     */
    private String getTipNotification(String operateKey, StringBuilder query) {
        String msg = null;

        switch (operateKey) {
            case OP_VALIDATE:
                msg = ResManager.loadKDString("页面{0}没有保存，不能进行审核操作。", "TaxFilePlugin_3", "sit-itc-formplugin", query);
                break;
            case OP_SUBMIT:
                msg = ResManager.loadKDString("{0}页面没有保存，不能进行提交操作。", "TaxFilePlugin_18", "sit-itc-formplugin", query);
                break;
            case OP_UN_SUBMIT:
                msg = ResManager.loadKDString("{0}页面没有保存，不能进行撤销操作。", "TaxFilePlugin_19", "sit-itc-formplugin", query);
        }

        return msg;
    }

    private void checkEmpposorgrel(FormShowParameter showParameter, DynamicObject taxFile) {
        // Runs only for an existing record when no taxDataBasicId was passed. When taxstatus
        // equals the YES code and the employee assignment has no experiences, an error
        // notification is shown, but binding is not stopped.
        if (null != taxFile && null == showParameter.getCustomParams().get("taxDataBasicId")) {
            if (YesOrNoEnum.YES.getCode().equals(taxFile.getString("taxstatus"))) {
                DynamicObject[] experiencesByPersonId = TaxFileServiceHelper.getExperiencesByAssignmentIdId(taxFile.getLong("employee.assignment.id"));
                if (ArrayUtils.isEmpty(experiencesByPersonId)) {
                    String msg = ResManager.loadKDString("人员无主任职，请检查人员信息。", "TaxFilePlugin_24", "sit-itc-formplugin");
                    this.getView().showErrorNotification(msg);
                }
            }

        }
    }

    @Override
    public void beforeShowEmbedForm(final BeforeShowEmbedFormEvent evt) {
        final FormShowParameter parameter = evt.getShowParameter();
        EmbedForm embedForm = (EmbedForm) evt.getSource();
        String embedFormKey = embedForm.getKey();
        String refFormNumber = embedForm.getRefFormNumber();
        if (parameter == null) {
            return;
        }
        // Every child opens in VIEW, which is the baseline unSavedPage compares against.
        parameter.setStatus(OperationStatus.VIEW);
        final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        setTaxFileFlexStyle(refFormNumber, parameter);

        // Applied before the parent params are copied, so the pk id comes from relateFileIds
        // rather than from copied values.
        setRelatePagePkId(customParams, refFormNumber, parameter);
        // Parent custom params are copied only where the child has no value of its own, so
        // child-specific parameters win.
        for (Map.Entry<String, Object> customParam : customParams.entrySet()) {
            if (!parameter.getCustomParams().containsKey(customParam.getKey())) {
                parameter.getCustomParams().put(customParam.getKey(), customParam.getValue());
            }
        }
        // For children not backed by DynamicFormModel, when the parent sets neither key, the
        // child's key property is its join field with ".id" removed, e.g. "taxfile.id" gives
        // "taxfile", and the key value is taxfileid.
        if (!customParams.containsKey("customerKeyProp") && !customParams.containsKey("customerKeyValue")
                && !"DynamicFormModel".equals(embedForm.getRefModelType())) {
            String mainPropKey = String.valueOf(embedForm.getJoinRightField()).replace(".id", "");
            parameter.getCustomParams().put("customerKeyProp", mainPropKey);
            parameter.getCustomParams().put("customerKeyValue", customParams.get("taxfileid"));
        }
        // 将嵌入表单PageId存入缓存
        setEmbedFormPageIdToPageCache(refFormNumber, parameter.getPageId());
        // 将页签插入anchorcontrol
        addItemToAnchorctrol(refFormNumber, embedFormKey, embedForm.getName().getLocaleValue());
    }

    /**
     * relateFileIds is keyed by child form number. Converting the value through String lets any
     * numeric type stored in the map become a long. A zero id is ignored, and only a
     * BaseShowParameter receives the pk id.
     */
    private static void setRelatePagePkId(Map<String, Object> customParams, String refFormNumber, FormShowParameter parameter) {
        Map<String, Long> relateFileIds = (Map<String, Long>) customParams.get("relateFileIds");
        if (relateFileIds != null && relateFileIds.containsKey(refFormNumber)) {
            Long newPkId = Long.parseLong(String.valueOf(relateFileIds.get(refFormNumber)));
            if (parameter instanceof BaseShowParameter && newPkId != null && newPkId != 0) {
                BaseShowParameter baseShowParameter = (BaseShowParameter) parameter;
                baseShowParameter.setPkId(newPkId);
            }
        }
    }

    /**
     * 为个税档案页面指定宽高铺满的open-style
     */
    private void setTaxFileFlexStyle(String refFormNumber, FormShowParameter parameter) {
        if ("itc_taxfile".equals(refFormNumber)) {
            OpenStyle openStyle = new OpenStyle();
            StyleCss styleCss = new StyleCss();
            styleCss.setHeight("100%");
            styleCss.setWidth("100%");
            openStyle.setInlineStyleCss(styleCss);
            parameter.setOpenStyle(openStyle);
        }
    }

    /**
     * The "pageids" map is keyed by form number, so embedding the same form again overwrites its
     * previous page id.
     */
    private void setEmbedFormPageIdToPageCache(String pageNumber, String pageId) {
        SITPageCache pageCache = new SITPageCache(this.getView());
        Map<String, String> pageIds = (Map<String, String>) pageCache.get("pageids", Map.class);
        if (pageIds == null) {
            pageIds = new HashMap<>();
        }
        pageIds.put(pageNumber, pageId);
        pageCache.put("pageids", pageIds);
    }


    /**
     * The preview form never gets an anchor. A target already present in the cached list is
     * skipped, so each form key appears once; otherwise the whole accumulated list is passed to
     * the anchor control and written back to the page cache.
     */
    private void addItemToAnchorctrol(String formNumber, String formKey, String caption) {
        if ("itc_taxfile_preview".equals(formNumber)) {
            return;
        }
        String anchorCache = this.getPageCache().getBigObject("anchorctrol_items");
        List<AnchorItems> items;

        if (HRStringUtils.isEmpty(anchorCache)) {
            items = new ArrayList<>(10);
        } else {
            items = SerializationUtils.fromJsonStringToList(anchorCache, AnchorItems.class);
        }
        boolean isExist = items.stream().anyMatch(item -> item.getTarget().equals(formKey));
        if (isExist) {
            return;
        }
        AnchorItems anchorItems = new AnchorItems();
        anchorItems.setTarget(formKey);
        anchorItems.setCaption(caption);
        items.add(anchorItems);
        AnchorControl anchorControl = this.getView().getControl("anchorcontrolap");
        if (anchorControl != null) {
            anchorControl.addItems(items);
        }
        this.getPageCache().putBigObject("anchorctrol_items", SerializationUtils.toJsonString(items));
    }
}
