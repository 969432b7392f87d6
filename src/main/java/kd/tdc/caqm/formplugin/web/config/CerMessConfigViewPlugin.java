/*
 * Previews the PC welcome page using the parent form's picture field selectcustompicpc and its
 * rich text editor. It shows the picture, or hides the picture panel when there is none, and
 * renders the text as HTML. This form must be opened from a parent that has both of these.
 */
package kd.tdc.caqm.formplugin.web.config;

import java.util.EventObject;

import kd.bos.form.control.Html;
import kd.bos.form.control.Image;
import kd.bos.form.control.RichTextEditor;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * PC端欢迎界面预览
 *
 */
public final class CerMessConfigViewPlugin  extends HRDataBaseEdit {

 @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
	   // 欢迎语
       String picture = this.getView().getParentView().getModel().getDataEntity().getString("selectcustompicpc");
       RichTextEditor pcEdit = (RichTextEditor)this.getView().getParentView().getControl("richtexteditorpcap");
       // Empty editor text is rendered as "".
       String richtext = HRStringUtils.isEmpty(pcEdit.getText())?"":pcEdit.getText();
       Image backgroundap = (Image)getControl("imageap");
       if(!HRStringUtils.isEmpty(picture)) {
           backgroundap.setUrl(picture);
       }else {
           this.getView().setVisible(Boolean.FALSE,"picpanelap");
       }
       Html htmlAp =  (Html)getControl("htmlapview");
       htmlAp.setConent(richtext);

    }
}
