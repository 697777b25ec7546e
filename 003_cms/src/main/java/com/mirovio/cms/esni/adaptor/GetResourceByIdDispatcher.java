/*
 * Fetches one resource by id and service id and returns its body on the ack under the RESOURCE
 * key. A 404 acks without that key, so callers tell "not found" from "found" by its absence. Other
 * error statuses nack, taking the detail from an XML error entity, else from a JSON "message"
 * field, else from the raw body. Client or transport exceptions nack with the exception message.
 */
package com.mirovio.cms.esni.adaptor;

import com.ericsson.cms.prepack.common.util.JaxbMapper;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mirovio.cms.device.utilities.AdapterUtil;
import com.mirovio.cms.esni.entity.ErrorResponseEntity;
import com.mirovio.cms.esni.utils.Constants;
import com.mirovio.neptune.common.http.ResponseEntity;
import com.mirovio.neptune.common.log.TitleWoContextLogger;
import com.tandbergtv.watchpoint.communication.Util;
import com.tandbergtv.workflow.adaptor.conf.IDispatcherConfiguration;
import com.tandbergtv.workflow.comm.IDestination;
import com.tandbergtv.workflow.message.WorkflowMessage;
import com.tandbergtv.workflow.message.WorkflowMessageFactory;

import java.util.Map;

import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;

public class GetResourceByIdDispatcher extends AbstractEsniDispatcher {

    private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(GetResourceByIdDispatcher.class));
    private static final String ACTION_GET = "get";

    public GetResourceByIdDispatcher(IDispatcherConfiguration conf, IDestination destination) {
        super(conf, destination);
    }

    @Override
    protected WorkflowMessage performOperation(WorkflowMessage request) {
        Util.validateRequired(request, Constants.ID, Constants.SERVICE_ID);
        String id = Util.getStringValueTrimmed(request, Constants.ID);
        String serviceId = Util.getStringValueTrimmed(request, Constants.SERVICE_ID);
        ResponseEntity responseEntity = null;
        // Held outside the try so the JAXBException handler can reparse the same body as JSON.
        String responseBody = "";
        try {
            responseEntity = getEsniClient().getResourceById(serviceId, id);
            // The body is captured before the status check so it is logged and available to every
            // branch, including the fallback parsers.
            responseBody = responseEntity.getBody();
            logger.info("Response Body of GetResourceByIdDispatcher: " + responseBody);
            if (AdapterUtil.isSuccessResponse(responseEntity.getStatusCode())) {
                WorkflowMessage ackMessage = WorkflowMessageFactory.createAckMessage(request);
                // The body is stored as the raw string, not parsed, so consumers get exactly what
                // the service returned.
                ackMessage.putValue(Constants.RESOURCE, responseBody);
                return ackMessage;
            } else {
                // error
                if (responseEntity.getStatusCode() == 404) {
                    // This ack carries no RESOURCE value.
                    logger.debug(String.format("%s does not exist", id));
                    return WorkflowMessageFactory.createAckMessage(request);
                } else {
                    // Error bodies may be XML or JSON. XML is tried first, and a JAXBException
                    // sends the body to the JSON branch.
                    ErrorResponseEntity errorResponse = JaxbMapper.fromXml(responseBody, ErrorResponseEntity.class);
                    // Reached only when the body unmarshalled as the XML error entity; its message
                    // fills the nack detail.
                    return generateNackMessage(request,
                            String.format(Constants.ERROR_MESSAGE_FORMAT, ACTION_GET, errorResponse.getMessage()));
                }
            }
        } catch (JAXBException e) {
            // not an XML error body, try JSON instead
            try {
                // A 404 was acked above, whatever its body, so this is nacked with the body's
                // "message" field.
                Map<String, String> map = new ObjectMapper().readValue(responseBody, Map.class);
                // The JSON "message" value fills the same format used by the XML branch.
                return generateNackMessage(request,
                        String.format(Constants.ERROR_MESSAGE_FORMAT, ACTION_GET, map.get("message")));
            } catch (JsonProcessingException jsonProcessingException) {
                // A body that is neither the XML error entity nor JSON is passed through
                // unformatted and unlogged as the nack detail.
                return generateNackMessage(request, responseBody);
            }
        } catch (Exception e) {
            // Catches the remaining failures, including a MalformedURLException from
            // getEsniClient, and nacks with the exception message.
            logger.error(String.format("Failed to get resource from %s by %s", serviceId, id), e);
            return generateNackMessage(request, String.format(Constants.ERROR_MESSAGE_FORMAT, ACTION_GET, e.getMessage()));
        }
    }
}
