/*
 * Edits a tax file's employment record. It locks or unlocks the taxpayer type and the
 * employment-situation field, and keeps the employment date's mandatory flag in step with the
 * employment type. afterBindData and propertyChanged both call ctrlFieldEnable, which enables
 * empsituation only for three employment types dated on or after TaxFileConstants.START_EMPDATE
 * and otherwise clears it. Changing the taxpayer type compares the new value against the saved
 * record and may show a prompt. New records take their start date from the parent page's
 * relateFileKeyInfo cache.
 */
package kd.sit.itc.formplugin.web.tax;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.taxfile.TaxFileServiceHelper;
import kd.sit.itc.common.constants.TaxFileConstants;
import kd.sit.sitbp.common.enums.EmpTypeEnum;
import kd.sit.sitbp.common.enums.TaxPayerTypeEnum;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

/**
 * @Description 入职情况表单插件
 */
public final class EmploymentEdit extends AbstractTaxFileBasePlugin {

    public static final String OP_SAVE = "save";
    public static final String OP_SAVEAFTERAUDIT = "saveafteraudit";

    @Override
    public void afterLoadData(EventObject evt) {
        super.afterLoadData(evt);

        // The tax file id comes from the parent view's taxfileid custom parameter, so this form
        // must be opened under a parent that sets it.
        Long taxFileId = (Long) BaseDataConverter.convert(this.getView().getParentView().getFormShowParameter().getCustomParam("taxfileid"), Long.class);
        QFilter filter = new QFilter("exportstatus", "=", "1");
        filter.and(new QFilter("endstatus", "=", "0"));
        // When TaxFileServiceHelper.validateTaxDataStatus reports true for this tax file under the
        // filter exportstatus = 1 and endstatus = 0, the taxpayer type becomes read-only.
        boolean validateExportStatus = TaxFileServiceHelper.validateTaxDataStatus(taxFileId ,filter);
        if (validateExportStatus){
            this.getView().setEnable(Boolean.FALSE, "taxpayertype");
        }
    }


    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        final OperationStatus viewStatus = this.getView().getFormShowParameter().getStatus();
        // A new record always starts with empsituation disabled. The ctrlFieldEnable call that
        // follows may enable it again if the type and date already qualify.
        if (viewStatus.equals(OperationStatus.ADDNEW)) {
            this.getView().setEnable(Boolean.FALSE, "empsituation");
        }
        ctrlFieldEnable();
        // ctrlFieldEnable may set empsituation to null. Clearing the changed flag afterwards keeps
        // that programmatic change from counting as an unsaved user edit.
        this.getModel().setDataChanged(false);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // 更新入职日期字段的必录状态
        TaxFileServiceHelper.updateMustInput(
                dataEntity.getDynamicObject("emptype"),
                "empdate",
                this.getView());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs changeArgs) {
        super.propertyChanged(changeArgs);
        // Only the first entry of the change set is read, and its new value is used only by the
        // emptype branch.
        ChangeData changeData = changeArgs.getChangeSet()[0];
        final Object newValue = changeData.getNewValue();
        String fieldKey = changeArgs.getProperty().getName();
        switch (fieldKey) {
            case "emptype":
                this.ctrlFieldEnable();
                DynamicObject empType = null;
                // When the type is cleared, a null is passed so updateMustInput sees no employment
                // type.
                if (newValue != null) {
                    empType = (DynamicObject) newValue;
                }
                // 更新入职日期字段的必录状态
                TaxFileServiceHelper.updateMustInput(empType, "empdate", this.getView());
                break;
            // The date is part of the enable rule in ctrlFieldEnable, so a date change must
            // re-evaluate empsituation as well.
            case "empdate":
                this.ctrlFieldEnable();
                break;
            case "taxpayertype":
                this.taxPayerTypeChg();
                break;
            default:
                break;
        }
    }
    /**
     * New and view-only forms are skipped. The comparison therefore runs only when editing a
     * record that was already saved and can be reloaded by id.
     */
    private void taxPayerTypeChg() {
        final OperationStatus viewStatus = this.getView().getFormShowParameter().getStatus();
        if (viewStatus.equals(OperationStatus.ADDNEW) || viewStatus.equals(OperationStatus.VIEW)) {
            return;
        }
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // 纳税主体类别
        long taxPayerTypeId = dataEntity.getLong("taxpayertype.id");
        // 起始日期
        Date bsed = dataEntity.getDate("bsed");

        // 查询已保存的纳税主体类别与起始日期
        QFilter filter = new QFilter("id", "=", dataEntity.getLong("id"));
        // Reloads the stored record by id to get the taxpayer type and start date as they were
        // before this edit; element 0 must be that saved row.
        DynamicObject[] dynamicObjects = TaxFileServiceHelper.getDynamicObject(
                new HRBaseServiceHelper("itc_employment"),
                "id,bsed,taxpayertype.number",
                new QFilter[]{filter}
        );
        // 老的纳税主体id
        Long oldPayerTypeId = dynamicObjects[0].getLong("taxpayertype.id");
        // 老的起始日期
        Date oldBsed = dynamicObjects[0].getDate("bsed");

        // 校验 纳税主体类别 由非居民变成居民提示 如从1020变成1010
        boolean isNonResidentToResident = taxPayerTypeId == TaxPayerTypeEnum.TAX_PAYER_TYPE_1010.getId() && oldPayerTypeId == TaxPayerTypeEnum.TAX_PAYER_TYPE_1020.getId();
        // 判断是否同年变更：根据年份进行判断
        boolean isSameYear = SITDateTimeUtils.getYear(bsed) == SITDateTimeUtils.getYear(oldBsed);

        // 非居民变成居民！
        if (isNonResidentToResident && isSameYear) {
            // 查询提示信息并展示
            List<String> hintTips = (List<String>) DispatchServiceHelper.invokeBizService(
                    "hrmp", "hrcs", "IHRCSService",
                    "queryPromptForString", new Object[]{"itc_employment", "advconap", dataEntity});
            // The prompt appears only for a change from TAX_PAYER_TYPE_1020 to TAX_PAYER_TYPE_1010
            // where the old and new start dates fall in the same year. Its text comes from the
            // hrcs queryPromptForString service for itc_employment with key advconap. Only the
            // first string is shown, and nothing appears when the list is empty or that string is
            // blank.
            if (!CollectionUtils.isEmpty(hintTips) && !StringUtils.isBlank(hintTips.get(0))) {
                this.getView().showTipNotification(hintTips.get(0));
            }
        }
    }

    //控制字段启用或禁用
    private void ctrlFieldEnable() {
        IFormView view = this.getView();
        IDataModel dataModel = this.getModel();
        DynamicObject dataEntity = dataModel.getDataEntity();
        long empTypeId = dataEntity.getLong("emptype.id");
        Date empDate = dataEntity.getDate("empdate");
        // Both a type and a date are needed, and a type id of 0 means none is chosen. For example,
        // EMP_TYPE_1020 with a date on or after START_EMPDATE enables empsituation. The same type
        // with an earlier date, or any type outside the three listed, disables the field and
        // clears its value.
        if (0 != empTypeId && null != empDate) {
            if ((empTypeId == EmpTypeEnum.EMP_TYPE_1010.getId() || empTypeId == EmpTypeEnum.EMP_TYPE_1020.getId() || empTypeId == EmpTypeEnum.EMP_TYPE_1030.getId()) && !empDate.before(TaxFileConstants.START_EMPDATE)) {
                view.setEnable(Boolean.TRUE, "empsituation");
            } else {
                view.setEnable(Boolean.FALSE, "empsituation");
                dataModel.setValue("empsituation", null);
            }
        } else {
            dataModel.setValue("empsituation", null);
            view.setEnable(Boolean.FALSE, "empsituation");
        }
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        // 起始日期为空时，取父页面关联信息里的起始日期赋值
        Date date = this.getModel().getDataEntity().getDate("bsed");
        // A start date that is already present is kept; only an empty one is filled in.
        if (null != date) {
            return;
        }
        // relateFileKeyInfo is a JSON map cached on the parent view. Its bsed value is written as
        // is, and then the field is refreshed on screen.
        HashMap<String, Object> map = SerializationUtils.fromJsonString(this.getView().getParentView().getPageCache().get("relateFileKeyInfo"), HashMap.class);
        getModel().setValue("bsed", map.get("bsed"));
        getView().updateView("bsed");
    }

}
