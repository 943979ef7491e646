/*
 * Edits an overseas executive's tax details, choosing which fields are mandatory from the
 * credentials type cached on the parent page and from the related employment record.
 * registerListener hooks beforeF7Select onto the other-id-type picker and the three address
 * pickers. That handler narrows the id-type list to enabled entries and sends the address pickers
 * to TaxFileServiceHelper's administrative-division dialog. Address levels cascade, so changing a
 * higher level clears the lower ones. getCredentialsTypeId and afterCreateNewData both read the
 * parent view's relateFileKeyInfo cache, so the form must be opened under a parent that filled it.
 */
package kd.sit.itc.formplugin.web.tax;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.sit.itc.business.taxfile.TaxFileServiceHelper;
import kd.sit.itc.common.constants.TaxFileConstants;
import kd.sit.sitbp.common.enums.CredentialsTypeEnum;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

/**
 * @Description 高管（境外）--新增/修改  插件
 */
public final class OverseasPersonEdit extends AbstractTaxFileBasePlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        BasedataEdit otherIdType = this.getControl("otheridtype");
        BasedataEdit address = this.getControl("address");
        BasedataEdit addressCity = this.getControl("addresscity");
        BasedataEdit addressCounty = this.getControl("addresscounty");


        // Registering here makes beforeF7Select run before each of these four pickers opens; all
        // four controls must exist on the form.
        otherIdType.addBeforeF7SelectListener(this);
        address.addBeforeF7SelectListener(this);
        addressCity.addBeforeF7SelectListener(this);
        addressCounty.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        // taxfileid from the parent view is unboxed into a long, so the parent must supply it.
        long taxFileId = (Long) ObjectConverter.convert(this.getView().getParentView().getFormShowParameter().getCustomParam("taxfileid"), Long.class, true);

        Long credentialsTypeId = getCredentialsTypeId();
        // Any credentials type other than the one CredentialsTypeEnum.isId1010 accepts makes tax
        // reason and birthplace mandatory. This includes 0, which getCredentialsTypeId returns
        // when no type is cached.
        if (!CredentialsTypeEnum.isId1010(credentialsTypeId)) {
            BasedataEdit taxReason = this.getControl("taxreason");
            BasedataEdit birthPlace = this.getControl("birthplace");
            taxReason.setMustInput(true);
            birthPlace.setMustInput(true);
            DynamicObject employmentDyObj = TaxFileServiceHelper.queryRealteDynamicObject("itc_employment", taxFileId);
            if (null != employmentDyObj) {
                long empTypeId = employmentDyObj.getLong("emptype.id");
                // First entry and departure dates become mandatory only when a related employment
                // record exists and its type equals TaxFileConstants.EMPTYPE_1010.
                if (empTypeId == TaxFileConstants.EMPTYPE_1010) {
                    DateEdit firstEntryDate = this.getControl("firstentrydate");
                    DateEdit departDate = this.getControl("departdate");
                    firstEntryDate.setMustInput(true);
                    departDate.setMustInput(true);
                }
            }
        }

        // When CredentialsTypeEnum.getMapForeign returns a mapped id for this credentials type,
        // the other id type and other id number are both required. A null result leaves them
        // optional.
        Long idTypeNumberValue = CredentialsTypeEnum.getMapForeign(credentialsTypeId, 1000001L);
        if (null != idTypeNumberValue) {
            BasedataEdit otherIdType = this.getControl("otheridtype");
            TextEdit otherIdNumber = this.getControl("otheridnumber");
            otherIdType.setMustInput(true);
            otherIdNumber.setMustInput(true);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String fieldKey = args.getProperty().getName();
        IDataModel dataModel = this.getModel();
        // Clearing the lower levels keeps address, city and county consistent. Changing the
        // address clears both city and county, while changing the city clears only the county.
        // Only the changed field is then refreshed.
        switch (fieldKey) {
            case "address":
                dataModel.setValue("addresscity", null);
                dataModel.setValue("addresscounty", null);
                break;
            case "addresscity":
                dataModel.setValue("addresscounty", null);
                break;
            default:
                break;
        }
        this.getView().updateView(fieldKey);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        switch (fieldKey) {
            case "otheridtype":
                Long idTypeIdValue = CredentialsTypeEnum.getMapForeign(this.getCredentialsTypeId(), 1000001L);
                // The list is always restricted to enabled entries. When a mapped id exists, it is
                // narrowed further to that single id.
                QFilter filter = new QFilter("enable", "=", YesOrNoEnum.YES.getCode());
                if (null != idTypeIdValue)
                    filter.and("id", "=", idTypeIdValue);
                ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                listShowParameter.getListFilterParameter().setFilter(filter);
                break;
            case "address":
            case "addresscity":
            case "addresscounty":
                // If TaxFileServiceHelper.validateAdmindivisionIsEmpty returns false, the picker
                // is cancelled. Otherwise clickAdminDivisionF7 may replace it with the division
                // dialog.
                boolean flag = TaxFileServiceHelper.validateAdmindivisionIsEmpty(fieldKey, this.getView());
                if (flag) {
                    this.clickAdminDivisionF7(beforeF7SelectEvent, fieldKey);
                } else {
                    beforeF7SelectEvent.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    private Long getCredentialsTypeId() {
        // Reads iit_employee.credentialstype from the cached map as a nested map and returns its
        // id, or 0 when that entry is missing.
        HashMap<String, Object> map = SerializationUtils.fromJsonString(this.getView().getParentView().getPageCache().get("relateFileKeyInfo"), HashMap.class);
        HashMap<String, Object> credentialsTypeMap = (HashMap<String, Object>) map.get("iit_employee.credentialstype");
        return null == credentialsTypeMap ? Long.valueOf(0L) : (Long) BaseDataConverter.convert(credentialsTypeMap.get("id"), Long.class);
    }


    private void clickAdminDivisionF7(BeforeF7SelectEvent event, String fieldKey) {
        BasedataEdit address = this.getControl("address");
        BasedataEdit addressCity = this.getControl("addresscity");
        BasedataEdit addressCounty = this.getControl("addresscounty");
        // Only when one of the address pickers was opened by a click is the standard picker
        // cancelled and TaxFileServiceHelper.openAdmindivision opened for the field instead.
        // Otherwise the standard picker proceeds.
        if (address.isF7Click() || addressCity.isF7Click() || addressCounty.isF7Click()) {
            event.setCancel(true);
            TaxFileServiceHelper.openAdmindivision(event, getView(), fieldKey);
        }
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        // 起始日期为空时，取父页面关联信息里的起始日期赋值
        Date date = this.getModel().getDataEntity().getDate("bsed");
        if (null != date) {
            return;
        }
        // As in the employment form, only an empty start date is filled, using bsed from the
        // parent's relateFileKeyInfo, and the field is then refreshed.
        HashMap<String, Object> map = SerializationUtils.fromJsonString(this.getView().getParentView().getPageCache().get("relateFileKeyInfo"), HashMap.class);
        getModel().setValue("bsed", map.get("bsed"));
        getView().updateView("bsed");
    }


}
