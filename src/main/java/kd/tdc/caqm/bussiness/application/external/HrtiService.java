/*
 * Queries capacity storages in hrti_capacitystorage for one creating organisation and job
 * sequence, with optional family and class matches. The rows are copied into an ArrayList so that
 * callers can add or remove entries.
 */
package kd.tdc.caqm.bussiness.application.external;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 人才盘点：能力素质库
 */
public class HrtiService {

    /**
     * 创建组织下适用于职位序列、职位族、职位类的能力素质库；未限定职位族、职位类的库适用于其下所有
     *
     * @param params jobSeqId、jobFamilyId、jobClassId（0 为无）、createOrgId
     */
    public List<DynamicObject> queryCapacityStorage(Map<String, Object> params) {
        // Family and class each match either an unset reference or the given id, so a storage with
        // no family set applies to any family. For example, jobFamilyId 5 matches storages with
        // family 5 and storages with no family.
        QFilter family = new QFilter("jobfamily", "is null").or("jobfamily.id", "=", params.get("jobFamilyId"));
        QFilter jobClass = new QFilter("jobclass", "is null").or("jobclass.id", "=", params.get("jobClassId"));
        return new ArrayList<>(Arrays.asList(new HRBaseServiceHelper("hrti_capacitystorage").query(
            "id,number,name,description,entryentity.capitem",
            new QFilter[]{new QFilter("createorg.id", "=", params.get("createOrgId")),
                new QFilter("jobseq.id", "=", params.get("jobSeqId")), family, jobClass})));
    }
}
