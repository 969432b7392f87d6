/*
 * List plugin that turns a click on the attachment-name column into downloads of every file
 * attached to the clicked material record. It loads the record's materialattach collection through
 * MaterialApplicationService. For each attachment with a non-empty url, it starts a download of
 * the full attachment url with the form id and app id appended.
 */
package kd.tdc.caqm.formplugin.web.database;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.url.UrlService;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.tdc.caqm.bussiness.application.service.MaterialApplicationService;

/**
 * 证书材料列表插件.
 *
 */
public final class CertificateMaterialListPlugin extends HRDataBaseList {

    /** Log. */
    private static final Log logger = LogFactory.getLog(CertificateMaterialListPlugin.class);

    /**
     * 附件名称.
     */
    private static final String KEY_ATTACHMENTNAME = "materialattach_name";

    /**
     * 点击附件名称,下载材料附件
     *
     * @param args
     */
    @Override
    public void billListHyperLinkClick(final HyperLinkClickArgs args) {
        final MaterialApplicationService MATERIAL_SERVICE = new MaterialApplicationService();

        if (StringUtils.equals(CertificateMaterialListPlugin.KEY_ATTACHMENTNAME, args.getHyperLinkClickEvent().getFieldName())) {
            // Cancels the default link action so that only the downloads run.
            args.setCancel(true);
            // 查询当前行的材料附件
            DynamicObject billInfo = MATERIAL_SERVICE.queryOne("materialattach", ((ListView)this.getView()).getFocusRowPkId());
            logger.info("FocusRowPkId:{}", ((ListView)this.getView()).getFocusRowPkId());
            DynamicObjectCollection attachments =
                billInfo.getDynamicObjectCollection(CertificateMaterialListPlugin.KEY_ATTACHMENTNAME.split("_")[0]);
            for (DynamicObject attachment : attachments) {
                // 系统处理bos_attachment里面文件的url
                String url = attachment.getDynamicObject("fbasedataid").getString("url");
                logger.info("CertificateMaterialListPlugin billListHyperLinkClick attachurl ===== " + url);
                // Attachments with an empty url are skipped. Every other attachment starts its own
                // download, so three files give three downloads.
                if (!HRObjectUtils.isEmpty(url)) {
                    String urlText = UrlService.getAttachmentFullUrl(url);
                    logger.info("CertificateMaterialListPlugin billListHyperLinkClick attachurl ===== " + urlText);
                    // The form id caqm_cermaterial and app id caqm are joined with "&" to the url
                    // returned by UrlService.
                    this.getView().download(urlText + "&" + "fId" + "=" + "caqm_cermaterial" + "&" + "appId" + "=" + "caqm");
                }
            }
        }
    }

}
