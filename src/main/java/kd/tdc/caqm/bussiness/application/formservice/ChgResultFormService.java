/*
 * Reuses the result-notice confirmation flow with its own confirm page, callback key and operation
 * name. On close it passes the page's chosen result and reason as operation variables instead of
 * the send range.
 */
package kd.tdc.caqm.bussiness.application.formservice;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 认证申请列表【结果调整】：校验后打开结果调整确认页，确认后按所选结果与原因调整
 */
public class ChgResultFormService extends ResultNoticeFormService {

    @Override
    protected String getPageFormId() {
        return "caqm_chgcerresult";
    }

    @Override
    protected String getCallBackId() {
        return "chgresult_closed";
    }

    @Override
    protected String getOpName() {
        return ResManager.loadKDString("结果调整", "ChgResultFormService_0", "tdc-caqm-business");
    }

    @Override
    public void doOperationClosedCallBack(Map<String, Object> returnData, String operateKey,
        AbstractFormPlugin formPlugin) {
        OperateOption option = OperateOption.create();
        // String.valueOf turns a missing key into the text "null", so the operation receives that
        // text rather than no value.
        option.setVariableValue("result", String.valueOf(returnData.get("result")));
        option.setVariableValue("reason", String.valueOf(returnData.get("reason")));
        doOperationClosedCallBack(returnData, operateKey, formPlugin, option);
    }
}
