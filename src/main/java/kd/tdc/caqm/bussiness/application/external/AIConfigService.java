/*
 * Looks up the ids of three AI-application processes in the gai_process entity by fixed process
 * number. Each public getter passes its number to processId, which loads only the id field. The
 * getters return 0 when no record has that number, so callers test for 0 to know that a process is
 * not configured.
 */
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

    /** 审核意见智能处理流程编码 */
    private static final String RESOLUTION_NUMBER = "caqm_airesolution";

    /** 自评总结流程编码 */
    private static final String SUMMARIZE_NUMBER = "caqm_selfsummarize";

    /**
     * 生成告知模板的流程id；未配置时为0
     */
    public long getGenerateTemplateProcessId() {
        return processId(GENERATE_TEMPLATE_NUMBER);
    }

    /**
     * 审核意见智能处理的流程id；未配置时为0
     */
    public long getResolutionProcessId() {
        return processId(RESOLUTION_NUMBER);
    }

    /**
     * 自评总结流程的id；未配置时为0
     */
    public long getSummarizeProcessId() {
        return processId(SUMMARIZE_NUMBER);
    }

    private static long processId(String number) {
        DynamicObject[] processes = BusinessDataServiceHelper.load(GAI_PROCESS, "id",
                new QFilter[]{new QFilter("number", "=", number)});
        // If several records share the number, the first one loaded is used. An empty result
        // becomes 0 rather than an exception.
        return processes.length == 0 ? 0L : processes[0].getLong("id");
    }
}
