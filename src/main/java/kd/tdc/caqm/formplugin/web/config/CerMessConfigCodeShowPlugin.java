/*
 * On new data, loads one caqm_cermsgcfg record by the "id" custom parameter. It renders the
 * record's mobile welcome text in the Html control and its custom picture in the image control.
 * When the record is missing, the method returns early and the controls keep their defaults. When
 * no picture is set, the picture panel is hidden instead.
 */
package kd.tdc.caqm.formplugin.web.config;

import java.text.MessageFormat;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.control.Html;
import kd.bos.form.control.Image;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 配置移动端欢迎界面插件
 *
 */
public final class CerMessConfigCodeShowPlugin extends HRDataBaseEdit {

    private static final Log logger = LogFactory.getLog(CerMessConfigCodeShowPlugin.class);
    private static final String HTMLAP = "htmlap";
    private static final String BACKGROUNDAP = "backgroundap";

    @Override
    public void afterCreateNewData(EventObject evt) {
        logger.info("CerMessConfigCodeShowPlugin afterCreateNewData start");
        IFormView view =  this.getView();
        // 获取参数
        Long id = HRJSONUtils.getLongValOfCustomParam(this.getView().getFormShowParameter().getCustomParam("id"));
        logger.info(MessageFormat.format("====CerMessConfigCodeShowPlugin id==={0}", id));
        // 移动端欢迎语和自定义图片
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("caqm_cermsgcfg");
        // 查询欢迎语
        DynamicObject cerMessConfigObj = serviceHelper.queryOriginalOne("selectcustompicmove,movecontent_tag", id);
        logger.info(MessageFormat.format("====welcomeLetterObj result==={0}", cerMessConfigObj));
        if (cerMessConfigObj == null) {
            return;
        }
        //移动端欢迎语
        String moveContent = cerMessConfigObj.getString("movecontent_tag");
        //设置标题内容
        Html htmlAp = (Html) view.getControl(HTMLAP);
        // Null passes through unchanged. Otherwise paragraph tags are rewritten, so "<p>Hi</p>"
        // becomes "<div>Hi<br />".
        htmlAp.setConent(moveContent == null ? moveContent : moveContent.replace("</p>","<br />").replace("<p","<div"));
        //移动端自定义图片
        String selectCustomPicture = cerMessConfigObj.getString("selectcustompicmove");
        // An empty picture path hides the whole picture panel rather than showing a blank image.
        if (!HRStringUtils.isEmpty(selectCustomPicture)) {
            Image backGroundAp = (Image) view.getControl(BACKGROUNDAP);
            backGroundAp.setUrl(selectCustomPicture);
        } else {
            this.getView().setVisible(Boolean.FALSE,"picpanelap");
        }
    }
}
