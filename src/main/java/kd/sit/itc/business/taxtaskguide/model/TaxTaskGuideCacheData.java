/*
 * Data a guide list keeps in its page cache under "dataOfPrevRequest": before a confirm prompt the
 * operation, task and step it refers to; after an operation its outcome (status code -> tax data
 * ids, tax data id -> message). It round-trips through JSON.
 */
package kd.sit.itc.business.taxtaskguide.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.common.entity.TaxTaskEntity;

public class TaxTaskGuideCacheData {

    private String opName;
    private boolean toContinue = true;
    private String fatalMsg;
    private Map<Integer, List<Long>> statusIdMap = new HashMap<>();
    private Map<Long, String> idMsgMap = new HashMap<>();
    private TaxTaskEntity taxTaskEntity;
    private TaxTaskGuideStepCaseInfo stepCaseInfo;

    public String getOpName() {
        return opName;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public boolean isToContinue() {
        return toContinue;
    }

    public void setToContinue(boolean toContinue) {
        this.toContinue = toContinue;
    }

    public String getFatalMsg() {
        return fatalMsg;
    }

    public void setFatalMsg(String fatalMsg) {
        this.fatalMsg = fatalMsg;
    }

    public Map<Integer, List<Long>> getStatusIdMap() {
        return statusIdMap;
    }

    public void setStatusIdMap(Map<Integer, List<Long>> statusIdMap) {
        this.statusIdMap = statusIdMap == null ? new HashMap<>() : statusIdMap;
    }

    public Map<Long, String> getIdMsgMap() {
        return idMsgMap;
    }

    public void setIdMsgMap(Map<Long, String> idMsgMap) {
        this.idMsgMap = idMsgMap == null ? new HashMap<>() : idMsgMap;
    }

    public TaxTaskEntity getTaxTaskEntity() {
        return taxTaskEntity;
    }

    public void setTaxTaskEntity(TaxTaskEntity taxTaskEntity) {
        this.taxTaskEntity = taxTaskEntity;
    }

    public TaxTaskGuideStepCaseInfo getStepCaseInfo() {
        return stepCaseInfo;
    }

    public void setStepCaseInfo(TaxTaskGuideStepCaseInfo stepCaseInfo) {
        this.stepCaseInfo = stepCaseInfo;
    }
}
