/*
 * Stand-in for the host platform's form view. It keeps its controls (typed by the metadata),
 * what is visible and enabled, the page cache, messages, child forms, the open confirm and the
 * control-metadata updates, and prints every message, confirm and shown form as a user would see
 * it.
 */
package kd.bos.mvc.form;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.embedform.BeforeShowEmbedFormEvent;
import kd.bos.form.control.embedform.EmbedFormListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.FormMeta;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView implements IFormView {

    private static final Map<String, FormView> OPEN_VIEWS = new HashMap<>();

    protected final FormMeta meta;
    private final FormShowParameter parameter;
    private final FormView parent;
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final Map<String, String> cache = new HashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new LinkedHashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<String> clientActions = new ArrayList<>();
    private final List<FormView> children = new ArrayList<>();
    private FormDataModel model;
    private ConfirmCallBackListener confirm;
    private Runnable confirmAction;
    private Object returnData;
    private boolean closed;
    private Consumer<ListSelectedRowCollection> pickHandler;
    private String formTitle;

    public FormView(FormMeta meta, FormShowParameter parameter, FormView parent) {
        this.meta = meta;
        this.parameter = parameter;
        this.parent = parent;
        OPEN_VIEWS.put(parameter.getPageId(), this);
    }

    public void setModel(FormDataModel model) {
        this.model = model;
    }

    public void addPlugin(IFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
    }

    /** Raises an event on each plugin of the form, in the metadata's order. */
    public void firePlugins(Consumer<IFormPlugin> event) {
        new ArrayList<>(plugins).forEach(event);
    }

    public FormMeta getMeta() {
        return meta;
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return meta.getEntity();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getMainView() {
        return parent == null ? this : parent.getMainView();
    }

    @Override
    public IFormView getView(String pageId) {
        return pageId == null ? null : OPEN_VIEWS.get(pageId);
    }

    @Override
    public boolean existView(String pageId) {
        return getView(pageId) != null;
    }

    @Override
    public void sendFormAction(IFormView view) {
        // the stand-in shows a view's state whenever it prints; there is nothing to send
    }

    @Override
    public IPageCache getPageCache() {
        // This page cache is a plain map held by this view object. It lasts only as long as the
        // view, and each call wraps the same map anew. The platform keeps a page's cache
        // server-side under its page id, where any view of that page reaches it.
        return new IPageCache() {
            public String get(String key) {
                return cache.get(key);
            }

            public void put(String key, String value) {
                cache.put(key, value);
            }

            public void remove(String key) {
                cache.remove(key);
            }

            public Map<String, String> getAll() {
                return new HashMap<>(cache);
            }

            public void batchRemove(List<String> keys) {
                keys.forEach(cache::remove);
            }

            public void put(Map<String, String> values) {
                cache.putAll(values);
            }
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            OnGetControlArgs args = new OnGetControlArgs(this, key);
            firePlugins(p -> p.onGetControl(args));
            control = args.getControl() != null ? args.getControl() : Control.create(meta, key);
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
        }
        return (T) control;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return (T) getPageCache();
        }
        // Only IPageCache and IClientViewProxy are served by this stub. Any other service type
        // gives null, whereas the platform's view serves further services.
        if (type != IClientViewProxy.class) {
            return null;
        }
        return (T) new IClientViewProxy() {
            public void invokeControlMethod(String key, String methodName, Object... args) {
                // Nothing is sent to a browser here. Each client call is only recorded as
                // "key.method[args]" in clientActions and printed, and removeAction drops recorded
                // entries whose text starts with the given name.
                String action = key + "." + methodName + Arrays.toString(args);
                clientActions.add(action);
                Host.say(FormView.this, "client: " + action);
            }

            public void removeAction(String actionName) {
                clientActions.removeIf(a -> a.startsWith(actionName));
            }

            public void setFieldProperty(String key, String property, Object value) {
                invokeControlMethod(key, "setFieldProperty", property, value);
            }
        };
    }

    @Override
    public void setVisible(Boolean isVisible, String... keys) {
        for (String key : keys) {
            visible.put(key, isVisible);
        }
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, Boolean.TRUE);
    }

    @Override
    public void setEnable(Boolean isEnabled, String... keys) {
        for (String key : keys) {
            enabled.put(key, isEnabled);
        }
    }

    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, Boolean.TRUE);
    }

    @Override
    public void setStatus(OperationStatus status) {
        parameter.setStatus(status);
    }

    @Override
    public void updateView() {
        // the stand-in shows the model as it is whenever it prints
    }

    @Override
    public void updateView(String key) {
        // the stand-in shows the model as it is whenever it prints
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.computeIfAbsent(key, k -> new LinkedHashMap<>()).putAll(metadata);
    }

    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.get(key);
    }

    private void message(String kind, String text) {
        messages.add(kind + ": " + text);
        Host.say(this, kind + ": " + text);
    }

    public List<String> getMessages() {
        return messages;
    }

    public List<String> getClientActions() {
        return clientActions;
    }

    @Override
    public void showTipNotification(String message) {
        // No notification reaches a user in this stub. Each one is kept in getMessages as "kind:
        // text" and printed, and nothing else happens.
        message("tip", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        message("success", message);
    }

    @Override
    public void showErrorNotification(String message) {
        message("error", message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirm = listener;
        confirmAction = null;
        message("confirm", message + " [" + options + "]");
    }

    /** The user answers the open confirm box. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = confirm;
        Runnable action = confirmAction;
        confirm = null;
        confirmAction = null;
        Host.say(this, "answer: " + result);
        if (action != null) {
            if (result == MessageBoxResult.Yes || result == MessageBoxResult.OK) {
                action.run();
            }
            return;
        }
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, listener.getCallBackId(), result, result.name());
        if (listener.getPlugin() != null) {
            listener.getPlugin().confirmCallBack(event);
        } else {
            firePlugins(p -> p.confirmCallBack(event));
        }
    }

    @Override
    public void download(String url) {
        // No file is delivered in this stub. The URL is only recorded and printed as a download
        // message, while the platform has the browser fetch it.
        message("download", url);
    }

    /** Opens a child form; one shown into a container replaces the child shown there before. */
    @Override
    public void showForm(FormShowParameter shown) {
        shown.setParentPageId(getPageId());
        if (shown.getParentFormId() == null) {
            shown.setParentFormId(parameter.getFormId());
        }
        if (shown.getOpenStyle().getShowType() == ShowType.InContainer) {
            BeforeShowEmbedFormEvent embed = new BeforeShowEmbedFormEvent(this, shown);
            firePlugins(p -> {
                if (p instanceof EmbedFormListener) {
                    ((EmbedFormListener) p).beforeShowEmbedForm(embed);
                }
            });
        }
        String target = shown.getOpenStyle().getTargetKey();
        if (shown.getOpenStyle().getShowType() == ShowType.InContainer && target != null) {
            new ArrayList<>(children).stream().filter(c -> target.equals(c.parameter.getOpenStyle().getTargetKey()))
                    .forEach(c -> {
                        children.remove(c);
                        OPEN_VIEWS.remove(c.getPageId());
                    });
        }
        Map<String, Object> params = new LinkedHashMap<>();
        shown.getCustomParams().forEach((k, v) -> params.put(k, String.valueOf(v).length() > 60
                ? String.valueOf(v).substring(0, 57) + "..." : v));
        Host.say(this, "show form: " + shown.getFormId() + " (" + shown.getOpenStyle().getShowType() + ")"
                + (params.isEmpty() ? "" : " " + params));
        FormView child = Host.open(shown, this);
        if (child != null) {
            children.add(child);
        }
    }

    /** The forms this view showed that are still open, the latest last. */
    public List<FormView> getChildren() {
        return children;
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void close() {
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        firePlugins(p -> p.beforeClosed(event));
        if (event.isCancel()) {
            return;
        }
        if (event.isCheckDataChange() && meta.getOperationType("save") != null && model.getDataChanged()) {
            confirm = new ConfirmCallBackListener("closecheck");
            confirmAction = this::doClose;
            message("confirm", "数据已修改，是否放弃修改并退出？ [OKCancel] " + model.getDataEntity().getDataEntityState()
                    .getChangedProperties());
            return;
        }
        doClose();
    }

    private void doClose() {
        closed = true;
        OPEN_VIEWS.remove(getPageId());
        Host.say(this, "closed");
        if (parent == null) {
            return;
        }
        parent.children.remove(this);
        if (parameter.getCloseCallBack() != null) {
            ClosedCallBackEvent event = new ClosedCallBackEvent(parent, parameter.getCloseCallBack().getActionId(), returnData);
            parent.firePlugins(p -> {
                if (p.getClass().getName().equals(parameter.getCloseCallBack().getClassName())) {
                    p.closedCallBack(event);
                }
            });
        } else if (pickHandler != null && returnData != null) {
            pickHandler.accept((ListSelectedRowCollection) returnData);
        }
    }

    /** Makes this (F7 list) view hand the rows picked in it to a basedata field of its parent. */
    public void setF7Field(BasedataEdit f7Field) {
        setPickHandler(f7Field::picked);
    }

    /** Makes this (F7 list) view hand the rows picked in it to the given receiver when it closes. */
    public void setPickHandler(Consumer<ListSelectedRowCollection> pickHandler) {
        this.pickHandler = pickHandler;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        String type = meta.getOperationType(operateKey);
        FormOperate operate = new FormOperate(operateKey, this, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        firePlugins(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            OperationResult result = new OperationResult();
            result.setSuccess(false);
            if (before.getCancelMessage() != null) {
                showErrorNotification(before.getCancelMessage());
            }
            return result;
        }
        OperationResult result = "check".equals(type) ? checkMustInput()
                : runOperation(operateKey, type == null ? "" : type, operate.getOption());
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        firePlugins(p -> p.afterDoOperation(after));
        return result;
    }

    /**
     * The built-in work of an operation type; an undeclared operation does nothing and succeeds. A
     * set:, each:, make: or do: operation runs on the form's data (with its changes) through the
     * operation service, shows its errors and, unless it only validates, reloads the form's data from
     * the store (no plugin event: a plugin that wants the form bound again refreshes it).
     */
    protected OperationResult runOperation(String operateKey, String type, OperateOption option) {
        DynamicObject data = model.getDataEntity();
        switch (type) {
            // This submit sets billstatus to B when the entity has it and saves straight to the
            // store. It runs none of the validation or workflow of the platform's submit
            // operation.
            case "submit":
                if (data.getDataEntityType().getProperty("billstatus") != null) {
                    data.set("billstatus", "B");
                }
                Store.save(data);
                showSuccessNotification("提交成功");
                break;
            case "save":
                Store.save(data);
                saved();
                break;
            case "delete":
                Store.delete(meta.getEntity(), new QFilter("id", "=", data.getPkValue()));
                showSuccessNotification("删除成功");
                break;
            case "new":
                Host.fill(this, null);
                break;
            case "refresh":
                Host.fill(this, data.getPkValue());
                break;
            case "modify":
                setStatus(OperationStatus.EDIT);
                break;
            case "view":
                setStatus(OperationStatus.VIEW);
                break;
            case "close":
                close();
                break;
            default:
                if (type.startsWith("deleteentry:")) {
                    String entry = type.substring(type.indexOf(':') + 1);
                    model.deleteEntryRow(entry, model.getEntryCurrentRowIndex(entry));
                } else if (type.startsWith("newentry:")) {
                    String entry = type.substring(type.indexOf(':') + 1);
                    model.setEntryCurrentRowIndex(entry, model.createNewEntryRow(entry));
                } else if (type.contains(":")) {
                    OperationResult result = OperationServiceHelper.executeOperate(operateKey, meta.getFormId(),
                            new DynamicObject[]{data}, option);
                    result.getAllErrorOrValidateInfo().forEach(e -> showErrorNotification(e.getMessage()));
                    if (!"true".equals(option.getVariableValue("onlyvalidate"))) {
                        model.setDataEntity(Store.load(meta.getEntity(), data.getPkValue()));
                        savedWithSteps(type, result);
                    }
                    return result;
                }
        }
        return new OperationResult();
    }

    /** A save with steps (save && ...) that succeeded leaves the form in EDIT, as save does. */
    private void savedWithSteps(String type, OperationResult result) {
        if (type.startsWith("save && ") && result.isSuccess()) {
            saved();
        }
    }

    private void saved() {
        setStatus(OperationStatus.EDIT);
        showSuccessNotification("保存成功");
    }

    /** What a user sees of the form: its data, hidden and disabled controls, control states. */
    public String print() {
        StringBuilder out = new StringBuilder();
        out.append("== ").append(meta.getFormId()).append(" \"")
                .append(parameter.getCaption() == null ? meta.getCaption() : parameter.getCaption()).append("\" [")
                .append(parameter.getStatus()).append("] ").append(getPageId()).append('\n');
        if (model != null) {
            printObject(out, model.getDataEntity(), "  ");
        }
        printFlags(out, "hidden", visible);
        printFlags(out, "disabled", enabled);
        controls.values().stream().filter(c -> c.describe() != null)
                .forEach(c -> out.append("  ").append(c.getKey()).append(": ").append(c.describe()).append('\n'));
        controlMetadata.forEach((k, v) -> out.append("  metadata ").append(k).append(": ").append(v).append('\n'));
        return out.toString();
    }

    private static void printFlags(StringBuilder out, String title, Map<String, Boolean> flags) {
        List<String> off = new ArrayList<>();
        flags.forEach((k, v) -> {
            if (!v) {
                off.add(k);
            }
        });
        if (!off.isEmpty()) {
            out.append("  ").append(title).append(": ").append(String.join(", ", off)).append('\n');
        }
    }

    private static void printObject(StringBuilder out, DynamicObject data, String indent) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (DynamicProperty property : data.getDataEntityType().getProperties()) {
            values.put(property.getName(), data.get(property.getName()));
        }
        data.getValues().forEach(values::putIfAbsent);
        values.forEach((name, value) -> {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                out.append(indent).append(name).append(": ").append(rows.size()).append(" rows\n");
                for (int i = 0; i < rows.size(); i++) {
                    out.append(indent).append("  [").append(i).append("]\n");
                    printObject(out, rows.get(i), indent + "    ");
                }
            } else if (value != null && !"".equals(value.toString())) {
                out.append(indent).append(name).append(" = ")
                        .append(value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format(value) : value)
                        .append('\n');
            }
        });
    }

    /** A check operation: each field made must-input and left empty shows an error, and the operation fails. */
    private OperationResult checkMustInput() {
        OperationResult result = new OperationResult();
        // Only controls already created through getControl are checked. A must-input field that no
        // code or plugin has fetched is never tested, unlike the platform's check, which works
        // from the form's field metadata.
        controls.values().stream().filter(c -> c instanceof FieldEdit && ((FieldEdit) c).isMustInput()).forEach(c -> {
            Object value = model.getValue(c.getKey());
            if (value == null || "".equals(value.toString())) {
                FieldEdit field = (FieldEdit) c;
                showErrorNotification("请填写“" + (field.getCaption() != null ? field.getCaption()
                        : model.getDataEntityType().getProperty(c.getKey()).getDisplayName()) + "”。");
                result.setSuccess(false);
            }
        });
        return result;
    }

    /** Shows an operation's errors, or its message when it has none. */
    @Override
    public void showOperationResult(OperationResult result) {
        if (!result.getAllErrorOrValidateInfo().isEmpty()) {
            result.getAllErrorOrValidateInfo().forEach(e -> showErrorNotification(e.getMessage()));
        } else if (result.getMessage() != null) {
            showSuccessNotification(result.getMessage());
        }
    }

    @Override
    public void setFormTitle(LocaleString title) {
        formTitle = title.getLocaleValue();
        Host.say(this, "title: " + formTitle);
    }

    public String getFormTitle() {
        return formTitle;
    }

    /** A confirm box with a detail text, shown as "message (detail)". */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener) {
        // The ConfirmTypes argument is ignored in this stub, and the detail is folded into the
        // message text. The platform shows the detail as a separate part of the box.
        showConfirm(message + " (" + detail + ")", options, listener);
    }
}
