package kd.tdc.caqm.bussiness.application.external;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.orm.query.QFilter;

/**
 * AI助手配置：读取AI应用中的流程
 */
public class AIConfigService {

    /** AI应用的流程实体 */
    private static final String GAI_PROCESS = "gai_process";

    /** 生成告知模板流程编码 */
    private static final String GENERATE_TEMPLATE_NUMBER = "caqm_generatetemplate";

    /**
     * 生成告知模板的流程id；未配置时为0
     */
    public long getGenerateTemplateProcessId() {
        DynamicObject[] processes = BusinessDataServiceHelper.load(GAI_PROCESS, "id",
                new QFilter[]{new QFilter("number", "=", GENERATE_TEMPLATE_NUMBER)});
        return processes.length == 0 ? 0L : processes[0].getLong("id");
    }

    /** 审核意见智能处理流程编码 */
    private static final String RESOLUTION_NUMBER = "caqm_airesolution";

    /**
     * 审核意见智能处理的流程id；未配置时为0
     */
    public long getResolutionProcessId() {
        DynamicObject[] processes = BusinessDataServiceHelper.load(GAI_PROCESS, "id",
                new QFilter[]{new QFilter("number", "=", RESOLUTION_NUMBER)});
        return processes.length == 0 ? 0L : processes[0].getLong("id");
    }
}
