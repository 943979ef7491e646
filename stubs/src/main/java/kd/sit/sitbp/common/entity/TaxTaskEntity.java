/* Stand-in for the tax base library's TaxTaskEntity: a JSON-serialisable snapshot of a tax task. */
package kd.sit.sitbp.common.entity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * It holds the id, type, status, ended and available flags, and the tax units by id with their names.
 */
public class TaxTaskEntity {
    private Long id;
    private String taxTaskType;
    private String taskStatus;
    private boolean end;
    private boolean available;
    private Map<Long, String> taxUnitMap = new LinkedHashMap<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTaxTaskType() {
        return taxTaskType;
    }

    public void setTaxTaskType(String taxTaskType) {
        this.taxTaskType = taxTaskType;
    }

    public String getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(String taskStatus) {
        this.taskStatus = taskStatus;
    }

    public boolean isEnd() {
        return end;
    }

    public void setEnd(boolean end) {
        this.end = end;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public Map<Long, String> getTaxUnitMap() {
        return taxUnitMap;
    }

    public void setTaxUnitMap(Map<Long, String> taxUnitMap) {
        this.taxUnitMap = taxUnitMap;
    }
}
