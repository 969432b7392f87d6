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

    /** 自评总结流程编码 */
    private static final String SUMMARIZE_NUMBER = "caqm_selfsummarize";

    /**
     * 生成告知模板的流程id；未配置时为0
     */
    public long getGenerateTemplateProcessId() {
        DynamicObject[] processes = BusinessDataServiceHelper.load(GAI_PROCESS, "id",
                new QFilter[]{new QFilter("number", "=", GENERATE_TEMPLATE_NUMBER)});
        return processes.length == 0 ? 0L : processes[0].getLong("id");
    }

    /**
     * 自评总结流程的id；未配置时为0
     */
    public long getSummarizeProcessId() {
        DynamicObject[] processes = BusinessDataServiceHelper.load(GAI_PROCESS, "id",
                new QFilter[]{new QFilter("number", "=", SUMMARIZE_NUMBER)});
        return processes.length == 0 ? 0L : processes[0].getLong("id");
    }
}
