/*
 * Queries the job hierarchy: sequences by organisation, families under given sequences, and
 * classes whose family belongs to those sequences. The usual order is top-down, with the ids
 * returned by getJobSeq passed to the other two methods.
 */
package kd.tdc.caqm.bussiness.application.external;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 职位体系：职位序列、职位族、职位类
 */
public class HbjmJobApplicationService {

    /**
     * 组织下的职位序列
     */
    public DynamicObject[] getJobSeq(long orgId) {
        return new HRBaseServiceHelper("hbjm_jobseqhr").query("id,number,name",
            new QFilter[]{new QFilter("org.id", "=", orgId)});
    }

    /**
     * 职位序列下的职位族
     */
    public DynamicObject[] getJobFimalysByJobSeq(List<Long> jobSeqIds, long orgId) {
        return new HRBaseServiceHelper("hbjm_jobfamilyhr").query("id,name,jobseq",
            new QFilter[]{new QFilter("jobseq.id", "in", jobSeqIds)});
    }

    /**
     * 职位序列下各职位族的职位类及其子类
     */
    public DynamicObject[] getFamilyAndClassByJobSeq(List<Long> jobSeqIds, long orgId) {
        // Filtering through the family's sequence returns classes at every level in one query.
        // jobclasslevel and parent are loaded so the caller can build the class tree itself.
        return new HRBaseServiceHelper("hbjm_jobclasshr").query("id,name,jobfamily,jobclasslevel,parent",
            new QFilter[]{new QFilter("jobfamily.jobseq.id", "in", jobSeqIds)});
    }
}
