/*
 * Stand-in for the host platform's form operation: its key, option, the view it runs on and, on a
 * list, the rows selected there.
 */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;

public class FormOperate {
    private final String operateKey;
    private final IFormView view;
    private final OperateOption option;

    public FormOperate(String operateKey, IFormView view, OperateOption option) {
        this.operateKey = operateKey;
        this.view = view;
        this.option = option == null ? OperateOption.create() : option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public IFormView getView() {
        return view;
    }

    public OperateOption getOption() {
        return option;
    }

    /** The rows selected on the list the operation runs on; none on a form. */
    public ListSelectedRowCollection getListSelectedData() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        if (view instanceof IListView) {
            rows.addAll(((IListView) view).getSelectedRows());
        }
        return rows;
    }
}
