/* Stand-in for the tax base library's tax file card services: opening the card and its cached key information. */
package kd.sit.sitbp.common.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.host.Meta;
import kd.bos.host.Store;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.sit.sitbp.common.api.TaxFileInfoService;
import kd.sit.sitbp.common.cache.SITPageCache;
import kd.sit.sitbp.common.enums.DataEditStatusEnum;

/**
 * The card is form itc_taxbase; its related entities are those of its embedded forms: the tax file itself and each
 * entity with a taxfile field (its records point at the tax file's boid). The key info of a record maps its fields by
 * name (base data as {"id": id}, entries left out); the cached relateFileKeyInfo holds the tax file's own fields by
 * plain name, the fields of each record it refers to (e.g. its taxpayer) as "<referenced entity>.<field>", each related
 * entity's fields as "<entity>.<field>", and "relateIds" (entity -> record id). Records here have one version each, so
 * the edit status does not change which ones are read.
 */
public final class TaxFileInfoServiceFactory {
    private static final String CARD = "itc_taxbase";

    private TaxFileInfoServiceFactory() {
    }

    public static TaxFileInfoService byEntityNumber(String entityNumber) {
        return new TaxFileInfoService() {
            @Override
            public Map<String, Object> findKeyInfoByFileBoId(DynamicObject taxFile) {
                Map<String, Object> info = new LinkedHashMap<>();
                DynamicObject record = findRecord(entityNumber, taxFile);
                if (record != null) {
                    putFields(info, "", record);
                }
                return info;
            }

            @Override
            public String fullPropKey(String key) {
                return entityNumber + "." + key;
            }
        };
    }

    /** Opens the tax file card as a child of view, with its custom parameters and its relateFileKeyInfo page cache. */
    public static void openTaxFile(DynamicObject taxFile, DataEditStatusEnum status, IFormView view, Long referOldFileId) {
        DynamicObject file = Store.load(taxFile.getDataEntityType().getName(), taxFile.getPkValue());
        if (file == null) {
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(CARD);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("appId", "itc");
        parameter.setCustomParam("editStatus", status.getCode());
        parameter.setCustomParam("isOnlyView", String.valueOf(status == DataEditStatusEnum.READ_ONLY));
        if (referOldFileId != null && referOldFileId != 0L) {
            parameter.setCustomParam("referOldFileId", referOldFileId);
        }
        Long taxDataBasicId = new SITPageCache(view).get("taxDataBasicForOpenTaxFile" + file.getPkValue(), Long.class);
        if (taxDataBasicId != null) {
            parameter.setCustomParam("taxDataBasicId", taxDataBasicId);
        }
        Map<String, Object> keyInfo = loadTaxFileKeyInfo(new LinkedHashMap<>(), file, status.getCode());
        decorateFormShowParameter(parameter, file, keyInfo);
        new PageCache(parameter.getPageId()).put("relateFileKeyInfo", SerializationUtils.toJsonString(keyInfo));
        view.showForm(parameter);
    }

    /** Sets the card's tax file parameters: taxfileid, taxfileboid, status, appId and relateFileIds (form -> record id). */
    public static void decorateFormShowParameter(FormShowParameter parameter, DynamicObject taxFile, Map<String, Object> relateFileKeyInfo) {
        long id = taxFile.getLong("id");
        parameter.setCustomParam("taxfileid", id);
        parameter.setCustomParam("taxfileboid", boid(taxFile));
        parameter.setCustomParam("status", taxFile.getString("status"));
        parameter.getCustomParams().putIfAbsent("appId", "itc");
        if (relateFileKeyInfo.get("relateIds") != null) {
            parameter.setCustomParam("relateFileIds", relateFileKeyInfo.get("relateIds"));
        }
    }

    /** The key info of the tax file; relateIds receives entity -> record id of the related records found. */
    public static Map<String, Object> loadTaxFileKeyInfo(Map<String, Object> relateIds, DynamicObject taxFile, int editStatus) {
        Map<String, Object> info = new LinkedHashMap<>();
        putFields(info, "", taxFile);
        for (IDataEntityProperty p : taxFile.getDataEntityType().getProperties()) {
            DynamicObject ref = p instanceof BasedataProp ? taxFile.getDynamicObject(p.getName()) : null;
            if (ref != null) {
                putFields(info, ref.getDataEntityType().getName() + ".", ref);
            }
        }
        for (String entity : relatedEntities()) {
            TaxFileInfoService service = byEntityNumber(entity);
            Map<String, Object> sub = service.findKeyInfoByFileBoId(taxFile);
            if (!sub.isEmpty()) {
                relateIds.put(entity, sub.get("id"));
                sub.forEach((k, v) -> info.put(service.fullPropKey(k), v));
            }
        }
        info.put("relateIds", relateIds);
        return info;
    }

    private static long boid(DynamicObject taxFile) {
        return taxFile.getLong("boid") != 0L ? taxFile.getLong("boid") : taxFile.getLong("id");
    }

    @SuppressWarnings("unchecked")
    private static List<String> relatedEntities() {
        List<String> entities = new ArrayList<>();
        for (Object control : Meta.section(Meta.raw(CARD), "controls").values()) {
            if (control instanceof Map && "embed".equals(((Map<String, Object>) control).get("type"))) {
                String form = String.valueOf(((Map<String, Object>) control).get("form"));
                if (Meta.entity(form) != null && !entities.contains(form)) {
                    entities.add(form);
                }
            }
        }
        return entities;
    }

    /** The tax file itself for its own entity; else the entity's last record of the tax file not in status E nor a former version. */
    private static DynamicObject findRecord(String entityNumber, DynamicObject taxFile) {
        if (entityNumber.equals(taxFile.getDataEntityType().getName())) {
            return Store.load(entityNumber, taxFile.getPkValue());
        }
        MainEntityType type = Meta.entity(entityNumber);
        if (type == null || !type.getProperties().containsKey("taxfile")) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("taxfile_id", "=", boid(taxFile)));
        filters.add(new QFilter("status", "!=", "E"));
        if (type.getProperties().containsKey("iscurrentversion")) {
            filters.add(new QFilter("iscurrentversion", "!=", "0"));
        }
        List<DynamicObject> rows = Store.query(entityNumber, filters.toArray(new QFilter[0]));
        return rows.isEmpty() ? null : rows.get(rows.size() - 1);
    }

    private static void putFields(Map<String, Object> info, String prefix, DynamicObject record) {
        for (IDataEntityProperty p : record.getDataEntityType().getProperties()) {
            String kind = p instanceof FieldProp ? ((FieldProp) p).getKind() : "";
            if ("ref".equals(kind)) {
                long refId = record.getLong(p.getName() + "_id");
                Map<String, Object> ref = new LinkedHashMap<>();
                ref.put("id", refId);
                info.put(prefix + p.getName(), refId == 0L ? null : ref);
            } else if (!"refid".equals(kind) && !"entry".equals(kind) && !"mref".equals(kind)) {
                info.put(prefix + p.getName(), record.get(p.getName()));
            }
        }
    }
}
