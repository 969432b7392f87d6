/*
 * Builds a mobile form address from the custom parameters entityid, id and the optional type, and
 * sets it on the QR code control after binding. Scanning the code opens that form on the mobile
 * client as the Guest user, under the current account.
 */
package kd.tdc.caqm.formplugin.web.config;

import java.text.MessageFormat;
import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.QRCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 配置消息二维码
 *
 */

public final class CerMessConfigCodePlugin  extends HRDataBaseEdit {

    private static final Log logger = LogFactory.getLog(CerMessConfigCodePlugin.class);
    public static final String QRCODEAP = "qrcodeap";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
	    // 获取实体标识
        String entityId = (String)this.getView().getFormShowParameter().getCustomParam("entityid");
	    // 获取id值
        Object id = this.getView().getFormShowParameter().getCustomParam("id");
	    // 获取控件
        QRCode qrCode = (QRCode)this.getView().getControl("qrcodeap");
        // 获取当前上下文界面
        String urlHeader = RequestContext.get().getClientFullContextPath();
        // 组装地址
        StringBuilder url = new StringBuilder()
            .append(urlHeader)
            .append("mobile.html?userId=")
            .append("Guest")
            .append("&form=")
            .append(entityId)
            .append("&accountId=")
            .append(RequestContext.get().getAccountId())
            .append("&id=")
            .append(id);
	    //获取查看消息界面传过来的消息类型
	    String type = (String)this.getView().getFormShowParameter().getCustomParam("type");
	    // The type parameter is added only when the caller passed a non-empty type.
	    if(StringUtils.isNotEmpty(type)) {
		    url.append("&type=").append(type);
	    }
        // The full address is logged before it is set on the control.
        logger.info(MessageFormat.format("CerMessConfigCodePlugin url is {0}", url.toString()));
        qrCode.setUrl(url.toString());
    }



}
