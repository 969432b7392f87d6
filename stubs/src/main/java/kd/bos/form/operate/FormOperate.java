/*
 * Stand-in for the host platform's form operation: its key, option and the view it runs on.
 */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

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
}
