/* Stand-in for the tax base library's calls to other applications' services (iit, sitbs, hsas), served from the store. */
package kd.sit.sitbp.common.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * Services served from the in-memory store:
 * - iit IitEmployeeService.findById(employeeId, ...): the taxpayer (iit_employee record) of that employee, or null;
 * - sitbs ISITBSService.getCountryIdByServiceAppId(appId): the country (as text) of the sitbs_appcountry record
 *   {app (text), country (long)} of that application, or null;
 * - hsas IHSASService.saveOrUpdateSalaryTaxFileRel({salaryFile, taxFile, oldRelId}): links a salary file to a tax file
 *   (by its boid) in a new hsas_salarytaxfilerel record with status C, or moves the relation oldRelId to that salary file;
 * - hsas IHSASService.deleteSalaryTaxFileRel(JSON array of relation ids): removes those relations.
 * The hsas calls answer {"success": true} or {"success": false, "message": text}.
 */
public final class SITMServiceUtils {
    private static final String REL = "hsas_salarytaxfilerel";

    private SITMServiceUtils() {
    }

    public static Object invokeSITService(String appNumber, String serviceName, String methodName, Object[] args) {
        switch (appNumber + "." + serviceName + "." + methodName) {
            case "iit.IitEmployeeService.findById":
                List<DynamicObject> taxpayers = Store.query("iit_employee", new QFilter("employee_id", "=", args[0]));
                return taxpayers.isEmpty() ? null : taxpayers.get(0);
            case "sitbs.ISITBSService.getCountryIdByServiceAppId":
                List<DynamicObject> rows = Store.query("sitbs_appcountry", new QFilter("app", "=", args[0]));
                return rows.isEmpty() ? null : rows.get(0).getString("country");
            default:
                throw new IllegalArgumentException("no service " + appNumber + "." + serviceName + "." + methodName);
        }
    }

    @SuppressWarnings("unchecked")
    public static Object invokeSWCService(String appNumber, String serviceName, String methodName, Object[] args) {
        switch (appNumber + "." + serviceName + "." + methodName) {
            case "hsas.IHSASService.saveOrUpdateSalaryTaxFileRel":
                return saveRel((Map<String, Object>) args[0]);
            case "hsas.IHSASService.deleteSalaryTaxFileRel":
                List<Object> ids = SerializationUtils.fromJsonString((String) args[0], List.class);
                return ids == null || Store.delete(REL, ids) == 0 ? answer("关联关系不存在。") : answer(null);
            default:
                throw new IllegalArgumentException("no service " + appNumber + "." + serviceName + "." + methodName);
        }
    }

    private static Map<String, Object> saveRel(Map<String, Object> params) {
        Object salaryFile = params.get("salaryFile");
        long taxFile = Long.parseLong(String.valueOf(params.get("taxFile")));
        if (Store.load("hsas_salaryfile", salaryFile) == null) {
            return answer("薪资档案不存在。");
        }
        if (!Store.query(REL, new QFilter("taxfile", "=", taxFile), new QFilter("salaryfile_id", "=", Long.valueOf(String.valueOf(salaryFile))),
                new QFilter("status", "!=", "E")).isEmpty()) {
            return answer("该薪资档案已关联当前个税档案。");
        }
        Object oldRelId = params.get("oldRelId");
        DynamicObject rel = oldRelId == null ? Store.newObject(REL) : Store.load(REL, oldRelId);
        if (rel == null) {
            return answer("原关联关系不存在。");
        }
        rel.set("taxfile", taxFile);
        rel.set("salaryfile", salaryFile);
        rel.set("status", "C");
        Store.save(rel);
        return answer(null);
    }

    private static Map<String, Object> answer(String failMessage) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", failMessage == null);
        if (failMessage != null) {
            result.put("message", failMessage);
        }
        return result;
    }
}
