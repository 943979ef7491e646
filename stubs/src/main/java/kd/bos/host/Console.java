/*
 * The console host (the start): does the host's part for the plugins. Reads one command per line from a script
 * ('#' starts a comment) and prints what the client would show, one line per client action. Commands:
 * load, user, open, page, set, click, op, select, link, tab, f7, answer, close, show, list, filter (see the README).
 */
package kd.bos.host;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public final class Console {
    private static final ObjectMapper JSON = new ObjectMapper();

    private Console() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            System.out.println("usage: Console <script.txt>");
            return;
        }
        run(Files.readAllLines(new File(args[0]).toPath(), StandardCharsets.UTF_8));
    }

    /** Runs script lines; a wrong command prints a fault line and the run goes on. */
    public static List<String> run(List<String> lines) {
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                exec(tokens(line));
            } catch (RuntimeException | IOException e) {
                Throwable cause = e.getCause() != null && !(e instanceof IllegalArgumentException) ? e.getCause() : e;
                Client.show(current() == null ? "-" : current().getPageId(), "fault", line + ": " + cause);
            }
        }
        return Client.lines();
    }

    /** Empties the store, the pages and the printed lines. */
    public static void reset() {
        Store.clear();
        FormView.reset();
        Client.lines().clear();
    }

    private static FormView current() {
        return FormView.current();
    }

    private static FormView need() {
        if (current() == null || current() == FormView.root()) {
            throw new IllegalArgumentException("no open page");
        }
        return current();
    }

    private static void exec(List<String> t) throws IOException {
        String cmd = t.get(0);
        List<String> a = t.subList(1, t.size());
        switch (cmd) {
            case "load":
                Store.loadFile(new File(a.get(0)));
                break;
            case "user":
                RequestContext.setCurrUserId(Long.parseLong(a.get(0)));
                break;
            case "open":
                open(a);
                break;
            case "page":
                FormView target = "parent".equals(a.get(0)) ? (FormView) need().getParentView() : FormView.page(a.get(0));
                if (target == null) {
                    throw new IllegalArgumentException("no such page " + a.get(0));
                }
                FormView.setCurrent(target);
                break;
            case "set":
                Object value = "null".equals(a.get(1)) ? null : a.get(1).replaceAll("^\"(.*)\"$", "$1");
                if (a.size() > 2) {
                    need().getModel().setValue(a.get(0), value, Integer.parseInt(a.get(2)));
                } else {
                    need().getModel().setValue(a.get(0), value);
                }
                break;
            case "click":
                need().click(a.get(0));
                break;
            case "op":
                need().invokeOperation(a.get(0));
                break;
            case "select":
                select(a);
                break;
            case "link":
                list().link(Long.valueOf(a.get(0)));
                break;
            case "tab":
                tab(a.get(0));
                break;
            case "f7":
                f7(a.get(0), a.size() > 1 ? Integer.parseInt(a.get(1)) : 0);
                break;
            case "answer":
                if (!FormView.answer(MessageBoxResult.valueOf(a.get(0)))) {
                    throw new IllegalArgumentException("no open confirm");
                }
                break;
            case "close":
                close(a);
                break;
            case "show":
                show(a);
                break;
            case "list":
                list().show();
                break;
            case "filter":
                list().search(a.get(0), new ArrayList<>(a.subList(1, a.size())));
                break;
            default:
                throw new IllegalArgumentException("unknown command " + cmd);
        }
    }

    private static ListView list() {
        if (!(need() instanceof ListView)) {
            throw new IllegalArgumentException("not a list page");
        }
        return (ListView) need();
    }

    private static void open(List<String> a) throws IOException {
        FormShowParameter p = new BaseShowParameter();
        String bill = null;
        for (String kv : a.subList(1, a.size())) {
            if (kv.startsWith("bill=")) {
                bill = kv.substring(5);
            }
        }
        if (bill != null) {
            p = new ListShowParameter();
            ((ListShowParameter) p).setBillFormId(bill);
        }
        p.setFormId(a.get(0));
        for (String kv : a.subList(1, a.size())) {
            int eq = kv.indexOf('=');
            String k = kv.substring(0, eq);
            String v = kv.substring(eq + 1);
            if ("status".equals(k) && v.matches("ADDNEW|EDIT|VIEW")) {
                p.setStatus(OperationStatus.valueOf(v));
            } else if ("pkid".equals(k)) {
                ((BaseShowParameter) p).setPkId(Long.valueOf(v));
            } else if ("pageid".equals(k)) {
                p.setPageId(v);
            } else if ("caption".equals(k)) {
                p.setCaption(v);
            } else if ("lookup".equals(k) && p instanceof ListShowParameter) {
                ((ListShowParameter) p).setLookUp(Boolean.parseBoolean(v));
            } else if (!"bill".equals(k)) {
                p.setCustomParam(k, param(v));
            }
        }
        if (p.getStatus() == null) {
            // the host always sets a status: a new record without a pk, else view
            p.setStatus(p instanceof BaseShowParameter && ((BaseShowParameter) p).getPkId() != null ? OperationStatus.VIEW : OperationStatus.ADDNEW);
        }
        // a top-level page opens under the main page; a page that fails to open leaves the previous one current
        FormView before = current();
        try {
            FormView.open(p, before == null ? FormView.root() : before, true);
        } catch (RuntimeException e) {
            FormView.setCurrent(before);
            throw e;
        }
    }

    private static Object param(String v) throws IOException {
        if (v.length() > 1 && v.startsWith("'") && v.endsWith("'")) {
            return v.substring(1, v.length() - 1);
        }
        if (v.matches("-?\\d+")) {
            return Integer.valueOf(v);
        }
        if (v.matches("-?\\d+L")) {
            return Long.valueOf(v.substring(0, v.length() - 1));
        }
        if ("true".equals(v) || "false".equals(v)) {
            return Boolean.valueOf(v);
        }
        if (v.startsWith("{") || v.startsWith("[")) {
            return JSON.readValue(v, Object.class);
        }
        return v;
    }

    private static void select(List<String> a) {
        FormView v = need();
        if (v instanceof ListView) {
            List<Long> ids = new ArrayList<>();
            a.forEach(s -> ids.add(Long.valueOf(s)));
            ((ListView) v).select(ids);
            return;
        }
        List<String> rows = a;
        Control grid = a.isEmpty() ? null : v.getControl(a.get(0));
        if (grid instanceof EntryGrid) {
            rows = a.subList(1, a.size());
        } else {
            grid = null;
            for (Map.Entry<String, Object> c : Meta.section(v.getFormMeta(), "controls").entrySet()) {
                if (grid == null && c.getValue() instanceof Map && "entrygrid".equals(((Map<?, ?>) c.getValue()).get("type"))) {
                    grid = v.getControl(c.getKey());
                }
            }
        }
        if (grid == null) {
            throw new IllegalArgumentException("no entry grid");
        }
        ((EntryGrid) grid).setSelectRows(rows.stream().mapToInt(Integer::parseInt).toArray());
    }

    private static void tab(String key) {
        FormView v = need();
        Map<String, Object> controls = new java.util.LinkedHashMap<>(Meta.section(v.getFormMeta(), "listControls"));
        controls.putAll(Meta.section(v.getFormMeta(), "controls"));
        for (Map.Entry<String, Object> c : controls.entrySet()) {
            if (c.getValue() instanceof Map && "tab".equals(((Map<?, ?>) c.getValue()).get("type"))) {
                Tab tab = v.getControl(c.getKey());
                if (tab.getItems().stream().anyMatch(i -> key.equals(i.getKey()))) {
                    tab.activeTab(key);
                    return;
                }
            }
        }
        throw new IllegalArgumentException("no tab page " + key);
    }

    private static void f7(String field, int row) {
        FormView v = need();
        IDataEntityProperty prop = v.getModel().getDataEntityType().getAllFields().get(field);
        String ref = prop instanceof FieldProp ? ((FieldProp) prop).getRefEntity() : null;
        kd.bos.entity.MainEntityType type = v.getModel().getDataEntityType();
        String[] path = field.split("\\.");
        for (int i = 0; prop == null && type != null && i < path.length - 1; i++) {
            // a list filter field path (empgroup.name, entry.taxunit.name): the picker is of the base data holding the
            // last field; an entry's fields are those of its rows
            IDataEntityProperty step = type.getAllFields().get(path[i]);
            ref = step instanceof FieldProp ? ((FieldProp) step).getRefEntity() : null;
            type = step instanceof FieldProp && ((FieldProp) step).getEntryType() != null ? ((FieldProp) step).getEntryType()
                    : ref == null ? null : Meta.entity(ref);
        }
        List<QFilter> filters = new ArrayList<>();
        Map<String, Object> params = new java.util.LinkedHashMap<>();
        String mode = "";
        if (v instanceof ListView) {
            BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(v, field, ref, new ArrayList<>());
            ((ListView) v).fireList(p -> p.filterContainerBeforeF7Select(e));
            filters.addAll(e.getQfilters());
        } else {
            BasedataEdit edit = v.getControl(field);
            // the picker starts in the field's own mode: multi-select for a multi base-data field or one its control marks so
            Object control = Meta.section(v.getFormMeta(), "controls").get(field);
            ListShowParameter lp = ShowFormHelper.createShowListForm(ref, prop instanceof FieldProp && "mref".equals(((FieldProp) prop).getKind())
                    || control instanceof Map && Boolean.TRUE.equals(((Map<?, ?>) control).get("multiSelect")));
            BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, prop, row, lp);
            edit.setF7Click(true);
            for (BeforeF7SelectListener l : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
                l.beforeF7Select(e);
            }
            edit.setF7Click(false);
            if (e.isCancel()) {
                Client.show(v.getPageId(), "f7", field + " cancelled");
                return;
            }
            filters.addAll(e.getCustomQFilters());
            if (lp.getListFilterParameter().getFilter() != null) {
                filters.add(lp.getListFilterParameter().getFilter());
            }
            filters.addAll(lp.getListFilterParameter().getQFilters());
            filters.addAll(edit.getQFilters());
            params.putAll(lp.getCustomParams());
            mode = lp.isMultiSelect() ? " multi" : " single";
        }
        StringBuilder sb = new StringBuilder();
        filters.forEach(f -> sb.append(sb.length() == 0 ? "" : " ; ").append(f));
        Client.show(v.getPageId(), "f7", field + " " + ref + " [" + sb + "]" + (params.isEmpty() ? "" : " " + kd.bos.dataentity.serialization.SerializationUtils.toJsonString(params)) + mode);
    }

    @SuppressWarnings("unchecked")
    private static void close(List<String> a) throws IOException {
        FormView v = need();
        if (!a.isEmpty()) {
            Object data = JSON.readValue(String.join(" ", a), Object.class);
            if (data instanceof Map) {
                // a form returns typed values: a date-shaped text is a date
                for (Map.Entry<String, Object> e : ((Map<String, Object>) data).entrySet()) {
                    if (e.getValue() instanceof String && ((String) e.getValue()).matches("\\d{4}-\\d{2}-\\d{2}")) {
                        e.setValue(new Date(java.sql.Date.valueOf((String) e.getValue()).getTime()));
                    }
                }
            }
            if (v instanceof ListView && data instanceof List) {
                ListSelectedRowCollection rows = new ListSelectedRowCollection();
                for (Object id : (List<?>) data) {
                    rows.add(new ListSelectedRow(Long.valueOf(String.valueOf(id)), null));
                }
                data = rows;
            }
            v.returnDataToParent(data);
        }
        v.close();
    }

    private static void show(List<String> a) {
        FormView v = need();
        List<String> fields = new ArrayList<>(a);
        if (fields.isEmpty()) {
            for (IDataEntityProperty p : v.getModel().getDataEntityType().getProperties()) {
                if (!p.getName().endsWith("_id")) {
                    fields.add(p.getName());
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String f : fields) {
            sb.append(sb.length() == 0 ? "" : " ").append(f).append('=').append(text(v.getModel().getValue(f)));
        }
        Client.show(v.getPageId(), "value", sb.toString());
    }

    static String text(Object o) {
        if (o instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) o).getPkValue());
        }
        if (o instanceof DynamicObjectCollection) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject r : (DynamicObjectCollection) o) {
                ids.add(r.get("fbasedataid_id") != null && r.getDataEntityType().getProperties().containsKey("fbasedataid")
                        ? r.get("fbasedataid_id") : r.getPkValue());
            }
            return ids.toString();
        }
        if (o instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) o);
        }
        return String.valueOf(o);
    }

    /** Splits on blanks, keeping {...} and [...] values and quoted text ('...' or "...") whole. */
    static List<String> tokens(String line) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        int depth = 0;
        boolean quoted = false;
        boolean single = false;
        for (char c : line.toCharArray()) {
            if (c == '\'' && !quoted) {
                single = !single;
            } else if (single) {
                cur.append(c);
                continue;
            } else if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && (c == '{' || c == '[')) {
                depth++;
            } else if (!quoted && (c == '}' || c == ']')) {
                depth--;
            }
            if (Character.isWhitespace(c) && depth == 0 && !quoted) {
                if (cur.length() > 0) {
                    out.add(cur.toString());
                    cur.setLength(0);
                }
            } else {
                cur.append(c);
            }
        }
        if (cur.length() > 0) {
            out.add(cur.toString());
        }
        return out;
    }
}
