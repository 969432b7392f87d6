/*
 * Builds the header and row data for a spreadsheet that reports the result of a batch review for
 * each qualification application. Each header key must match a key placed in every row map, which
 * ties the two methods together. Rows merge fields of each bill with the error messages from the
 * operation result, matched by the bill's primary key, to mark each row as succeeded or failed and
 * give the reason.
 */
package kd.tdc.caqm.formplugin.web.formservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Stateless, so callers create a new instance for each use.
 */
public class QualOpExcelExportService {
    public List<HRExportHeadObject> createExcelHeadData() {

        // List order gives column order: the result flags come first, then the employee,
        // organisation and certification fields.
        List<HRExportHeadObject> headDatalist = new ArrayList<>(16);

        headDatalist.add(new HRExportHeadObject("isdosuccess", ResManager.loadKDString("是否成功审查", "QualExport_0", "tdc-caqm-formplugin")));
        headDatalist.add(new HRExportHeadObject("excelreason", ResManager.loadKDString("失败原因", "ExcealExport_1", "tdc-caqm-formplugin")));

        headDatalist.add(new HRExportHeadObject("employeename", ResManager.loadKDString("员工姓名", "ExcealExport_2", "tdc-caqm-formplugin")));
        headDatalist.add(new HRExportHeadObject("employeenumber", ResManager.loadKDString("工号", "ExcealExport_3", "tdc-caqm-formplugin")));
        headDatalist.add(new HRExportHeadObject("org", ResManager.loadKDString("人才管理组织", "ExcealExport_4", "tdc-caqm-formplugin")));
        headDatalist.add(new HRExportHeadObject("adminorg", ResManager.loadKDString("部门", "ExcealExport_5", "tdc-caqm-formplugin")));

        headDatalist.add(new HRExportHeadObject("cerstand", ResManager.loadKDString("申请认证标准", "ExcealExport_6", "tdc-caqm-formplugin")));
        headDatalist.add(new HRExportHeadObject("cerlevel", ResManager.loadKDString("申请认证等级", "ExcealExport_7", "tdc-caqm-formplugin")));

        headDatalist.add(new HRExportHeadObject("submiter", ResManager.loadKDString("认证发起人", "ExcealExport_8", "tdc-caqm-formplugin")));
        headDatalist.add(new HRExportHeadObject("submittime", ResManager.loadKDString("认证发起日期", "ExcealExport_9", "tdc-caqm-formplugin")));



        return headDatalist;
    }

    public List<Map<String,Object>> createExcelExportData(OperationResult operationResult, DynamicObject[] qualBills){
        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        // Keys on the numeric primary key, so a non-numeric key value would fail to parse. Several
        // messages for one bill are joined with line separators; for example, "A" and "B" for bill
        // 1001 become "A", a line break, then "B".
        Map<Long, String> errorInfo = allErrorOrValidateInfo.stream().collect(Collectors.toMap(opInfo -> Long.valueOf(opInfo.getPkValue().toString()),
                        (opInfo)->opInfo.getMessage(),
                (v1,v2)->v1 + System.lineSeparator() + v2 )
                );
        List<Map<String,Object>> exportData = new ArrayList<>(10);
        for(DynamicObject qual:qualBills){
            Map<String,Object> excelRowData = new HashMap<>(16);
            DynamicObject employee = qual.getDynamicObject("employee");

            // A missing employee still produces a row, with blank name and number.
            if(HRObjectUtils.isEmpty(employee)){
                excelRowData.put("employeename", "");
                excelRowData.put("employeenumber", "");
            }else {
                excelRowData.put("employeename", employee.getString("name"));
                excelRowData.put("employeenumber", employee.getString("empnumber"));
            }

            excelRowData.put("org", qual.getString("org.name"));
            excelRowData.put("adminorg", qual.getString("adminorghis.name"));

            // Standard, level, submitter and submit time are read through the cerapply reference
            // rather than from the bill itself.
            DynamicObject cerapplyInfo = qual.getDynamicObject("cerapply");
            excelRowData.put("cerstand", cerapplyInfo.getString("cerstand.name"));
            excelRowData.put("cerlevel", cerapplyInfo.getString("cerlevel.name"));
            excelRowData.put("submiter", cerapplyInfo.getString("submiter.name"));
            // Without a submit time the key is simply left out of the row, so that cell stays
            // empty.
            if(cerapplyInfo.getDate("submittime")!=null){
                excelRowData.put("submittime", HRDateTimeUtils.format(cerapplyInfo.getDate("submittime"),"yyyy-MM-dd"));
            }

            long billId = qual.getLong("id");
            String errorMessage = errorInfo.get(billId);
            // Success means no error was recorded for the bill's id; in that case the reason below
            // is put as null.
            excelRowData.put("isdosuccess",HRStringUtils.isEmpty(errorMessage)?
                    ResManager.loadKDString("是", "CerStandardInfoService_0", "tdc-caqm-business"):
                    ResManager.loadKDString("否", "CerStandardInfoService_1", "tdc-caqm-business"));



            excelRowData.put("excelreason", errorMessage);
            exportData.add(excelRowData);
        }
        return exportData;
    }
}
