/*
 * Mutable holder for the organisations a workbench user may see; queryAppealDealByProcess adds no
 * organisation filter when the list is null.
 */
package kd.tdc.caqm.common.bo.workbench;

import java.io.Serializable;
import java.util.List;

/**
 * 工作台统计时当前人员的数据权限：可见的业务组织，为空时不限组织
 */
public class PermInfoBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Long> orgIds;

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }
}
