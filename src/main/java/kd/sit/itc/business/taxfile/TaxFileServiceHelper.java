/*
 * Services of the tax file card and its sub-information pages (employment, overseas person, bank
 * card, investor, ...). Sub-records point at the tax file through their reference to itc_taxfile
 * ("taxfile"); a page may hold either the file's version id or its boid, so lookups by file match
 * both. Choices where the callers leave it open:
 * - muTextLock: a sub-record of the file locked by anyone (for edit, modify after audit, ...)
 *   blocks the clear; the probe lock it takes on a free record is released at once.
 * - deleteTaxFileSubInfo: every record of the entity that belongs to the file is removed.
 * - findLatestOldFileOfPerson: the person's other file, not abandoned (status E) nor a former
 *   version, with the latest start date, then the highest id.
 * - validateEmployeeMustInput: name, nationality, the person's gender and birthday and, in mode
 *   "0" (resident declaration), credentials type and number; fields the employee type lacks are
 *   not checked.
 * - updateMustInput / the primary post / the division picker: see the methods.
 */
package kd.sit.itc.business.taxfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.common.enums.EmpTypeEnum;
import kd.sit.sitbp.common.model.MutexLockInfo;
import kd.sit.sitbp.common.util.BaseResult;

public final class TaxFileServiceHelper {

    private static final String TAX_FILE = "itc_taxfile";
    private static final String[] ADDRESS_LEVELS = {"address", "addresscity", "addresscounty"};

    private TaxFileServiceHelper() {
    }

    /**
     * The embedded child pages of the tax file card that are still open, by form number, from the
     * card's "pageids" page-cache entry.
     */
    public static Map<String, IFormView> getChildFormView(IFormView view) {
        Map<String, IFormView> views = new LinkedHashMap<>();
        String pageIds = view == null ? null : view.getPageCache().get("pageids");
        if (pageIds == null || pageIds.isEmpty()) {
            return views;
        }
        Map<String, Object> map = SerializationUtils.fromJsonString(pageIds, Map.class);
        map.forEach((form, pageId) -> {
            IFormView child = pageId == null ? null : view.getView(String.valueOf(pageId));
            if (child != null) {
                views.put(form, child);
            }
        });
        return views;
    }

    /**
     * The current primary posts (hrpi_empposorgrel, isprimary "1", current version) of an
     * assignment.
     */
    public static DynamicObject[] getExperiencesByAssignmentIdId(long assignmentId) {
        QFilter filter = new QFilter("assignment.id", "=", assignmentId);
        filter.and("isprimary", "=", "1");
        filter.and("iscurrentversion", "=", "1");
        return new HRBaseServiceHelper("hrpi_empposorgrel").query("id,assignment,isprimary", filter.toArray());
    }

    /**
     * Succeeds, with the holder, when a record of entity formId that belongs to the tax file is
     * locked for edit or modify-after-audit; fails when nothing blocks the clear.
     */
    public static BaseResult<MutexLockInfo> muTextLock(long taxFileId, String formId) {
        for (DynamicObject row : new HRBaseServiceHelper(formId).query("id", new QFilter[]{fileFilter(formId, taxFileId)})) {
            BaseResult<MutexLockInfo> lock = MutexServiceHelper.require(formId, row.getString("id"), "edit");
            if (!lock.isSuccess()) {
                return new BaseResult<>(true, lock.getData(), lock.getMessage());
            }
            MutexServiceHelper.release(formId, row.getString("id"), "edit");
        }
        return new BaseResult<>(false, null, ResManager.loadKDString("数据未被锁定。", "TaxFileServiceHelper_0", "sit-itc-formplugin"));
    }

    public static void showMutexNotification(IFormView view, MutexLockInfo lockInfo) {
        DynamicObject user = new HRBaseServiceHelper("bos_user").queryOne("name", lockInfo.getUserId());
        view.showErrorNotification(ResManager.loadKDString("数据正被用户“{0}”的“{1}”操作锁定，请稍后再试。", "TaxFileServiceHelper_1",
                "sit-itc-formplugin", user == null ? String.valueOf(lockInfo.getUserId()) : user.getString("name"), lockInfo.getOpKey()));
    }

    /**
     * Removes every record of the entity that belongs to the tax file.
     */
    public static BaseResult<Integer> deleteTaxFileSubInfo(long taxFileId, String entityId, String displayName) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityId);
        DynamicObject[] rows = helper.query("id", new QFilter[]{fileFilter(entityId, taxFileId)});
        if (rows.length == 0) {
            return new BaseResult<>(false, null, ResManager.loadKDString("“{0}”没有可清空的数据。", "TaxFileServiceHelper_2", "sit-itc-formplugin", displayName));
        }
        return new BaseResult<>(true, helper.deleteByPks(Arrays.stream(rows).map(DynamicObject::getPkValue).toArray()), null);
    }

    /**
     * The person's latest other tax file that is not abandoned, or null.
     */
    public static DynamicObject findLatestOldFileOfPerson(long employeeId, long taxFileId) {
        QFilter filter = new QFilter("employee.id", "=", employeeId);
        filter.and("id", "!=", taxFileId);
        filter.and("boid", "!=", taxFileId);
        filter.and("status", "!=", "E");
        filter.and("iscurrentversion", "!=", "0");
        return Arrays.stream(new HRBaseServiceHelper(TAX_FILE).query("id,number,bsed", filter.toArray()))
                .max(Comparator.comparing((DynamicObject o) -> o.getDate("bsed"), Comparator.nullsFirst(Comparator.naturalOrder()))
                        .thenComparingLong(o -> o.getLong("id")))
                .orElse(null);
    }

    /**
     * The missing mandatory personal data of a taxpayer, or null when nothing is missing.
     */
    public static String validateEmployeeMustInput(DynamicObject iitEmployee, String mode) {
        if (iitEmployee == null) {
            return ResManager.loadKDString("未找到该人员的个税人员信息。", "TaxFileServiceHelper_3", "sit-itc-formplugin");
        }
        Map<String, String> labels = new LinkedHashMap<>();
        labels.put("name", ResManager.loadKDString("姓名", "TaxFileServiceHelper_4", "sit-itc-formplugin"));
        labels.put("nationality", ResManager.loadKDString("国籍", "TaxFileServiceHelper_5", "sit-itc-formplugin"));
        labels.put("employee.gender", ResManager.loadKDString("性别", "TaxFileServiceHelper_6", "sit-itc-formplugin"));
        labels.put("employee.birthday", ResManager.loadKDString("出生日期", "TaxFileServiceHelper_7", "sit-itc-formplugin"));
        if ("0".equals(mode)) {
            labels.put("credentialstype", ResManager.loadKDString("证件类型", "TaxFileServiceHelper_8", "sit-itc-formplugin"));
            labels.put("credentialsnumber", ResManager.loadKDString("证件号码", "TaxFileServiceHelper_9", "sit-itc-formplugin"));
        }
        List<String> missing = new ArrayList<>();
        labels.forEach((field, label) -> {
            Object value = iitEmployee.getDataEntityType().getProperties().containsKey(field.split("\\.")[0]) ? iitEmployee.get(field) : "";
            if (value == null || "".equals(value)) {
                missing.add(label);
            }
        });
        return missing.isEmpty() ? null : ResManager.loadKDString("人员信息中{0}为空，请先完善人员信息。", "TaxFileServiceHelper_10",
                "sit-itc-formplugin", String.join("、", missing));
    }

    /**
     * The employment date is mandatory for employment types 1010, 1020 and 1030 (employee,
     * insurance agent, securities broker) and optional otherwise.
     */
    public static void updateMustInput(DynamicObject empType, String dateField, IFormView view) {
        FieldEdit dateEdit = view.getControl(dateField);
        if (dateEdit == null) {
            return;
        }
        long id = empType == null ? 0L : empType.getLong("id");
        dateEdit.setMustInput(id != 0L && (id == EmpTypeEnum.EMP_TYPE_1010.getId() || id == EmpTypeEnum.EMP_TYPE_1020.getId()
                || id == EmpTypeEnum.EMP_TYPE_1030.getId()));
    }

    /**
     * Whether the tax file has tax data (itc_taxdata) matching the filter.
     */
    public static boolean validateTaxDataStatus(Long taxFileId, QFilter filter) {
        if (taxFileId == null || taxFileId == 0L) {
            return false;
        }
        return new HRBaseServiceHelper("itc_taxdata").count("itc_taxdata",
                new QFilter[]{new QFilter("taxfile.id", "in", fileIds(taxFileId)), filter}) > 0;
    }

    /**
     * Rows of the helper's entity; the id of every reference in the selected paths is selected too.
     */
    public static DynamicObject[] getDynamicObject(HRBaseServiceHelper helper, String selectProps, QFilter[] filters) {
        Set<String> props = new LinkedHashSet<>();
        for (String prop : selectProps.split(",")) {
            prop = prop.trim();
            props.add(prop);
            if (prop.contains(".")) {
                props.add(prop.substring(0, prop.lastIndexOf('.')) + ".id");
            }
        }
        return helper.query(String.join(",", props), filters);
    }

    /**
     * The tax file's current record of an entity (not abandoned), or null.
     */
    public static DynamicObject queryRealteDynamicObject(String entityNumber, long taxFileId) {
        QFilter filter = fileFilter(entityNumber, taxFileId);
        filter.and("status", "!=", "E");
        if (EntityMetadataCache.getDataEntityType(entityNumber).getProperties().containsKey("iscurrentversion")) {
            filter.and("iscurrentversion", "=", "1");
        }
        DynamicObject[] rows = new HRBaseServiceHelper(entityNumber).loadDynamicObjectArray(filter.toArray());
        return rows.length == 0 ? null : rows[0];
    }

    /**
     * A city needs its province and a county its city; otherwise a tip asks for the level above.
     */
    public static boolean validateAdmindivisionIsEmpty(String fieldKey, IFormView view) {
        int level = Arrays.asList(ADDRESS_LEVELS).indexOf(fieldKey);
        if (level <= 0 || view.getModel().getValue(ADDRESS_LEVELS[level - 1]) != null) {
            return true;
        }
        view.showTipNotification(level == 1
                ? ResManager.loadKDString("请先选择省份。", "TaxFileServiceHelper_11", "sit-itc-formplugin")
                : ResManager.loadKDString("请先选择城市。", "TaxFileServiceHelper_12", "sit-itc-formplugin"));
        return false;
    }

    /**
     * Opens the administrative-division picker for the field, limited to the children of the level
     * above (provinces: level 1). The chosen division is written into the field when it closes.
     */
    public static void openAdmindivision(BeforeF7SelectEvent event, IFormView view, String fieldKey) {
        IDataEntityProperty prop = view.getModel().getDataEntityType().getProperties().get(fieldKey);
        ListShowParameter parameter = ShowFormHelper.createShowListForm(((BasedataProp) prop).getBaseEntityId(), false);
        int level = Arrays.asList(ADDRESS_LEVELS).indexOf(fieldKey);
        QFilter filter = new QFilter("level", "=", level + 1);
        if (level > 0) {
            DynamicObject parent = (DynamicObject) view.getModel().getValue(ADDRESS_LEVELS[level - 1]);
            filter.and("parent.id", "=", parent == null ? 0L : parent.getPkValue());
        }
        parameter.getListFilterParameter().setFilter(filter);
        parameter.setLookUp(true);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(new AdminDivisionCallBack(view, fieldKey), fieldKey));
        view.showForm(parameter);
    }

    private static QFilter fileFilter(String entity, long taxFileId) {
        String fileProp = "taxfile";
        for (IDataEntityProperty prop : EntityMetadataCache.getDataEntityType(entity).getProperties()) {
            if (prop instanceof BasedataProp && TAX_FILE.equals(((BasedataProp) prop).getBaseEntityId())) {
                fileProp = prop.getName();
            }
        }
        return new QFilter(fileProp + ".id", "in", fileIds(taxFileId));
    }

    /** The file id and its boid. */
    private static Set<Long> fileIds(long taxFileId) {
        Set<Long> ids = new LinkedHashSet<>();
        ids.add(taxFileId);
        DynamicObject file = new HRBaseServiceHelper(TAX_FILE).queryOne("id,boid", taxFileId);
        if (file != null && file.getLong("boid") != 0L) {
            ids.add(file.getLong("boid"));
        }
        return ids;
    }

    /**
     * Receives the closed division picker and writes the chosen division into the field.
     */
    private static final class AdminDivisionCallBack extends AbstractFormPlugin {
        private final IFormView target;
        private final String fieldKey;

        private AdminDivisionCallBack(IFormView target, String fieldKey) {
            this.target = target;
            this.fieldKey = fieldKey;
        }

        @Override
        public void closedCallBack(ClosedCallBackEvent evt) {
            Object data = evt.getReturnData();
            if (data instanceof List && !((List<?>) data).isEmpty()) {
                data = ((List<?>) data).get(0);
            }
            Object pk = data instanceof ListSelectedRow ? ((ListSelectedRow) data).getPrimaryKeyValue() : data;
            if (pk != null && !"".equals(pk)) {
                target.getModel().setValue(fieldKey, pk);
                target.updateView(fieldKey);
            }
        }
    }
}
