/*
 * Gives the list filter extension the history fields of two self-service bill entities, with each
 * entity key mapped to a one-element set holding employee.id. A new map is built on every call, so
 * a caller may change it without affecting later calls.
 */
package kd.tdc.caqm.bussiness.application.service.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.tdc.caqm.bussiness.application.service.IHRCommonFilterService;

/**
 * 列表过滤扩展的内置实现：员工自助列表按员工 boid 过滤
 */
public class HRCommonFilterServiceExtendServiceImpl implements IHRCommonFilterService {

    @Override
    public Map<String, Set<String>> hisFieldsMap() {
        Map<String, Set<String>> fieldsMap = new HashMap<>(2);
        fieldsMap.put("caqm_empapplybill", ImmutableSetUtil.of("employee.id"));
        fieldsMap.put("caqm_cerappealbill", ImmutableSetUtil.of("employee.id"));
        return fieldsMap;
    }
}
