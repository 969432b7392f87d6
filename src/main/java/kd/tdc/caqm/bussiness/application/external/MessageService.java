/*
 * Sends a templated message about a business record by creating and saving one msg_message row.
 * The row holds the receiver, the entity, the record id, the template number and the current time.
 */
package kd.tdc.caqm.bussiness.application.external;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 消息中心：按消息模板给用户发消息
 */
public class MessageService {

    private static final Log LOGGER = LogFactory.getLog(MessageService.class);

    /**
     * 按模板发送业务单据的消息；没有接收人时不发送
     *
     * @param bizId 单据 id
     * @param receiverUserId 接收人
     * @param entityNumber 单据实体
     * @param templateNumber 消息模板编码
     */
    public void sendTemplateMessage(long bizId, Long receiverUserId, String entityNumber, String templateNumber) {
        // A null receiver is logged at info level and skipped, so callers can pass a user that
        // could not be resolved without handling it themselves.
        if (receiverUserId == null) {
            LOGGER.info("message {} of {} {} not sent: no receiver", templateNumber, entityNumber, bizId);
            return;
        }
        HRBaseServiceHelper messageHelper = new HRBaseServiceHelper("msg_message");
        // Starting from an empty object generated by the helper means that fields not set here
        // keep the entity's defaults.
        DynamicObject message = messageHelper.generateEmptyDynamicObject();
        message.set("receiver", receiverUserId);
        message.set("bizentity", entityNumber);
        message.set("bizid", bizId);
        message.set("template", templateNumber);
        message.set("sendtime", new Date());
        messageHelper.save(new DynamicObject[]{message});
    }
}
