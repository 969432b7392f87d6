/*
 * Renders the result page of an employee certification appeal in one of two layouts.
 * loadCustomControlMetas first copies the formPkId custom parameter into the bill's pkId so the
 * intended record loads. beforeBindData then reads the loaded appeal and either fills fixed labels
 * (standard, level, direct superior's name, and for one form the effective date) or shows a
 * rich-text message template with its variables replaced, plus an optional image. afterBindData
 * clears the data-changed flag after binding.
 */
package kd.tdc.caqm.formplugin.web.appeal.empappeal;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Html;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.tdc.caqm.bussiness.application.external.BosService;
import kd.tdc.caqm.bussiness.application.external.HrpiService;
import kd.tdc.caqm.bussiness.application.service.RecordApplicationService;
import kd.tdc.caqm.formplugin.web.common.RichTextVariableHelper;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;

/**
 * @desc: 员工申诉结果表单
 */
public final class EmpAppealResultPlugin extends HRCoreBaseBillEdit {

    /**
     * 日期格式
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    private static final Log LOG = LogFactory.getLog(EmpAppealResultPlugin.class);

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // The event source is the show parameter, cast to BillShowParameter; AppealCommonPlugin
        // passes formPkId in its custom parameters.
        BillShowParameter billShowParameter = (BillShowParameter) e.getSource();
        // 表单主键
        String pkId = (String) billShowParameter.getCustomParam("formPkId");
        // Without formPkId, the pkId already on the show parameter is kept.
        if (HRStringUtils.isNotEmpty(pkId)) {
            billShowParameter.setPkId(pkId);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        RecordApplicationService recordService = new RecordApplicationService();
        HrpiService hrpiService = new HrpiService();
        BosService bosService = new BosService();

        FormShowParameter parameter = this.getView().getFormShowParameter();
        // The form id decides below whether the effective-date label is filled.
        Object formId = parameter.getFormId();

        DynamicObject appeal = this.getModel().getDataEntity(true);
        // With no appeal entity nothing is toggled, so both layouts keep their designed
        // visibility.
        if (HRObjectUtils.isEmpty(appeal)) {
            LOG.info("appeal is empty, cannot show notification message");
            return;
        }

        // 消息模板
        String msgContent = appeal.getString("msgcontent_tag");
        String imageUrl = appeal.getString("imageurl");
        // The standard layout is used only when both the template text and the image URL are
        // empty; if either is set, the template branch runs, even when msgContent is empty.
        if (HRStringUtils.isEmpty(msgContent) && HRStringUtils.isEmpty(imageUrl)) {
            // 显示标准认证结果
            this.getView().setVisible(Boolean.FALSE, "htmlap");
            this.getView().setVisible(Boolean.TRUE, "defaultshowflextitle", "defaultshowlabel");

            // 显示认证标准
            Label devStand = (Label) this.getView().getControl("devstand");
            devStand.setText(appeal.getString("cerstand.name"));

            // 显示认证等级结果
            Label resultLevel = (Label) this.getView().getControl("resultlevel");
            resultLevel.setText(appeal.getString("cerlevel.name"));

            // 查询直接上级
            long employeeId = appeal.getLong("employee.id");
            // The superior's employee id is mapped to a user id and that user's name is shown; if
            // the supervisor or user map is empty, the managername label is left unchanged.
            Map<String, Object> supervisorMap = hrpiService.getSupervisor(employeeId);
            // 获取上级
            if (!supervisorMap.isEmpty()) {
                // The cast unboxes the map value, so a Long is expected under employee.id.
                long superiorEmployeeId = (long) supervisorMap.get("employee.id");
                // 查询用户id映射
                Map<Long, Long> userIdByEmpIdMap = new ExternalService().getUserIdByEmpIdList(Collections.singletonList(superiorEmployeeId));
                if (HRMapUtils.isNotEmpty(userIdByEmpIdMap)) {
                    // 查询名称
                    DynamicObject bosUserInfo = bosService.getNameByUserId(userIdByEmpIdMap.get(superiorEmployeeId));
                    Label managerName = (Label) this.getView().getControl("managername");
                    if (!HRObjectUtils.isEmpty(managerName)) {
                        // A missing user record shows an empty name instead of leaving any earlier
                        // text.
                        String bosUserName = HRObjectUtils.isEmpty(bosUserInfo) ? "" : bosUserInfo.getString("name");
                        managerName.setText(bosUserName);
                    }
                }
            }

            // 指定表单显示生效日期
            if ("caqm_cerapplybill_suc_ly".equals(formId)) {
                long cerapplyId = appeal.getLong("cerapply.id");
                // 查询 认证记录 获取生命周期时间
                DynamicObject recordInfo = recordService.querypRecordByApplyId("id,enabledate,disenabledate", cerapplyId);
                Label effectdateLabel = (Label) this.getView().getControl("effectdate");
                if (recordInfo != null){
                    Date enabledate = recordInfo.getDate("enabledate");
                    // A new formatter is built for each call; the label shows year-month-day
                    // without a time.
                    SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
                    effectdateLabel.setText(sdf.format(enabledate));
                } else {
                    // When no certification record is found, the label is blanked.
                    effectdateLabel.setText("");
                }
            }

        } else {
            this.getView().setVisible(Boolean.TRUE, "htmlap");
            this.getView().setVisible(Boolean.FALSE, "defaultshowflextitle", "defaultshowlabel");
            // 显示消息模板
            // 移除富文本中的 html 标签
            String pcText = removeHtmlTag(msgContent);
            long cerapplyId = appeal.getLong("cerapply.id");
            // 替换富文本变量
            String replaceStr = RichTextVariableHelper.replaceRichText(msgContent, pcText, cerapplyId);
            // 设置控件内容
            Html htmlAp = this.getControl("htmlap");
            htmlAp.setConent(replaceStr);
            // 显示图片
            if (HRStringUtils.isNotEmpty(imageUrl)) {
                Image image = this.getControl("imageshow");
                image.setUrl(imageUrl);
            } else {
                this.getView().setVisible(Boolean.FALSE, "picpanelap");
            }

        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 关掉数据状态变更，否则会出现离开页面时的提示框。
        this.getModel().setDataChanged(false);
    }

    /**
     * Delegates to RichTextVariableHelper; used by beforeBindData to get plain text from the
     * template.
     */
    private String removeHtmlTag(String rich) {

        return RichTextVariableHelper.removeHtmlTag(rich);

    }
}
