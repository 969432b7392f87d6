/*
 * Stand-in for the host web-form platform's runtime: opens forms through their metadata and
 * plugins, delivers a user's acts (clicks, toolbar items, F7 picks, grid hyperlinks, tree checks,
 * searches, confirm answers, tabs, uploads, custom events) and the workflow engine's notices, and
 * prints what a user would see. Its main loads records from a JSON file into the store, sets the
 * current user, opens the form named on the command line and prints it:
 *   Host <data.json> <userId> <formId> [pkId | list] [param=value ...]
 * where each param=value is a custom parameter of the opened form (a value [id,id,...] is a list of
 * ids, true or false a Boolean), except parent=<formId>[:<pkId>], which opens that form (its record
 * pkId) first and the named form as its child in a container;
 *   Host <data.json> <userId> workflow <pluginClass> <businessKey> <formId>
 * notifies that workflow plugin for the bill, then opens the bill's form and prints it;
 *   Host <data.json> <userId> participants <pluginClass> <businessKey>
 * prints the participants that workflow plugin gives for the bill.
 */
package kd.bos.host;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.AttachmentEdit;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

public final class Host {

    private Host() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.out.println("usage: Host <data.json> <userId> <formId> [pkId | list] [param=value ...]"
                    + " [parent=<formId>[:<pkId>]]\n"
                    + "   or: Host <data.json> <userId> workflow <pluginClass> <businessKey> <formId>\n"
                    + "   or: Host <data.json> <userId> participants <pluginClass> <businessKey>");
            return;
        }
        loadData(new File(args[0]));
        RequestContext.get().setCurrUserId(Long.parseLong(args[1]));
        if ("participants".equals(args[2]) && args.length > 4) {
            participants(args[3], args[4]);
            return;
        }
        if ("workflow".equals(args[2]) && args.length > 5) {
            workflow(args[3], args[4], new ArrayList<>());
            System.out.print(openForm(args[5], Long.valueOf(args[4])).print());
            return;
        }
        String mode = args.length > 3 && !args[3].contains("=") ? args[3] : null;
        FormShowParameter parameter;
        if ("list".equals(mode)) {
            parameter = new ListShowParameter();
            ((ListShowParameter) parameter).setBillFormId(args[2]);
        } else {
            parameter = new BillShowParameter();
            ((BillShowParameter) parameter).setPkId(mode == null ? null : Long.valueOf(mode));
        }
        parameter.setFormId(args[2]);
        String parentForm = null;
        for (int i = 3; i < args.length; i++) {
            if (args[i].contains("=")) {
                String name = args[i].substring(0, args[i].indexOf('='));
                String value = args[i].substring(args[i].indexOf('=') + 1);
                if ("parent".equals(name)) {
                    parentForm = value;
                } else {
                    parameter.setCustomParam(name, value.matches("\\[\\d+(,\\d+)*]") ? Arrays.stream(value
                            .substring(1, value.length() - 1).split(",")).map(Long::valueOf).collect(Collectors.toList())
                            : value.matches("true|false") ? Boolean.valueOf(value) : value);
                }
            }
        }
        FormView view = parentForm == null ? open(parameter, null) : openAsChild(parameter, parentForm);
        if (view != null) {
            System.out.print(view.print());
        }
    }

    /** Opens <formId>[:<pkId>] and shows the form of the parameter in it, in a container; the child or null. */
    private static FormView openAsChild(FormShowParameter parameter, String parentForm) {
        int colon = parentForm.indexOf(':');
        FormView parent = openForm(colon < 0 ? parentForm : parentForm.substring(0, colon),
                colon < 0 ? null : Long.valueOf(parentForm.substring(colon + 1)));
        if (parent == null) {
            return null;
        }
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parent.showForm(parameter);
        return parent.getChildren().stream().filter(c -> c.getFormShowParameter() == parameter).findFirst().orElse(null);
    }

    /** Prints one line of what a user sees on a form. */
    public static void say(IFormView view, String text) {
        System.out.println("[" + view.getFormShowParameter().getFormId() + "] " + text);
    }

    public static FormView openForm(String formId, Object pkId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        return open(parameter, null);
    }

    public static ListView openList(String billFormId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(billFormId);
        return (ListView) open(parameter, null);
    }

    /** Opens a form with its plugins: setView, initialize, registerListener, preOpenForm, loadCustomControlMetas, then its data. */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        boolean list = parameter instanceof ListShowParameter;
        FormView view = list ? new ListView((ListShowParameter) parameter, parent)
                : new FormView(FormMeta.of(parameter.getFormId()), parameter, parent);
        for (String name : view.getMeta().getPlugins(list)) {
            try {
                view.addPlugin((IFormPlugin) Class.forName(name.trim()).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plugin " + name + " of " + parameter.getFormId(), e);
            }
        }
        view.firePlugins(IFormPlugin::initialize);
        EventObject event = new EventObject(view);
        view.firePlugins(p -> p.registerListener(event));
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(parameter);
        view.firePlugins(p -> p.preOpenForm(preOpen));
        if (preOpen.isCancel()) {
            say(parent == null ? view : parent, "not opened: " + parameter.getFormId()
                    + (preOpen.getCancelMessage() == null ? "" : " " + preOpen.getCancelMessage()));
            return null;
        }
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(parameter);
        view.firePlugins(p -> p.loadCustomControlMetas(metas));
        if (list) {
            view.setModel(new FormDataModel(view, view.getMeta(), new DynamicObject(FormMeta.entityType(
                    view.getMeta().getEntity()))));
            ((ListView) view).bind();
            bind(view);
        } else {
            fill(view, parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null);
        }
        return view;
    }

    /**
     * Gives the view the stored record (or new data), raises afterLoadData or createNewData and
     * afterCreateNewData, then binds. A record opened as a copy (ADDNEW, custom parameter iscopy
     * true) is new data holding its values without ids, number, status and version fields, with the
     * form's defaults, and raises afterCreateNewData.
     */
    public static void fill(FormView view, Object pkId) {
        FormMeta meta = view.getMeta();
        DynamicObject data = pkId == null ? null : Store.load(meta.getEntity(), pkId);
        boolean copy = data != null && view.getFormShowParameter().getStatus() == OperationStatus.ADDNEW
                && Boolean.TRUE.equals(view.getFormShowParameter().getCustomParam("iscopy"));
        FormDataModel model = new FormDataModel(view, meta, data == null ? newData(meta) : copy ? asCopy(meta, data) : data);
        view.setModel(model);
        EventObject event = new EventObject(model);
        if (data == null) {
            BizDataEventArgs create = new BizDataEventArgs(model);
            view.firePlugins(p -> p.createNewData(create));
            view.firePlugins(p -> p.afterCreateNewData(event));
        } else if (copy) {
            view.firePlugins(p -> p.afterCreateNewData(event));
        } else {
            if (view.getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
                view.setStatus(OperationStatus.EDIT);
            }
            view.firePlugins(p -> p.afterLoadData(event));
        }
        model.setDataChanged(false);
        bind(view);
    }

    private static void bind(FormView view) {
        EventObject event = new EventObject(view);
        view.firePlugins(p -> p.beforeBindData(event));
        view.firePlugins(p -> p.afterBindData(event));
    }

    /** A copy is a record of its own: the platform's number, status and version fields are not copied. */
    private static DynamicObject asCopy(FormMeta meta, DynamicObject data) {
        for (String field : new String[]{"billno", "billstatus", "status", "enable", "boid", "sourcevid",
                "iscurrentversion"}) {
            data.getValues().remove(field);
        }
        DynamicObject defaults = newData(meta);
        defaults.getValues().forEach(data::set);
        return withoutIds(data);
    }

    /** The object with no id on it or on its entry rows, so that saving stores it as new. */
    private static DynamicObject withoutIds(DynamicObject data) {
        data.set("id", null);
        data.getValues().values().stream().filter(v -> v instanceof DynamicObjectCollection)
                .forEach(rows -> ((DynamicObjectCollection) rows).forEach(Host::withoutIds));
        return data;
    }

    private static DynamicObject newData(FormMeta meta) {
        DynamicObject data = new DynamicObject(FormMeta.entityType(meta.getEntity()));
        for (String field : meta.getDefaultFields()) {
            if (meta.getFieldEntry(field) == null) {
                data.set(field, data.getDataEntityType().getProperty(field).convert(data, meta.getDefault(field)));
            }
        }
        return data;
    }

    /** A user clicks a control; a button whose metadata names an operation then runs it. */
    public static void click(IFormView view, String key) {
        if (view.getControl(key).click()) {
            String operation = ((FormView) view).getMeta().getControlOperation(key);
            if (operation != null) {
                view.invokeOperation(operation);
            }
        }
    }

    /** A user clicks a toolbar item: an item declared as an operation runs it, then its listeners hear of the click. */
    public static void itemClick(IFormView view, String toolbarKey, String itemKey) {
        if (((FormView) view).getMeta().getOperationType(itemKey) != null) {
            view.invokeOperation(itemKey);
        }
        view.getControl(toolbarKey).itemClick(itemKey, itemKey);
    }

    /** A user opens the F7 list of a basedata field and picks rows of it by their ids. */
    public static void pick(IFormView view, String key, Object... ids) {
        FormView form = (FormView) view;
        if (view.getControl(key).click() && !form.getChildren().isEmpty()) {
            ((ListView) form.getChildren().get(form.getChildren().size() - 1)).pick(ids);
        }
    }

    /** A user clicks the hyperlink of a field in a row of an entry grid. */
    public static void hyperLinkClick(IFormView view, String entryKey, String fieldName, int row) {
        ((EntryGrid) view.getControl(entryKey)).hyperLinkClick(fieldName, row);
    }

    /** A user checks nodes of a tree. */
    public static void checkNodes(IFormView view, String treeKey, String... nodeIds) {
        ((TreeView) view.getControl(treeKey)).check(nodeIds);
    }

    /** A user enters a text in a search box. */
    public static void search(IFormView view, String searchKey, String text) {
        ((Search) view.getControl(searchKey)).enter(text);
    }

    public static void answer(IFormView view, MessageBoxResult result) {
        ((FormView) view).answerConfirm(result);
    }

    public static void selectTab(IFormView view, String tabKey, String pageKey) {
        ((Tab) view.getControl(tabKey)).select(pageKey);
    }

    /** A user uploads files through a label, or to an attachment panel or field (maps with uid, name, url). */
    public static void upload(IFormView view, String key, Object... urls) {
        if (view.getControl(key) instanceof AttachmentPanel) {
            ((AttachmentPanel) view.getControl(key)).upload(urls);
        } else if (view.getControl(key) instanceof AttachmentEdit) {
            ((AttachmentEdit) view.getControl(key)).upload(urls);
        } else {
            ((Label) view.getControl(key)).upload(urls);
        }
    }

    public static void customEvent(IFormView view, String key, String eventName, String eventArgs) {
        CustomEventArgs args = new CustomEventArgs(view.getControl(key), key, eventName, eventArgs);
        ((FormView) view).firePlugins(p -> p.customEvent(args));
    }

    /**
     * Loads {"entity": [ {record}, ... ], ...} into the store; a record's id is kept when given. Records
     * listed under a form over another entity are that entity's records.
     */
    @SuppressWarnings("unchecked")
    public static void loadData(File file) throws IOException {
        Map<String, List<Map<String, Object>>> tables = new ObjectMapper().readValue(file, Map.class);
        tables.forEach((entity, records) -> records.forEach(record -> {
            DynamicObject data = new DynamicObject(FormMeta.entityType(FormMeta.of(entity).getEntity()));
            fillRecord(data, record);
            Store.save(data);
        }));
    }

    @SuppressWarnings("unchecked")
    private static void fillRecord(DynamicObject data, Map<String, Object> record) {
        record.forEach((name, value) -> {
            DynamicProperty property = data.getDataEntityType().getProperty(name);
            String kind = property == null ? "" : property.getKind();
            if (value instanceof List && !"mulbasedata".equals(kind)) {
                DynamicObjectCollection rows = data.getDynamicObjectCollection(name);
                ((List<Map<String, Object>>) value).forEach(row -> fillRecord(rows.addNew(), row));
            } else if (value instanceof Map && ((Map<String, Object>) value).containsKey("_entity")) {
                Map<String, Object> ref = (Map<String, Object>) value;
                data.set(name, new Store.Ref((String) ref.get("_entity"), Long.valueOf(ref.get("id").toString())));
            } else if (value instanceof Map) {
                OrmLocaleValue locale = new OrmLocaleValue();
                ((Map<String, Object>) value).forEach((lang, text) -> locale.setItem(lang, String.valueOf(text)));
                data.set(name, locale);
            } else if ("basedata".equals(kind) && value != null) {
                data.set(name, new Store.Ref(property.getRefEntity(), Long.valueOf(value.toString())));
            } else if ("date".equals(kind) && value != null) {
                data.set(name, parseDate(value.toString()));
            } else if (property != null) {
                data.set(name, property.convert(data, value));
            } else if ("id".equals(name) || value instanceof Integer) {
                data.set(name, ((Number) value).longValue());
            } else {
                data.set(name, value instanceof Double ? BigDecimal.valueOf((Double) value) : value);
            }
        });
    }

    private static Object parseDate(String text) {
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    /** The workflow engine notifies a workflow plugin (by class name) for a bill's business key and its approvers. */
    public static void workflow(String pluginClass, String businessKey, List<Long> approvers) {
        System.out.println("[workflow] notify " + pluginClass + " key=" + businessKey);
        workflowPlugin(pluginClass).notify(execution(businessKey, approvers));
    }

    /** The workflow engine asks a workflow plugin (by class name) for the participants of a bill's node. */
    public static List<Long> participants(String pluginClass, String businessKey) {
        List<Long> userIds = workflowPlugin(pluginClass).calcUserIds(execution(businessKey, new ArrayList<>()));
        System.out.println("[workflow] participants " + pluginClass + " key=" + businessKey + " -> " + userIds);
        return userIds;
    }

    private static IWorkflowPlugin workflowPlugin(String pluginClass) {
        try {
            return (IWorkflowPlugin) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("workflow plugin " + pluginClass, e);
        }
    }

    private static AgentExecution execution(String businessKey, List<Long> approvers) {
        return new AgentExecution() {
            public String getBusinessKey() {
                return businessKey;
            }

            public List<Long> getCurrentApprover() {
                return approvers;
            }
        };
    }

    /** A user removes the attachment with this uid from an attachment panel. */
    public static void removeAttachment(IFormView view, String key, String uid) {
        ((AttachmentPanel) view.getControl(key)).removeByUser(uid);
    }
}
