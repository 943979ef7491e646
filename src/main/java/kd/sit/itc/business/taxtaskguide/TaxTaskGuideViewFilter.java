/*
 * Data-permission filters of the guide's person-submission list (itc_taxdatabasic) and its pickers,
 * for the itc app and the tax file permission item 47150e89000000ac. A null permitted set means no
 * restriction. setSchemeFilter keeps a filter-panel search inside the task by putting the task
 * condition on the list's own filters.
 */
package kd.sit.itc.business.taxtaskguide;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.sit.itc.business.taxtask.TaxTaskServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BaseResult;

public final class TaxTaskGuideViewFilter {

    private static final String APP_ID = "17/+CT1QBPNP";
    private static final String PERM_ENTITY = "itc_taxfile";
    private static final String PERM_ITEM = "47150e89000000ac";

    private TaxTaskGuideViewFilter() {
    }

    /**
     * Only persons of the employee groups the user may see on tax files.
     */
    public static void setEmployeeFilter(List<QFilter> filters, Long taxTaskId) {
        if (SITPermissionServiceHelper.isSuperUser()) {
            return;
        }
        Set<Long> groups = SITPermissionServiceHelper.getEmpgrpSetByPermItem(APP_ID, PERM_ENTITY, PERM_ITEM);
        if (groups != null) {
            filters.add(new QFilter("taxfile.empgroup.id", "in", groups));
        }
    }

    /**
     * Only the task's tax units the user may see, and tax files of permitted organizations.
     */
    public static void setTaxFileFilter(List<QFilter> filters, String entityNumber, Long taxTaskId) {
        BaseResult<TaxTaskEntity> task = TaxTaskServiceHelper.loadTaxTaskEntity(taxTaskId);
        Set<Long> units = new HashSet<>();
        if (task.isSuccess()) {
            units.addAll(task.getData().getTaxUnitMap().keySet());
        }
        if (!SITPermissionServiceHelper.isSuperUser()) {
            Set<Long> permUnits = SITPermissionServiceHelper.getTaxUnitSetByPermItem(RequestContext.get().getCurrUserId(), APP_ID,
                    PERM_ENTITY, PERM_ITEM);
            if (permUnits != null) {
                units.retainAll(permUnits);
            }
            addOrgFilter(filters, "taxfile.org.id", APP_ID);
        }
        filters.add(new QFilter("taxfile.taxunit.id", "in", units));
    }

    public static void setSchemeFilter(FilterContainerSearchClickArgs args, Long taxTaskId) {
        Object source = args.getSource();
        IFormView view = source instanceof Control ? ((Control) source).getView() : (IFormView) source;
        ListShowParameter parameter = (ListShowParameter) view.getFormShowParameter();
        List<QFilter> filters = parameter.getListFilterParameter().getQFilters();
        filters.removeIf(filter -> "taxtask".equals(filter.getProperty()));
        filters.add(new QFilter("taxtask", "=", taxTaskId));
    }

    public static void addOrgFilterForTaxFile(List<QFilter> filters, String appId) {
        addOrgFilter(filters, "org.id", appId);
    }

    private static void addOrgFilter(List<QFilter> filters, String orgProp, String appId) {
        HasPermOrgResult orgs = SITPermissionServiceHelper.getPermOrgs(appId, PERM_ENTITY, PERM_ITEM);
        if (!orgs.hasAllOrgPerm()) {
            filters.add(new QFilter(orgProp, "in", orgs.getHasPermOrgs()));
        }
    }
}
