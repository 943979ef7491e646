/*
 * The tax task guide's step switchers (configured in stepswitcher.properties, code -> class): a
 * step shows its tax data list inside the guide, in the step's tab page (step code + "tabpageap"),
 * with the custom params taxTaskId, hasLock and stepCode. Step 10 shows the person-submission list
 * (itc_taxdatastep10list over itc_taxdatabasic), step 70 the confirm list (itc_taxdatastep70list),
 * the other steps the common tax data list (itc_taxdatastepalllist), which holds only the task's
 * rows (TaxTaskGuideServiceHelper.scope, as step 70 filters its own); the last two are over
 * itc_taxdata. A list form is opened with formId = the list form and billFormId = its entity.
 */
package kd.sit.itc.business.taxtaskguide.switcher;

import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideServiceHelper;
import kd.sit.sitbp.business.api.StepSwitcher;
import kd.sit.sitbp.common.entity.TaxTaskEntity;

public abstract class TaxTaskStepSwitcher implements StepSwitcher {

    private static final String STEP_ALL_LIST = "itc_taxdatastepalllist";

    private final String stepCode;
    private final String listForm;
    private final String entity;

    protected TaxTaskStepSwitcher(String stepCode, String listForm, String entity) {
        this.stepCode = stepCode;
        this.listForm = listForm;
        this.entity = entity;
    }

    @Override
    public void stepSwitch(IFormView guideView, TaxTaskEntity taxTask, Boolean hasLock) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(listForm);
        parameter.setBillFormId(entity);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(stepCode + "tabpageap");
        parameter.setCustomParam("taxTaskId", taxTask == null ? null : taxTask.getId());
        parameter.setCustomParam("hasLock", hasLock);
        parameter.setCustomParam("stepCode", stepCode);
        if (taxTask != null && STEP_ALL_LIST.equals(listForm)) {
            parameter.getListFilterParameter().setFilter(TaxTaskGuideServiceHelper.scope(taxTask, null));
        }
        guideView.showForm(parameter);
    }

    public static class Step10 extends TaxTaskStepSwitcher {
        public Step10() {
            super("step10", "itc_taxdatastep10list", "itc_taxdatabasic");
        }
    }

    public static class Step20 extends TaxTaskStepSwitcher {
        public Step20() {
            super("step20", STEP_ALL_LIST, "itc_taxdata");
        }
    }

    public static class Step30 extends TaxTaskStepSwitcher {
        public Step30() {
            super("step30", STEP_ALL_LIST, "itc_taxdata");
        }
    }

    public static class Step40 extends TaxTaskStepSwitcher {
        public Step40() {
            super("step40", STEP_ALL_LIST, "itc_taxdata");
        }
    }

    public static class Step50 extends TaxTaskStepSwitcher {
        public Step50() {
            super("step50", STEP_ALL_LIST, "itc_taxdata");
        }
    }

    public static class Step60 extends TaxTaskStepSwitcher {
        public Step60() {
            super("step60", STEP_ALL_LIST, "itc_taxdata");
        }
    }

    public static class Step70 extends TaxTaskStepSwitcher {
        public Step70() {
            super("step70", "itc_taxdatastep70list", "itc_taxdata");
        }
    }
}
