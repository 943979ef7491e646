/*
 * The step of the tax task guide a list belongs to: its step code ("step10" ... "step70"), read
 * from the list's custom param stepCode. It travels inside TaxTaskGuideCacheData as JSON.
 */
package kd.sit.itc.common.model;

public class TaxTaskGuideStepCaseInfo {

    private String stepCode;

    public TaxTaskGuideStepCaseInfo() {
    }

    public TaxTaskGuideStepCaseInfo(String stepCode) {
        this.stepCode = stepCode;
    }

    public String getStepCode() {
        return stepCode;
    }

    public void setStepCode(String stepCode) {
        this.stepCode = stepCode;
    }
}
