package kd.tdc.caqm.bussiness.application.service;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 评审、答辩公共服务
 */
public class ExamResoCommApplicationService {

    /**
     * 查看答辩单详情
     */
    public void showCerResoDetail(IFormView view, long resoBillId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("caqm_cerresolution_ly");
        parameter.setPkId(resoBillId);
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(parameter);
    }
}
