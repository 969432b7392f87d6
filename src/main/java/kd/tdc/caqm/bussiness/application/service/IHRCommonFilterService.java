package kd.tdc.caqm.bussiness.application.service;

import java.util.Map;
import java.util.Set;

/**
 * 列表过滤扩展：各列表中引用历史版本数据、需按 boid 过滤的字段
 */
public interface IHRCommonFilterService {

    /**
     * @return 表单标识与其按 boid 过滤的字段（如 employee.id）
     */
    Map<String, Set<String>> hisFieldsMap();
}
