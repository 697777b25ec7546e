/*
 * Handles a workflow delete request by reading the id and service id from the message, asking the
 * client to delete that resource, and mapping the HTTP outcome to an ack or a nack. Success and
 * 404 both ack, so deleting a resource that is already gone counts as done. Other statuses nack
 * with the "message" field of a JSON error body, and exceptions also become nacks instead of
 * propagating.
 */
package com.mirovio.cms.esni.adaptor;

import com.fasterxml.jackson.core.JsonProcessingException;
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

public class DeleteResourceByIdDispatcher extends AbstractEsniDispatcher {

    private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(DeleteResourceByIdDispatcher.class));
    private static final String ACTION_DELETE = "delete";

    public DeleteResourceByIdDispatcher(IDispatcherConfiguration conf, IDestination destination) {
        super(conf, destination);
    }

    @Override
    protected WorkflowMessage performOperation(WorkflowMessage request) {
        // Both keys are checked before any trimming or network call is made.
        Util.validateRequired(request, Constants.ID, Constants.SERVICE_ID);
        String id = Util.getStringValueTrimmed(request, Constants.ID);
        String serviceId = Util.getStringValueTrimmed(request, Constants.SERVICE_ID);
        // Declared outside the try so the JSON catch below can still log and return the body of
        // the response that failed to parse.
        ResponseEntity responseEntity = null;
        try {
            responseEntity = getEsniClient().deleteResourceById(serviceId, id);
            if (AdapterUtil.isSuccessResponse(responseEntity.getStatusCode())) {
                return WorkflowMessageFactory.createAckMessage(request);
            } else {
                // error
                if (responseEntity.getStatusCode() == 404) {
                    logger.debug(String.format("%s does not exist", id));
                    return WorkflowMessageFactory.createAckMessage(request);
                } else {
                    // Parsing runs before the error log, so a body that is not a JSON object skips
                    // this log and is handled by the JsonProcessingException branch instead.
                    Map<String, String> map = new ObjectMapper().readValue(responseEntity.getBody(), Map.class);
                    logger.error(String.format(Constants.ERROR_MESSAGE_FORMAT, ACTION_DELETE, responseEntity.getBody()));
                    return generateNackMessage(request,
                            String.format(Constants.ERROR_MESSAGE_FORMAT, ACTION_DELETE, map.get("message")));
                }
            }
        } catch (JsonProcessingException jpe) {
            // The response exists here but its body could not be read as JSON, so the whole raw
            // body becomes the nack detail.
            logger.error(String.format("Failed to delete resource from %s by %s; error: %s", serviceId, id,
                    responseEntity.getBody()), jpe);
            return generateNackMessage(request,
                    String.format(Constants.ERROR_MESSAGE_FORMAT, ACTION_DELETE, responseEntity.getBody()));
        } catch (Exception e) {
            // Reached for failures such as a malformed connect string in getEsniClient or an error
            // raised by the request; the exception message becomes the nack detail.
            logger.error(String.format("Failed to delete resource from %s by %s", serviceId, id), e);
            return generateNackMessage(request,
                    String.format(Constants.ERROR_MESSAGE_FORMAT, ACTION_DELETE, e.getMessage()));
        }
    }
}
