/* Stand-in for the host platform's form view: an open page with its model, controls and plugins; fires the plugin events in the host's order. */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.form.control.AnchorControl;
import kd.bos.filter.FilterContainer;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.embedform.BeforeShowEmbedFormEvent;
import kd.bos.form.control.embedform.EmbedForm;
import kd.bos.form.control.embedform.EmbedFormListener;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Client;
import kd.bos.host.Meta;
import kd.bos.host.Operations;
import kd.bos.host.Store;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.list.ListView;
import kd.bos.entity.property.FieldProp;

public class FormView implements IFormView {
    private static final Map<String, FormView> PAGES = new LinkedHashMap<>();
    private static final List<Object[]> CONFIRMS = new ArrayList<>();
    private static FormView current;
    private static FormView acting;
    private static FormView root;
    private static int pages;

    protected final FormShowParameter param;
    protected final Map<String, Object> meta;
    protected final String entityId;
    protected final FormView parent;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected final AbstractFormDataModel model;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final PageCache pageCache;
    private final Set<String> hidden = new HashSet<>();
    private final Set<String> disabled = new HashSet<>();
    private Object returnData;
    private boolean closed;

    protected FormView(FormShowParameter param, FormView parent, Map<String, Object> meta, String entityId) {
        this.param = param;
        this.parent = parent;
        this.meta = meta == null ? new LinkedHashMap<>() : new LinkedHashMap<>(meta);
        this.entityId = entityId;
        this.pageCache = new PageCache(param.getPageId());
        MainEntityType type = Meta.entity(entityId);
        this.model = new AbstractFormDataModel(type == null ? new MainEntityType(entityId, entityId, Collections.emptyMap()) : type,
                e -> fire(p -> p.propertyChanged(e))) {
        };
    }

    /** The main page, under which the host opens every top-level page. */
    public static FormView root() {
        if (root == null) {
            FormShowParameter p = new FormShowParameter();
            p.setFormId("main");
            p.setPageId("main");
            root = new FormView(p, null, null, "main");
            PAGES.put(p.getPageId(), root);
        }
        return root;
    }

    /** Opens a form as a child of parent, made current if asked; a closed parent opens nothing (null). */
    public static FormView open(FormShowParameter p, FormView parent, boolean makeCurrent) {
        if (parent != null && parent.closed) {
            return null;
        }
        // a list form names the entity of its rows ("entity"); a list parameter may name it instead (billFormId)
        Map<String, Object> formMeta = Meta.raw(p.getFormId());
        String bill = p instanceof ListShowParameter ? ((ListShowParameter) p).getBillFormId() : null;
        boolean listForm = formMeta != null && formMeta.get("entity") != null;
        boolean list = listForm || bill != null;
        String entity = listForm ? (String) formMeta.get("entity") : bill != null ? bill : p.getFormId();
        Map<String, Object> meta = listForm || bill == null ? formMeta : Meta.raw(bill);
        if (!listForm && bill != null && meta != null && meta.get("entity") != null) {
            // the bill named is itself a list form of another entity's rows
            entity = (String) meta.get("entity");
        }
        if (parent != null) {
            p.setParentPageId(parent.getPageId());
        }
        if (parent != null && p.getOpenStyle().getShowType() == ShowType.InContainer && p.getOpenStyle().getTargetKey() != null) {
            // a page shown into a container replaces the page that container holds
            for (FormView old : new ArrayList<>(PAGES.values())) {
                if (old.parent == parent && old.param.getOpenStyle().getShowType() == ShowType.InContainer
                        && p.getOpenStyle().getTargetKey().equals(old.param.getOpenStyle().getTargetKey())) {
                    old.close();
                }
            }
        }
        // a caption other than the form's own name is shown too
        String caption = p.getCaption() == null || formMeta != null && p.getCaption().equals(formMeta.get("name")) ? "" : " caption=" + p.getCaption();
        Client.show(parent == null ? "-" : parent.getPageId(), "open", p.getFormId() + (list ? "[" + entity + "]" : "")
                + (p.getOpenStyle().getShowType() == null ? "" : " " + p.getOpenStyle().getShowType()) + " " + SerializationUtils.toJsonString(p.getCustomParams())
                + caption + " -> " + p.getPageId());
        FormView v = list ? new ListView(p, parent, meta, entity) : new FormView(p, parent, meta, entity);
        v.start(makeCurrent);
        return v;
    }

    protected String pluginsKey() {
        return "plugins";
    }

    @SuppressWarnings("unchecked")
    protected void start(boolean makeCurrent) {
        PAGES.put(getPageId(), this);
        for (Object cls : (List<Object>) meta.getOrDefault(pluginsKey(), Collections.emptyList())) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName((String) cls).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plugin " + cls, e);
            }
        }
        EventObject evt = new EventObject(this);
        fire(p -> p.registerListener(evt));
        fire(AbstractFormPlugin::initialize);
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(param);
        fire(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            PAGES.remove(getPageId());
            Client.show(getPageId(), "cancelopen", param.getFormId());
            return;
        }
        LoadCustomControlMetasArgs custom = new LoadCustomControlMetasArgs(param, new ArrayList<>());
        fire(p -> p.loadCustomControlMetas(custom));
        String section = this instanceof ListView ? "listControls" : "controls";
        for (Map<String, Object> item : custom.getItems()) {
            Map<String, Object> controlsMeta = new LinkedHashMap<>(Meta.section(meta, section));
            Map<String, Object> merged = new LinkedHashMap<>(controlMeta((String) item.get("key")));
            merged.putAll(item);
            controlsMeta.put((String) item.get("key"), merged);
            meta.put(section, controlsMeta);
        }
        if (makeCurrent) {
            current = this;
        }
        loadData();
        fire(p -> p.beforeBindData(evt));
        fire(p -> p.afterBindData(evt));
        for (Map.Entry<String, Object> c : Meta.section(meta, "controls").entrySet()) {
            if (c.getValue() instanceof Map && "entrygrid".equals(((Map<?, ?>) c.getValue()).get("type"))
                    || "entrygrid".equals(c.getValue())) {
                bindEntryGrid(c.getKey());
            }
        }
        showEmbedded();
    }

    /** An entry grid binds its rows: its data-bind listeners are told. */
    private void bindEntryGrid(String key) {
        if (controls.get(key) instanceof EntryGrid) {
            EntryGrid grid = (EntryGrid) controls.get(key);
            new ArrayList<>(grid.getDataBindListeners()).forEach(l -> l.entryGridBindData(new EntryGridBindDataEvent(grid)));
        }
    }

    protected void loadData() {
        Object pk = param instanceof BaseShowParameter ? ((BaseShowParameter) param).getPkId() : null;
        if (pk != null && param.getStatus() != OperationStatus.ADDNEW && Store.load(entityId, pk) != null) {
            model.setDataEntity(Store.load(entityId, pk));
            fire(p -> p.afterLoadData(new EventObject(this)));
        } else {
            BizDataEventArgs args = new BizDataEventArgs();
            fire(p -> p.createNewData(args));
            if (args.getDataEntity() instanceof DynamicObject) {
                model.setDataEntity((DynamicObject) args.getDataEntity());
            }
            fire(p -> p.afterCreateNewData(new EventObject(this)));
        }
    }

    private void showEmbedded() {
        for (Map.Entry<String, Object> c : Meta.section(meta, "controls").entrySet()) {
            if (c.getValue() instanceof Map && "embed".equals(((Map<?, ?>) c.getValue()).get("type"))) {
                EmbedForm embed = getControl(c.getKey());
                FormShowParameter child = new BaseShowParameter();
                child.setFormId(embed.getRefFormNumber());
                BeforeShowEmbedFormEvent e = new BeforeShowEmbedFormEvent(embed, child);
                for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
                    if (p instanceof EmbedFormListener) {
                        ((EmbedFormListener) p).beforeShowEmbedForm(e);
                    }
                }
                // the child shows in its embed control, replacing the page shown there before
                child.getOpenStyle().setShowType(ShowType.InContainer);
                child.getOpenStyle().setTargetKey(c.getKey());
                open(child, this, false);
            }
        }
    }

    /** Fires a plugin event; meanwhile this page is the one the request acts on. */
    public void fire(Consumer<AbstractFormPlugin> event) {
        FormView before = acting;
        acting = this;
        try {
            for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
                event.accept(p);
            }
        } finally {
            acting = before;
        }
    }

    /** The page whose event the current request handles, or null. */
    public static FormView acting() {
        return acting;
    }

    public static FormView current() {
        return current;
    }

    public static void setCurrent(FormView view) {
        current = view;
    }

    public static FormView page(String pageId) {
        return PAGES.get(pageId);
    }

    public static synchronized String nextPageId() {
        return "p" + (++pages);
    }

    public static void reset() {
        pages = 0;
        PAGES.clear();
        PageCache.clear();
        CONFIRMS.clear();
        current = null;
        root = null;
    }

    public Object getPlugin(String className) {
        for (AbstractFormPlugin p : plugins) {
            if (p.getClass().getName().equals(className)) {
                return p;
            }
        }
        return null;
    }

    public Map<String, Object> getFormMeta() {
        return meta;
    }

    /** The fields a plugin made mandatory on this page. */
    public List<String> mustInputFields() {
        List<String> keys = new ArrayList<>();
        controls.forEach((key, c) -> {
            if (c instanceof FieldEdit && ((FieldEdit) c).isMustInput()) {
                keys.add(key);
            }
        });
        return keys;
    }

    @SuppressWarnings("unchecked")
    protected Map<String, Object> controlMeta(String key) {
        Object c = Meta.section(meta, this instanceof ListView ? "listControls" : "controls").get(key);
        if (c == null) {
            c = Meta.section(meta, "controls").get(key);
        }
        if (c instanceof String) {
            return Collections.singletonMap("type", c);
        }
        return c instanceof Map ? (Map<String, Object>) c : Collections.emptyMap();
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    /**
     * Gives the same view as getParentView, plugins included, whereas the platform's NoPlugin
     * variant returns the parent view without loading its plugins.
     */
    @Override
    public IFormView getParentViewNoPlugin() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return pageId == null ? null : PAGES.get(pageId);
    }

    /**
     * As with getParentViewNoPlugin, this is the ordinary getView result with plugins; the
     * platform's variant skips plugin loading.
     */
    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            c = createControl(key);
            if (c == null) {
                return null;
            }
            c.init(this, key);
            controls.put(key, c);
        }
        return (T) c;
    }

    private Control createControl(String key) {
        Object type = controlMeta(key).get("type");
        if (type == null) {
            FieldProp f = findField(key);
            if (f == null) {
                return null;
            }
            switch (f.getKind()) {
                case "ref":
                    return new BasedataEdit();
                case "combo":
                    return new ComboEdit();
                case "date":
                    return new DateEdit();
                case "text":
                    return new TextEdit();
                default:
                    return new FieldEdit();
            }
        }
        switch (String.valueOf(type)) {
            case "billlist":
                return new BillList();
            case "tab":
                return new Tab();
            case "entrygrid":
                return new EntryGrid();
            case "embed":
                return new EmbedForm();
            case "anchor":
                return new AnchorControl();
            case "image":
                return new Image();
            case "filtercontainer":
                return new FilterContainer();
            case "basedata":
                return new BasedataEdit();
            case "combo":
                return new ComboEdit();
            default:
                return new Control();
        }
    }

    private FieldProp findField(String key) {
        Object p = model.getDataEntityType().getAllFields().get(key);
        return p instanceof FieldProp && !"refid".equals(((FieldProp) p).getKind()) ? (FieldProp) p : null;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public String getPageId() {
        return param.getPageId();
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public String getServiceAppId(String pageId) {
        FormView v = PAGES.get(pageId);
        // the app the page's form metadata names
        Object app = v == null ? null : v.meta.get("app");
        return app == null ? null : String.valueOf(app);
    }

    /** Prints one client action of this page; the client drops actions sent to a closed page. */
    public void send(String kind, String text) {
        if (!closed) {
            Client.show(getPageId(), kind, text);
        }
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        mark(hidden, !visible, keys);
        send("visible", String.join(",", keys) + "=" + visible);
    }

    @Override
    public void setEnable(Boolean enabled, String... keys) {
        mark(disabled, !enabled, keys);
        send("enable", String.join(",", keys) + "=" + enabled);
    }

    private static void mark(Set<String> set, boolean in, String... keys) {
        if (in) {
            set.addAll(Arrays.asList(keys));
        } else {
            set.removeAll(Arrays.asList(keys));
        }
    }

    @Override
    public void setEnable(Boolean enabled, int row, String... keys) {
        send("enable", String.join(",", keys) + "[" + row + "]=" + enabled);
    }

    @Override
    public void setStatus(OperationStatus status) {
        param.setStatus(status);
        send("status", String.valueOf(status));
    }

    @Override
    public OperationResult invokeOperation(String opKey) {
        return invokeOperation(opKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String opKey, OperateOption option) {
        return Operations.invoke(this, opKey, option);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        // a page shown into a container of this page never becomes current
        open(parameter, this, parameter.getOpenStyle().getShowType() != ShowType.InContainer);
    }

    /**
     * The body is empty, unlike the platform, where sendFormAction pushes the other view's pending
     * changes to the client.
     */
    @Override
    public void sendFormAction(IFormView other) {
        // actions of every page are printed when they happen: nothing is queued
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(before));
        closed = true;
        PAGES.remove(getPageId());
        Client.show(getPageId(), "close", returnData == null ? null : SerializationUtils.toJsonString(returnData));
        EventObject evt = new EventObject(this);
        fire(p -> p.pageRelease(evt));
        fire(AbstractFormPlugin::destory);
        for (FormView child : new ArrayList<>(PAGES.values())) {
            if (child.parent == this) {
                child.close();
            }
        }
        if (current == this) {
            current = parent;
        }
        if (parent != null && param.getCloseCallBack() != null) {
            Object target = param.getCloseCallBack().getPlugin();
            ClosedCallBackEvent e = new ClosedCallBackEvent(this, param.getCloseCallBack().getActionId(), returnData);
            if (target instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) target).closedCallBack(e);
            }
        }
    }

    /**
     * The body is empty, unlike the platform, where this call stores a changed show parameter so
     * later requests see it.
     */
    @Override
    public void cacheFormShowParameter() {
        // the parameter object stays with the page
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    @Override
    public void updateView() {
        // the whole view binds its data again and its embedded forms are shown anew
        if (closed) {
            return;
        }
        Client.show(getPageId(), "update", null);
        EventObject evt = new EventObject(this);
        fire(p -> p.beforeBindData(evt));
        fire(p -> p.afterBindData(evt));
        showEmbedded();
    }

    @Override
    public void updateView(String key) {
        send("update", key);
        bindEntryGrid(key);
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> controlMeta) {
        send("meta", key + "=" + SerializationUtils.toJsonString(controlMeta));
    }

    @Override
    public void showTipNotification(String msg) {
        send("tip", msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        send("error", msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        send("success", msg);
    }

    @Override
    public void showMessage(String msg) {
        send("message", msg);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, ConfirmTypes.Default, listener, null, null);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, types, listener, null, null);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types,
                            ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps) {
        showConfirm(msg, detail, options, types, listener, btnNameMaps, null);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types,
                            ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps, String customValue) {
        if (closed) {
            return;
        }
        Client.show(getPageId(), "confirm", (listener == null ? "-" : listener.getCallBackId()) + " " + options + " " + msg
                + (detail == null ? "" : " | " + detail) + (btnNameMaps == null ? "" : " " + btnNameMaps.values()));
        CONFIRMS.add(new Object[]{this, listener, options});
    }

    /**
     * The user answers the last open confirm: its listener's plugin (or plugin class on that page) gets confirmCallBack.
     * The confirm button of an OKCancel box answers Yes.
     */
    public static boolean answer(MessageBoxResult result) {
        if (CONFIRMS.isEmpty()) {
            return false;
        }
        Object[] c = CONFIRMS.remove(CONFIRMS.size() - 1);
        FormView view = (FormView) c[0];
        ConfirmCallBackListener listener = (ConfirmCallBackListener) c[1];
        if (listener == null) {
            return true;
        }
        MessageBoxResult answer = c[2] == MessageBoxOptions.OKCancel && result == MessageBoxResult.OK ? MessageBoxResult.Yes : result;
        Object target = listener.getPlugin() != null ? listener.getPlugin() : view.getPlugin(listener.getPluginClassName());
        if (target instanceof AbstractFormPlugin) {
            FormView before = acting;
            acting = view;
            try {
                ((AbstractFormPlugin) target).confirmCallBack(new MessageBoxClosedEvent(view, listener.getCallBackId(), answer));
            } finally {
                acting = before;
            }
        }
        return true;
    }

    /** The user clicks a toolbar item or button: item events, click, then the operation the metadata gives it. */
    public void click(String key) {
        Map<String, Object> c = controlMeta(key);
        String op = (String) c.get("op");
        Control source = getControl(key);
        if (c.isEmpty() && source == null || hidden.contains(key) || disabled.contains(key)) {
            // the client offers no such item, or not now
            throw new IllegalArgumentException(key + (c.isEmpty() && source == null ? " is not on the page" : " is hidden or disabled"));
        }
        Object src = source == null ? this : source;
        if ("item".equals(c.get("type")) || c.isEmpty() && op == null) {
            BeforeItemClickEvent before = new BeforeItemClickEvent(src, key, op);
            fire(p -> p.beforeItemClick(before));
            if (before.isCancel()) {
                return;
            }
            ItemClickEvent e = new ItemClickEvent(src, key, op);
            fire(p -> p.itemClick(e));
        } else {
            EventObject e = new EventObject(src);
            fire(p -> p.click(e));
        }
        if (op != null) {
            invokeOperation(op);
        }
    }
}
