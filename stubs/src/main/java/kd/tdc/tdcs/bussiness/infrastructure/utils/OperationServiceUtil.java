/*
 * Stand-in for the shared talent services' operation helper: runs an operation of the objects'
 * entity on the given objects (their data as it is, not as stored).
 */
package kd.tdc.tdcs.bussiness.infrastructure.utils;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class OperationServiceUtil {

    private OperationServiceUtil() {
    }

    public static OperationResult executeOperate(DynamicObject[] dataEntities, String operateKey) {
        return OperationServiceHelper.executeOperate(operateKey, dataEntities[0].getDataEntityType().getName(), dataEntities,
                OperateOption.create());
    }
}
