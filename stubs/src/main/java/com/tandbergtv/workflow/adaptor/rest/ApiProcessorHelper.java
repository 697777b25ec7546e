// Stand-in for the workflow engine's API helper: each work order it starts is numbered, kept in memory and logged.
package com.tandbergtv.workflow.adaptor.rest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public final class ApiProcessorHelper {

    private static final Logger logger = Logger.getLogger(ApiProcessorHelper.class);
    private static final List<WorkOrder> workOrders = new ArrayList<>();

    /** One work order the engine started: its template, priority and variables. */
    public record WorkOrder(String id, String templateName, String selectorKey, String priority,
            Map<String, Object> variables) {
    }

    private ApiProcessorHelper() {
    }

    /** Starts one work order and returns its new id. */
    public static synchronized String sendWorkflowMessage(String templateName, String selectorKey, String priority,
            Map<String, Object> variables) {
        WorkOrder workOrder = new WorkOrder(String.valueOf(workOrders.size() + 1), templateName, selectorKey,
                priority, new LinkedHashMap<>(variables));
        workOrders.add(workOrder);
        logger.info("Started " + workOrder);
        return workOrder.id();
    }

    /** The work orders started so far, oldest first. */
    public static synchronized List<WorkOrder> getWorkOrders() {
        return new ArrayList<>(workOrders);
    }
}
