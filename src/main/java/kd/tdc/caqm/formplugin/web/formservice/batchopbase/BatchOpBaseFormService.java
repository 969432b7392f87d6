/*
 * Runs a list batch operation in two rounds. On the first round callValidatorBeforeDoOperation
 * cancels the user's operation and runs the same operation on the selected rows with the
 * validate-only option. It then counts the distinct failing keys and passes the result to a
 * subclass hook for all-pass or part-fail, or shows an error tip when every row fails. The
 * subclass shows a confirm page. When that page closes, doOperationClosedCallBack reruns the
 * operation with the confirmed flag set, which the first method lets through, and
 * refreshAfterDoOperation reloads the list. That flag, carried in the operation option, is the
 * only state shared between the rounds.
 */
package kd.tdc.caqm.formplugin.web.formservice.batchopbase;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;

/**
 * 列表批量操作服务基类：操作前对选中数据校验，按校验结果弹出确认界面，确认后执行操作并刷新列表
 */
public abstract class BatchOpBaseFormService {

    /** 操作参数：已确认，不再校验 */
    private static final String CONFIRMED = "batchopconfirmed";

    /** 操作参数：只校验，不执行 */
    private static final String ONLY_VALIDATE = "onlyvalidate";

    /**
     * 操作前校验选中数据，取消本次操作，按全部成功、部分失败、全部失败分别处理
     *
     * @param args 操作前事件
     * @param operateKey 校验的操作
     * @param formPlugin 列表插件
     */
    public void callValidatorBeforeDoOperation(BeforeDoOperationEventArgs args, String operateKey,
        AbstractFormPlugin formPlugin) {
        // On the confirmed second round the operation goes ahead untouched.
        FormOperate operate = (FormOperate)args.getSource();
        if (operate.getOption().containsVariable(CONFIRMED)) {
            return;
        }
        // The user's operation is always cancelled in this round, so nothing runs until the
        // confirm page is accepted.
        args.setCancel(true);
        IListView listView = (IListView)formPlugin.getView();
        Object[] pkIds = listView.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
        OperateOption option = OperateOption.create();
        option.setVariableValue(ONLY_VALIDATE, Boolean.TRUE.toString());
        OperationResult operationResult =
            OperationServiceHelper.executeOperate(operateKey, listView.getBillFormId(), pkIds, option);
        // Keys are made distinct so a row with several messages counts once. For example, 5
        // selected rows with messages for keys 1, 1 and 3 give failSize 2, which takes the
        // part-fail branch.
        int failSize = (int)operationResult.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getPkValue)
            .distinct().count();
        // An empty selection gives 0 keys and 0 failures, so it reaches the all-pass hook with a
        // count of 0.
        if (failSize == 0) {
            handleValidateResultForAllSuccess(operationResult, operate, pkIds.length, failSize, formPlugin);
        } else if (failSize < pkIds.length) {
            handleValidateResultForSomeFail(operationResult, operate, pkIds.length, failSize, formPlugin);
        } else {
            handleValidateResultForAllFail(operationResult, operate, formPlugin);
        }
    }

    /**
     * 操作完成后刷新列表
     */
    public void refreshAfterDoOperation(AfterDoOperationEventArgs args, AbstractFormPlugin formPlugin) {
        ((IListView)formPlugin.getView()).refresh();
    }

    /**
     * 确认界面关闭后，用户已确认时执行操作
     *
     * @param returnData 确认界面返回的数据
     * @param operateKey 执行的操作
     * @param formPlugin 列表插件
     * @param option 操作参数
     */
    public void doOperationClosedCallBack(Object returnData, String operateKey, AbstractFormPlugin formPlugin,
        OperateOption option) {
        // The return data must be a map. Only Boolean TRUE under "iscofirm" goes on, so a page
        // closed any other way does nothing.
        if (!Boolean.TRUE.equals(((Map<?, ?>)returnData).get("iscofirm"))) {
            return;
        }
        // The flag is set on the caller's option, so the rerun passes straight through
        // callValidatorBeforeDoOperation.
        option.setVariableValue(CONFIRMED, Boolean.TRUE.toString());
        formPlugin.getView().invokeOperation(operateKey, option);
    }

    /**
     * 校验全部失败：提示失败原因
     *
     * @return true 代表已经进行处理了
     */
    protected boolean handleValidateResultForAllFail(OperationResult operationResult, FormOperate operate,
        AbstractFormPlugin formPlugin) {
        // Identical messages from different rows are shown once, one message per line.
        List<String> messages = operationResult.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage)
            .distinct().collect(Collectors.toList());
        formPlugin.getView().showErrorNotification(String.join(System.lineSeparator(), messages));
        return true;
    }

    /**
     * 校验部分失败时需要处理的
     *
     * @return true 代表已经进行处理了
     */
    protected abstract boolean handleValidateResultForSomeFail(OperationResult operationResult, FormOperate operate,
        int allRowsSize, int failSize, AbstractFormPlugin formPlugin);

    /**
     * 校验全部成功时需要处理的
     *
     * @return true 代表已经进行处理了
     */
    protected abstract boolean handleValidateResultForAllSuccess(OperationResult operationResult, FormOperate operate,
        int allRowsSize, int failSize, AbstractFormPlugin formPlugin);

    /**
     * 导出文件的表头
     */
    protected abstract List<HRExportHeadObject> createExcelHeadData(FormOperate operate);

    /**
     * 导出文件的行数据
     */
    protected abstract List<Map<String, Object>> createExcelExportData(OperationResult operationResult,
        FormOperate operate, AbstractFormPlugin formPlugin);
}
