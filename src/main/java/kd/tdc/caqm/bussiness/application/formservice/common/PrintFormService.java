package kd.tdc.caqm.bussiness.application.formservice.common;

import java.util.List;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.print.PrintServiceHelper;

/**
 * 打印服务：按打印模板生成单据的 PDF 并预览
 */
public class PrintFormService {

    /**
     * 单据按打印模板生成的 PDF 地址
     *
     * @param pageId 页面 id
     * @param formId 单据标识
     * @param extParam 参数：ids 为单据 id
     * @param printTplId 打印模板 id
     * @return PDF 地址
     */
    @SuppressWarnings("unchecked")
    public String buildPdfURL(String pageId, String formId, Map<String, Object> extParam, String printTplId) {
        return PrintServiceHelper.createPdfUrl(pageId, formId, printTplId, (List<Object>) extParam.get("ids"));
    }

    /**
     * 弹窗预览文件，关闭时以 showtemplete 回调插件
     *
     * @param plugin 插件
     * @param pdfUrl 文件地址
     */
    public void previewFile(AbstractFormPlugin plugin, String pdfUrl) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_filepreview");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("url", pdfUrl);
        parameter.setCloseCallBack(new CloseCallBack(plugin, "showtemplete"));
        plugin.getView().showForm(parameter);
    }
}
