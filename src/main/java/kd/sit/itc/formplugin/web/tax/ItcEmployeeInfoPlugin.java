/*
 * Shows a taxpayer's personal details read-only by copying them from the tax file whose id the
 * opener passes as taxfileid. beforeBindData runs the load before the form binds, so the copied
 * values appear on first display. The form is then switched to view status.
 */
package kd.sit.itc.formplugin.web.tax;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sit.sitbp.business.servicehelper.SitDataServiceHelper;
import kd.sit.sitbp.common.model.PropertiesQueryInfo;

/**
 * @Description 纳税人(个人)基本信息页面插件
 */
public final class ItcEmployeeInfoPlugin extends HRDataBaseEdit {

    @Override
    public void beforeBindData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();

        Object taxFileVid = customParams.get("taxfileid");
        // When taxfileid is absent or is not a Long, for example if it was passed as a string,
        // nothing is loaded and the form keeps its default data and status.
        if (!(taxFileVid instanceof Long)) {
            return;
        }

        loadEmployeeDataByTaxFileVid((Long) taxFileVid);
    }

    private void loadEmployeeDataByTaxFileVid(long taxFileVid) {
        QFilter qFilter = new QFilter("id", "=", taxFileVid);
        // Some values come from the tax file itself (taxcrdltype, percrenumber, diploma). The
        // others come from its linked employee through dotted paths.
        DynamicObject taxFile = SitDataServiceHelper.commonQueryOne(new PropertiesQueryInfo("itc_taxfile"), new QFilter[]{qFilter});
        getView().getModel().setValue("number", taxFile.getString("employee.empnumber"));
        getView().getModel().setValue("employee", taxFile.get("employee"));
        getView().getModel().setValue("taxcrdltype", taxFile.get("taxcrdltype"));
        getView().getModel().setValue("percrenumber", taxFile.getString("percrenumber"));
        getView().getModel().setValue("nationality", taxFile.get("employee.nationality"));
        getView().getModel().setValue("birthday", taxFile.get("employee.birthday"));
        getView().getModel().setValue("gender", taxFile.get("employee.gender"));
        getView().getModel().setValue("diploma", taxFile.get("diploma"));
        getView().getModel().setValue("marriagestatus", taxFile.get("employee.marriagestatus"));

        // Set last, so the copied values are shown but cannot be edited.
        getView().setStatus(OperationStatus.VIEW);
    }
}
