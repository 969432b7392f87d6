package kd.tdc.caqm.bussiness.application.external;

/**
 * 人员信息：员工及其任职
 */
public class HrpiService {
}
