/*
 * Stand-in runtime: the generic operations by type (save, submit, audit, ...) against the store, and their run on a page.
 * A saved record without a status gets "A"; a new versioned record (boid 0) becomes its own first, current version, in
 * effect (datastatus "1") and open-ended without an end date.
 * An operation's metadata may list "mustInput" fields that the form's record needs, and a save or submit needs the fields
 * a plugin made mandatory on the page; a selected row gone from the store fails.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.sit.sitbp.business.history.BaseDataHisHelper;

public final class Operations {
    private static final List<String> TYPES = List.of("save", "saveafteraudit", "confirmchange", "delete", "submit", "unsubmit",
            "audit", "abandon", "enable", "disable", "refresh", "close", "donothing");

    private Operations() {
    }

    /** beforeDoOperation, the operation unless cancelled, afterDoOperation; prints the outcome. */
    @SuppressWarnings("unchecked")
    public static OperationResult invoke(FormView view, String opKey, OperateOption option) {
        boolean list = view instanceof ListView;
        Map<String, Object> ops = Meta.section(view.getFormMeta(), list ? "listOperations" : "operations");
        Object spec = ops.containsKey(opKey) ? ops.get(opKey) : Meta.section(view.getFormMeta(), "operations").get(opKey);
        Map<String, Object> op = spec instanceof Map ? (Map<String, Object>) spec : Map.of();
        String type = (String) op.getOrDefault("type", TYPES.contains(opKey) ? opKey : "donothing");
        ListSelectedRowCollection selected = list ? ((ListView) view).getSelectedRows() : new ListSelectedRowCollection();
        FormOperate fo = new FormOperate(opKey, type, (String) op.getOrDefault("name", opKey), option, view.getEntityId(), selected);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(fo);
        view.fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return null;
        }
        OperationResult result;
        if ("refresh".equals(type) || "close".equals(type)) {
            result = new OperationResult();
            if ("close".equals(type)) {
                view.close();
            } else if (list) {
                ((ListView) view).refresh();
            } else {
                reload(view);
            }
        } else if ("donothing".equals(type)) {
            result = new OperationResult();
        } else {
            List<DynamicObject> data = new ArrayList<>();
            List<String> gone = new ArrayList<>();
            if (list) {
                for (ListSelectedRow row : selected) {
                    DynamicObject o = Store.load(view.getEntityId(), row.getPrimaryKeyValue());
                    if (o != null) {
                        data.add(o);
                    } else {
                        gone.add(row.getNumber() == null ? String.valueOf(row.getPrimaryKeyValue()) : row.getNumber());
                    }
                }
            } else {
                data.add(view.getModel().getDataEntity());
            }
            result = list ? null : mustInput(view, op, type);
            result = result != null ? result : run(type, data.toArray(new DynamicObject[0]), option);
            // a selected row removed meanwhile fails
            result.setBillCount(result.getBillCount() + gone.size());
            for (String n : gone) {
                result.addError(n + ": 数据不存在或已被删除。");
            }
            if (!list && result.isSuccess() && !"delete".equals(type)) {
                view.getModel().setDataChanged(false);
            }
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(fo, opKey, result);
        view.fire(p -> p.afterDoOperation(after));
        if (!view.isClosed()) {
            Client.show(view.getPageId(), "operation", opKey + (result.isSuccess() ? " ok " : " fail ")
                    + result.getSuccessPkIds().size() + "/" + result.getBillCount());
            if (result.isShowMessage()) {
                result.getAllErrorOrValidateInfo().forEach(i -> Client.show(view.getPageId(), "error", i.getMessage()));
            }
        }
        if (list && !fo.isCancelRefresh() && !"refresh".equals(type) && !"close".equals(type) && !"donothing".equals(type)) {
            ((ListView) view).refresh();
        }
        return result;
    }

    /**
     * The operation's validation on a form: each field its metadata lists under "mustInput", and for a save or submit
     * each field made mandatory on the page, needs a value; a failure names the field by its caption where the form's
     * metadata gives one. Null when all have values.
     */
    private static OperationResult mustInput(FormView view, Map<String, Object> op, String type) {
        OperationResult result = new OperationResult();
        result.setBillCount(1);
        Set<Object> fields = new LinkedHashSet<>((List<?>) op.getOrDefault("mustInput", List.of()));
        if (List.of("save", "saveafteraudit", "confirmchange", "submit").contains(type)) {
            fields.addAll(view.mustInputFields());
        }
        for (Object field : fields) {
            Object value = view.getModel().getValue(String.valueOf(field));
            Object control = Meta.section(view.getFormMeta(), "controls").get(field);
            Object caption = control instanceof Map ? ((Map<?, ?>) control).get("caption") : null;
            if (value == null || "".equals(value)) {
                result.addError("请填写“" + (caption == null ? field : caption) + "”。");
            }
        }
        return result.getAllErrorOrValidateInfo().isEmpty() ? null : result;
    }

    private static void reload(FormView view) {
        DynamicObject data = view.getModel().getDataEntity();
        DynamicObject fresh = Store.load(view.getEntityId(), data.getPkValue());
        if (fresh != null) {
            ((kd.bos.entity.datamodel.AbstractFormDataModel) view.getModel()).setDataEntity(fresh);
            view.fire(p -> p.afterLoadData(new EventObject(view)));
        }
        EventObject e = new EventObject(view);
        view.fire(p -> p.beforeBindData(e));
        view.fire(p -> p.afterBindData(e));
    }

    /** Runs an operation of a generic type on records: the changed records are saved to the store. */
    public static OperationResult run(String type, DynamicObject[] data, OperateOption option) {
        OperationResult result = new OperationResult();
        result.setBillCount(data == null ? 0 : data.length);
        if (data == null) {
            return result;
        }
        for (DynamicObject o : data) {
            String entity = o.getDataEntityType().getName();
            switch (type) {
                case "delete":
                    Store.delete(entity, List.of(o.getPkValue()));
                    break;
                case "submit":
                case "unsubmit":
                case "audit":
                case "abandon":
                case "saveafteraudit":
                    o.set("status", "submit".equals(type) ? "B" : "unsubmit".equals(type) ? "A" : "abandon".equals(type) ? "E" : "C");
                    save(o, type);
                    break;
                case "enable":
                case "disable":
                    o.set("enable", "enable".equals(type) ? "1" : "0");
                    Store.save(o);
                    break;
                case "save":
                case "confirmchange":
                    save(o, type);
                    break;
                default:
                    break;
            }
            result.getSuccessPkIds().add(o.getPkValue());
        }
        return result;
    }

    private static void save(DynamicObject o, String type) {
        kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection props = o.getDataEntityType().getProperties();
        if (props.containsKey("status") && (o.get("status") == null || "".equals(o.get("status")))) {
            o.set("status", "A");
        }
        Store.save(o);
        if (props.containsKey("boid") && o.getLong("boid") == 0L) {
            // a new business object of versioned data: its first version is its own id, current and in effect
            o.set("boid", o.getPkValue());
            if (props.containsKey("iscurrentversion") && o.get("iscurrentversion") == null) {
                o.set("iscurrentversion", Boolean.TRUE);
            }
            if (props.containsKey("datastatus") && (o.get("datastatus") == null || "".equals(o.get("datastatus")))) {
                o.set("datastatus", "1");
            }
            if (props.containsKey("bsled") && o.get("bsled") == null) {
                o.set("bsled", BaseDataHisHelper.getMaxBsled());
            }
            Store.save(o);
        }
        if ("saveafteraudit".equals(type) || "confirmchange".equals(type)) {
            HisEffect.run(o);
        }
    }
}
