/*
 * Reads and saves certification application bills, and turns material rows into keyed maps for
 * material entries on other bills. All queries and the save go through the one helper bound to the
 * application entity, and queryOne meets the interface by delegating to queryApplyById.
 * selectMaterialsData copies a plan's material rows, and selectApplyAttachData copies an
 * application's rows with their submission state. Both produce maps whose keys are field names, so
 * setDataForEntry can write them into an entry.
 */
package kd.tdc.caqm.bussiness.application.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.caqm.bussiness.application.service.cerapplybill.ICerApplyBillApplicationService;
import kd.tdc.caqm.bussiness.infrastructure.utils.CommonUtils;
import kd.tdc.caqm.common.bo.workbench.PermInfoBo;
import kd.tdc.caqm.common.enums.certificate.CerStatusEnum;

/**
 * 认证申请单服务
 */
public class ApplyApplicationService implements ICerApplyBillApplicationService {

    /**
     * This helper is bound to the application entity and shared by every query and the save below.
     */
    private final HRBaseServiceHelper applyHelper = new HRBaseServiceHelper("caqm_cerapplybill");

    /**
     * 查询认证计划下指定标准的申请
     *
     * @param fields 查询字段
     * @param planId 认证计划 id
     * @param standIds 标准 id
     * @return 申请单
     */
    public DynamicObject[] queryApplyByScheduleIdAndStandIds(String fields, Long planId, List<Long> standIds) {
        // Both conditions must hold: the application belongs to the plan and its standard is in
        // standIds.
        return applyHelper.query(fields, new QFilter[]{new QFilter("cerplan.id", "=", planId),
            new QFilter("cerstand.id", "in", standIds)});
    }

    /**
     * 按 id 查询申请单
     */
    public DynamicObject[] queryApplyByIds(String fields, List<?> applyIds) {
        return applyHelper.query(fields, new QFilter[]{new QFilter("id", "in", applyIds)});
    }

    /**
     * 按 id 查询一张申请单
     */
    public DynamicObject queryApplyById(String fields, Object applyId) {
        // Returns null when no bill has that id; selectApplyAttachData relies on this.
        return applyHelper.queryOriginalOne(fields, applyId);
    }

    @Override
    public DynamicObject queryOne(String fields, long applyId) {
        // The primitive id is boxed and passed to queryApplyById.
        return queryApplyById(fields, applyId);
    }

    /**
     * 认证计划的认证材料，作为申请单材料分录的行数据
     */
    public List<Map<String, Object>> selectMaterialsData(DynamicObject plan) {
        List<Map<String, Object>> rows = new ArrayList<>(8);
        for (DynamicObject material : plan.getDynamicObjectCollection("entryentity")) {
            Map<String, Object> row = new HashMap<>(8);
            // The same material id goes under both cermaterial and materialid, so the target row
            // gets the reference and its plain id.
            row.put("cermaterial", material.getLong("materialid.id"));
            row.put("materialid", material.getLong("materialid.id"));
            // The plan row's attachment name and URL fill the template columns, so the new row's
            // own attachment columns stay unset.
            row.put("templatename", material.getString("attachname"));
            row.put("templateurl", material.getString("attachurl"));
            row.put("ismustupload", material.getBoolean("ismustupload"));
            row.put("materialdesc", material.getString("materialdesc"));
            rows.add(row);
        }
        return rows;
    }

    /**
     * 用行数据重建分录
     */
    public void setDataForEntry(IFormView view, String entryKey, String[] fields, List<Map<String, Object>> rows) {
        CommonUtils.setDataForEntry(view, entryKey, fields, rows);
    }

    /**
     * 保存申请单
     */
    public void updateOne(DynamicObject apply) {
        applyHelper.save(new DynamicObject[]{apply});
    }

    /**
     * 认证申请的材料分录，作为其他单据材料分录的行数据；申请不存在时为空
     */
    public List<Map<String, Object>> selectApplyAttachData(long applyId) {
        List<Map<String, Object>> rows = new ArrayList<>(8);
        // Only the material entry is requested, since nothing else of the bill is read.
        DynamicObject apply = queryApplyById("entryentity", applyId);
        if (apply == null) {
            return rows;
        }
        for (DynamicObject material : apply.getDynamicObjectCollection("entryentity")) {
            Map<String, Object> row = new HashMap<>(16);
            // Here the material id comes from the application row's cermaterial reference rather
            // than from the plan's materialid.
            row.put("cermaterial", material.getLong("cermaterial.id"));
            row.put("materialid", material.getLong("cermaterial.id"));
            row.put("materialdesc", material.getString("materialdesc"));
            row.put("templatename", material.getString("templatename"));
            row.put("templateurl", material.getString("templateurl"));
            row.put("ismustupload", material.getBoolean("ismustupload"));
            row.put("attachname", material.getString("attachname"));
            row.put("attachurl", material.getString("attachurl"));
            // An empty attachment name marks the row "未提交" (not submitted); any name marks it
            // "已提交".
            row.put("submitmsg", material.getString("attachname").isEmpty() ? "未提交" : "已提交");
            row.put("size", material.get("size"));
            rows.add(row);
        }
        return rows;
    }

    /**
     * 认证中的申请，限于权限内的业务组织（权限不限组织时为全部）
     */
    public DynamicObject[] queryByPermInfo(String fields, PermInfoBo permInfo) {
        QFilter filter = new QFilter("cerstatus", "=", CerStatusEnum.CER_IN.getNumber());
        // Null org ids means the permission covers every organization, so only the
        // in-certification status condition applies.
        if (permInfo.getOrgIds() != null) {
            filter.and(new QFilter("org.id", "in", permInfo.getOrgIds()));
        }
        return applyHelper.query(fields, new QFilter[]{filter});
    }
}
