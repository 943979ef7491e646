/* Stand-in for the tax base library's DiffReportSwitcher: the configured handling of a task type's difference report. */
package kd.sit.sitbp.business.handler;

import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.sit.sitbp.business.api.StepSwitcher;
import kd.sit.sitbp.common.entity.TaxTaskEntity;

/**
 * Obtained through StepSwitcher.getInstanceBy: extra count filters and the set-up of the difference list. It is not a
 * guide step, so stepSwitch does nothing unless an implementation says otherwise.
 */
public interface DiffReportSwitcher extends StepSwitcher {

    /** Conditions on itc_taxdata rows that count as differences; may be null. */
    List<QFilter> getDefaultFilter();

    /** Adds the difference list's filters to listFilters. */
    void decorateFilterParameter(List<QFilter> listFilters, TaxTaskEntity taxTask);

    /** Completes the difference list's show parameter (form, bill form, open style). */
    void decorateShowParameter(ListShowParameter showParameter, TaxTaskEntity taxTask);

    @Override
    default void stepSwitch(IFormView guideView, TaxTaskEntity taxTask, Boolean hasLock) {
    }
}
