/*
 * Stand-in for the host platform's control: a key on a view with its click and item-click
 * listeners and the statuses its metadata locks it in. The view creates one per key, typed by the
 * metadata's control line, else by its field, else plain Control.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.host.FormMeta;
import kd.bos.mvc.form.FormView;

public class Control {

    private static final String[] PACKAGES = {"kd.bos.form.control.", "kd.bos.form.container.", "kd.bos.form.field.",
        "kd.bos.list.", "kd.bos.ext.form.control.", "kd.bos.form.cardentry."};

    protected String key;
    private String id;
    protected IFormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public static Control create(FormMeta meta, String key) {
        String type = meta.getControlType(key);
        String kind = meta.getFieldKind(key);
        List<String> names = new ArrayList<>();
        if (type != null) {
            names.add(type);
        }
        if (kind != null) {
            names.add("entry".equals(kind) ? "EntryGrid" : "basedata".equals(kind) ? "BasedataEdit"
                    : "mulbasedata".equals(kind) ? "MulBasedataEdit" : "combo".equals(kind) ? "ComboEdit"
                    : "date".equals(kind) ? "DateEdit" : "FieldEdit");
            names.add("FieldEdit");
        }
        for (String name : names) {
            for (String pack : PACKAGES) {
                try {
                    return (Control) Class.forName(pack + name).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    // not in this package: try the next
                }
            }
        }
        return new Control();
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    /** A user clicks the control: beforeClick on each listener, then click unless one cancelled. */
    public boolean click() {
        BeforeClickEvent before = new BeforeClickEvent(this);
        new ArrayList<>(clickListeners).forEach(l -> l.beforeClick(before));
        if (before.isCancel()) {
            return false;
        }
        EventObject event = new EventObject(this);
        new ArrayList<>(clickListeners).forEach(l -> l.click(event));
        return true;
    }

    /** A user clicks an item of this toolbar. */
    public void itemClick(String itemKey, String operationKey) {
        ItemClickEvent event = new ItemClickEvent(this, itemKey, operationKey);
        new ArrayList<>(itemClickListeners).forEach(l -> l.itemClick(event));
    }

    /** What a user sees of the control beyond its visibility, or null for nothing. */
    public String describe() {
        return null;
    }

    /** The operation statuses in which the control is locked (lock.key of the form's metadata), or null. */
    public String getLock() {
        return view instanceof FormView ? ((FormView) view).getMeta().getLock(key) : null;
    }
}
