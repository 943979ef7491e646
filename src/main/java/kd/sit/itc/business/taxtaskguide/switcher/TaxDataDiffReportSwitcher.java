/*
 * The difference report of a task's tax data ("diffreport" for local-calculation tasks,
 * "diffreportofsimpe" for the others; both configured to this class): the rows whose calculated
 * tax differs from the declared tax (difftax other than 0), shown in the difference list
 * itc_taxdatadifflist over itc_taxdata, in a new tab.
 */
package kd.sit.itc.business.taxtaskguide.switcher;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideServiceHelper;
import kd.sit.sitbp.business.handler.DiffReportSwitcher;
import kd.sit.sitbp.common.entity.TaxTaskEntity;

public class TaxDataDiffReportSwitcher implements DiffReportSwitcher {

    @Override
    public List<QFilter> getDefaultFilter() {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("difftax", "!=", 0));
        return filters;
    }

    @Override
    public void decorateFilterParameter(List<QFilter> listFilters, TaxTaskEntity taxTask) {
        listFilters.add(TaxTaskGuideServiceHelper.scope(taxTask, null));
        listFilters.addAll(getDefaultFilter());
    }

    @Override
    public void decorateShowParameter(ListShowParameter showParameter, TaxTaskEntity taxTask) {
        showParameter.setFormId("itc_taxdatadifflist");
        showParameter.setBillFormId("itc_taxdata");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
    }
}
