package kd.tdc.caqm.bussiness.application.service;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 消息维护服务
 */
public class MsgMaintainApplicationService {

    /**
     * 收回单据已发出的某一模板的消息
     *
     * @param billId 单据 id
     * @param entityNumber 单据实体
     * @param templateNumber 消息模板编码
     */
    public void dismissingMsg(long billId, String entityNumber, String templateNumber) {
        DeleteServiceHelper.delete("msg_message", new QFilter[]{new QFilter("bizid", "=", billId),
            new QFilter("bizentity", "=", entityNumber), new QFilter("template", "=", templateNumber)});
    }
}
