/*
 * Loads qualification standards from caqm_qualistd with all their fields, and picks the
 * requirement row of one level from a standard's qualirequireentity entry.
 */
package kd.tdc.caqm.bussiness.domain.baseconfig.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 任职资格标准领域服务
 */
public class QualiStandardDomainService {

    private final HRBaseServiceHelper standHelper = new HRBaseServiceHelper("caqm_qualistd");

    /**
     * 按 id 加载完整的资格标准
     */
    public DynamicObject loadById(Long standId) {
        return standHelper.queryOriginalOne("*", standId);
    }

    /**
     * 资格标准中某等级的认证要求分录，没有时为空
     *
     * @param standId 资格标准 id
     * @param levelId 等级 id
     */
    public DynamicObject queryQualiRequireEntity(Long standId, Long levelId) {
        // The whole standard is loaded and its entry is scanned in memory; a missing standard
        // gives null, and so does a level with no row.
        DynamicObject stand = loadById(standId);
        if (stand == null) {
            return null;
        }
        return stand.getDynamicObjectCollection("qualirequireentity").stream()
            .filter(row -> row.getLong("qualirankinfoid") == levelId).findFirst().orElse(null);
    }
}
