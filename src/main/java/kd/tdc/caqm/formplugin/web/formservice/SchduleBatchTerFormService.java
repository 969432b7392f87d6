/*
 * Confirmation step of batch-terminating certification plans chosen in the plan list: the same
 * pages as batch start, for termination, closing back under the "TERCALLBACK" action id.
 */
package kd.tdc.caqm.formplugin.web.formservice;

import kd.bos.dataentity.resource.ResManager;

/**
 * 认证计划列表 批量终止操作 服务类
 */
public class SchduleBatchTerFormService extends SchduleBatchStartFormService {

    @Override
    protected String getCallBackId() {
        return "TERCALLBACK";
    }

    @Override
    protected String getOpName() {
        return ResManager.loadKDString("终止", "SchduleBatchTerFormService_0", "tdc-caqm-formplugin");
    }
}
