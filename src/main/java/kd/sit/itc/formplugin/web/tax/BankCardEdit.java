/*
 * Edits a tax file's bank card. The perbankcard picker is limited to the file employee's current,
 * non-deleted cards, and choosing a card copies its sourcevid into perbankcardvid and looks up the
 * deposit bank's province for provincename. beforeBindData repeats the province lookup for the
 * loaded card and resets the dirty flag, so the inherited cancel handling does not treat the form
 * as edited. removeDataChangedFlag stops the linked perbankcardvid assignment from counting as a
 * business change.
 */
package kd.sit.itc.formplugin.web.tax;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.history.BaseDataHisHelper;

/**
 * 银行卡账号
 */
public final class BankCardEdit extends AbstractTaxFileBasePlugin implements BeforeF7SelectListener {
    private static final String USER_NAME = "username";
    private static final String BANK_CALLBACK = "bank_callback";

    private static final String HSBS_PERBANKCARD = "hsbs_perbankcard";

    private static final String BANK_CARD_F7 = "hsbs_perbankcard_f7tax";
    private static final String PERBANKCARDVID = "perbankcardvid";
    private static final String PROVINCENAME = "provincename";
    private static final String PERBANKCARD = "perbankcard";
    private static final String TAXFILEID = "taxfileid";

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);

        // The perbankcard control must be a BasedataEdit, because beforeF7Select only applies its
        // filters to pickers registered here.
        BasedataEdit bankcard = this.getControl(PERBANKCARD);
        bankcard.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);

        // Runs after the base class has set taxfile, and takes the province from the bank of the
        // card currently loaded on the record.
        this.getModel().setValue(PROVINCENAME, getBankdepositProvince(this.getModel().getDataEntity().getLong("perbankcard.id")));
        getModel().setDataChanged(false);
    }

    private void queryBankInfoAndInit(long perbankcard) {
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent args) {
        String fieldName = args.getProperty().getName();
        if (PERBANKCARD.equals(fieldName)) {
            // 只取本档案员工当前有效且未删除的银行卡
            List<QFilter> filters = args.getCustomQFilters();
            filters.add(BaseDataHisHelper.getHisCurrFilter());// 增加当前有效的基础数据条件
            filters.add(new QFilter("isdelete", "=", "0"));
            filters.add(new QFilter("employee.id", "=", this.getModel().getDataEntity().getLong("taxfile.employee.id")));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs ex) {
        IDataEntityProperty property = ex.getProperty();
        // Only the first change row is read; newValue is the chosen card, or null when the field
        // is cleared, in which case both the version id and the province are emptied.
        ChangeData changeData = ex.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        switch (property.getName()) {
            case PERBANKCARD:
                if (newValue != null) {
                    this.getModel().setValue(PERBANKCARDVID, ((DynamicObject) newValue).get("sourcevid"));
                    this.getModel().setValue(PROVINCENAME, getBankdepositProvince(((DynamicObject) newValue).getLong("id")));
                } else {
                    this.getModel().setValue(PERBANKCARDVID, null);
                    this.getModel().setValue(PROVINCENAME, null);
                }
                // Runs after the version id is set, so that the linked assignment does not mark
                // the record as edited.
                removeDataChangedFlag();
                break;
            default:

        }
    }

    private void removeDataChangedFlag() {
        // perbankcardvid的联动赋值不计为业务修改
        if (this.getModel().getDataChanged()) {
            DynamicObject dataEntity = getModel().getDataEntity(false);
            DataEntityState dataEntityState = dataEntity.getDataEntityState();
            DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
            // Clears the business-changed flag of the property named perbankcardvid_id by its
            // ordinal, and only when the model is already flagged as changed.
            dataEntityState.setBizChanged(properties.get(PERBANKCARDVID + "_id").getOrdinal(), false);
        }
    }

    /**
     * 根据银行卡ID获取开户行所在省份
     *
     * @param id
     * @return
     */
    private static String getBankdepositProvince(Long id) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(HSBS_PERBANKCARD);
        QFilter qFilter = new QFilter("id", "=", id);
        DynamicObject obj = helper.queryOne("bankdeposit.provincetxt", qFilter);
        // An id that matches no card yields an empty province rather than null.
        return obj == null ? "" : obj.getString("bankdeposit.provincetxt");
    }

    private void openList() {

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case BANK_CALLBACK:
            default:
                break;
        }
    }

    private void setBankCardParam(ClosedCallBackEvent event) {
    }
}
