/*
 * Replaces the resource with the given id under a service using the content of a file named on the
 * request. The three required fields are read and trimmed, the client reads the file and sends it,
 * and a success status acks. Any other status, 404 included, nacks with the "message" field of a
 * JSON error body; there is no 404 or XML special case here.
 */
package com.mirovio.cms.esni.adaptor;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mirovio.cms.device.utilities.AdapterUtil;
import com.mirovio.cms.esni.utils.Constants;
import com.mirovio.neptune.common.http.ResponseEntity;
import com.mirovio.neptune.common.log.TitleWoContextLogger;
import com.tandbergtv.watchpoint.communication.Util;
import com.tandbergtv.workflow.adaptor.conf.IDispatcherConfiguration;
import com.tandbergtv.workflow.comm.IDestination;
import com.tandbergtv.workflow.message.WorkflowMessage;
import com.tandbergtv.workflow.message.WorkflowMessageFactory;

import java.util.Map;

import org.apache.log4j.Logger;

public class UpdateResourceByFileDispatcher extends AbstractEsniDispatcher {

    private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(UpdateResourceByFileDispatcher.class));
    private static final String ACTION_UPDATE = "update";

    public UpdateResourceByFileDispatcher(IDispatcherConfiguration conf, IDestination destination) {
        super(conf, destination);
    }

    @Override
    protected WorkflowMessage performOperation(WorkflowMessage request) {
        Util.validateRequired(request, Constants.ID, Constants.SERVICE_ID, Constants.RESOURCE_FILE_PATH);
        String id = Util.getStringValueTrimmed(request, Constants.ID);
        String serviceId = Util.getStringValueTrimmed(request, Constants.SERVICE_ID);
        // Only the path is handed on; the client reads the file content itself, so this dispatcher
        // never opens it.
        String resourceFilePath = Util.getStringValueTrimmed(request, Constants.RESOURCE_FILE_PATH);
        try {
            ResponseEntity responseEntity = getEsniClient().updateResourceByFile(serviceId, resourceFilePath, id);
            if (AdapterUtil.isSuccessResponse(responseEntity.getStatusCode())) {
                return WorkflowMessageFactory.createAckMessage(request);
            } else {
                // error
                logger.error(String.format(Constants.ERROR_MESSAGE_FORMAT, ACTION_UPDATE, responseEntity.getBody()));
                Map<String, String> map = new ObjectMapper().readValue(responseEntity.getBody(), Map.class);
                return generateNackMessage(request,
                        String.format(Constants.ERROR_MESSAGE_FORMAT, ACTION_UPDATE, map.get("message")));
            }
        } catch (Exception e) {
            logger.error(String.format("Failed to update resource to %s for %s by %s", serviceId, id, resourceFilePath), e);
            return generateNackMessage(request,
                    String.format(Constants.ERROR_MESSAGE_FORMAT, ACTION_UPDATE, e.getMessage()));
        }
    }
}
