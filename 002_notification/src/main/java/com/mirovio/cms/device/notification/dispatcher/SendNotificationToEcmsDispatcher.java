/*
 * Builds a JSON notification about a title operation from a workflow message, posts it to the
 * destination's HTTP URL, and returns an ack message holding the response body. performOperation
 * first validates the message fields, then caches the destination name in resource. Every later
 * property lookup keys on that name, so it must be set first. When the message has no timestamp,
 * createRequestBody polls the work order details endpoint until an end or error time appears, or
 * the work order is reported gone. Links in the body use a host from properties, or the resolved
 * address of "app". Exceptions after validation, except interruption, are wrapped in
 * NotificationException.
 */
package com.mirovio.cms.device.notification.dispatcher;

import com.ericsson.cms.prepack.common.util.ObjectLoadingException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mirovio.cms.device.notification.entity.NotificationBody;
import com.mirovio.cms.device.notification.entity.WorkOrderDetails;
import com.mirovio.cms.device.notification.exception.NotificationException;
import com.mirovio.cms.device.notification.util.NotificationProperties;
import com.mirovio.neptune.common.http.CommonHttpClient;
import com.mirovio.neptune.common.http.ResponseEntity;
import com.mirovio.neptune.common.http.SSLMode;
import com.mirovio.neptune.common.http.retry.SimpleRetryPolicy;
import com.mirovio.neptune.common.http.util.HttpMethod;
import com.mirovio.neptune.common.log.TitleWoContextLogger;
import com.tandbergtv.watchpoint.communication.Util;
import com.tandbergtv.workflow.adaptor.conf.IDispatcherConfiguration;
import com.tandbergtv.workflow.adaptor.dispatcher.DispatcherException;
import com.tandbergtv.workflow.comm.HTTPDevice;
import com.tandbergtv.workflow.comm.IDestination;
import com.tandbergtv.workflow.core.util.JsonObjectMapper;
import com.tandbergtv.workflow.message.WorkflowMessage;
import com.tandbergtv.workflow.message.WorkflowMessageFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SendNotificationToEcmsDispatcher extends AbstractNotificationMessageDispatcher {



    private static final String STATUS_FAILED = "failed";

    private static final String TIMEZONE_UTC = "UTC";

    private static final String TITLE_ID = "titleId";

    private static final String WORK_ORDER_ID = "workOrderId";

    private static final String IDENTIFIER = "identifier";

    private static final String STATUS = "status";

    private static final String OPERATION = "operation";

    private static final String FAILURE_REASON = "failureReason";

    private static final String ADDITIONAL_INFO_FIELDS = "additionalInfoFields";

    private static final String ADDITIONAL_INFO_VALUES = "additionalInfoValues";

    private static final String TIMESTAMP = "timestamp";

    private static final String HOST_NAME_WATCHPOINT_APP = "app";

    private static final String TITLE_DETAILS_HREF_FORMAT = "https://%s:8443/services/titles/%d";

    private static final String TITLE_VIEW_LINK_FORMAT = "https://%s:8443/portal/#Content.Search.Id=%d";

    private static final String WORK_ORDER_HREF_FORMAT = "https://%s:8443/v1/workflow/processes/%d";

    /**
     * Holds only a path with no scheme or host. The work order id is the only argument.
     */
    private static final String WORK_ORDER_DETAIL_FORMAT = "/v1/workflow/processes/%d";

    /**
     * The work order format puts a colon before the milliseconds. The notification format below
     * uses a literal T between date and time and a dot before the milliseconds.
     */
    private static final String WORK_ORDER_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss:SSS";

    private static final String NOTIFICATION_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";

    /**
     * Kept as strings because they are passed as property defaults and then parsed with
     * Integer.parseInt.
     */
    protected static final String DEFAULT_RETRY_COUNT = "3";

    private static final String DEFAULT_RETRY_INTERVAL_IN_SECONDS = "5";

    /**
     * Shared by the validity check and the final read of work order details.
     */
    private ObjectMapper mapper = new ObjectMapper();

    private static final Logger logger = new TitleWoContextLogger(
            Logger.getLogger(SendNotificationToEcmsDispatcher.class));

    /**
     * Set on each performOperation call and read by every property lookup, so a later call on the
     * same instance overwrites it.
     */
    private String resource;

    public SendNotificationToEcmsDispatcher() {
        super();
    }

    public SendNotificationToEcmsDispatcher(final IDispatcherConfiguration conf, final IDestination destination) {
        super(conf, destination);
    }

    @Override
    public WorkflowMessage performOperation(WorkflowMessage workflowMessage) {
        validateRequiredInputFields(workflowMessage);
        // Must precede createRequestBody and sendPostRequest, because their property lookups key
        // on this name.
        resource = getDestination().getName();
        try {
            String body = createRequestBody(workflowMessage);
            logger.info(String.format("The request body is: %s", body));
            ResponseEntity responseEntity = sendPostRequest(body);

            // If the status is 400 or above, this ack is discarded. The NotificationException
            // thrown below is caught by the generic catch and wrapped again with the "Notificating
            // to external failed." prefix.
            WorkflowMessage response = WorkflowMessageFactory.createAckMessage(workflowMessage);
            if (responseEntity.getStatusCode() >= 400) {
                throw new NotificationException(
                        "Get error response: " + responseEntity.getStatusCode() + ":" + responseEntity.getBody());
            }
            response.putValue("result", responseEntity.getBody());
            logger.debug(String.format("The Response body is: %s", responseEntity.getBody()));
            return response;
        } catch (InterruptedException e) {
            // Restores the interrupt flag before rethrowing. The generic catch below does not see
            // this IllegalStateException, because sibling catch clauses never catch each other's
            // throws.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }  catch (Exception e) {
            throw new NotificationException("Notificating to external failed. " + e.getMessage(), e);
        }
    }

    protected String createRequestBody(WorkflowMessage workflowMessage)
            throws ObjectLoadingException, UnknownHostException, DispatcherException, ParseException, InterruptedException, JsonProcessingException {

        Long titleId = Util.getLongValue(workflowMessage, TITLE_ID);
        logger.debug(String.format("Title ID: %s", titleId));

        String identifier = Util.getStringValueTrimmed(workflowMessage, IDENTIFIER);
        logger.debug(String.format("Identifier of the title: %s", identifier));

        String operation = Util.getStringValueTrimmed(workflowMessage, OPERATION);
        logger.debug(String.format("Title operation: %s", operation));

        String status = Util.getStringValueTrimmed(workflowMessage, STATUS);
        logger.debug(String.format("Title operation status: %s", status));

        String timestamp = Util.getStringValueTrimmed(workflowMessage, TIMESTAMP);
        logger.debug(String.format("The timestamp to send the notification: %s", timestamp));

        String host = getHost();

        String titleDetailsHref = String.format(TITLE_DETAILS_HREF_FORMAT, host, titleId);
        logger.debug(String.format("Title details reference: %s", titleDetailsHref));

        String titleViewLink = String.format(TITLE_VIEW_LINK_FORMAT, host, titleId);
        logger.debug(String.format("Title view link: %s", titleViewLink));

        List<String> additionalInfoFieldList = getListParameter(workflowMessage, ADDITIONAL_INFO_FIELDS);
        logger.debug(String.format("The additional field list: %s", additionalInfoFieldList));

        List<String> additionalInfoValueList = getListParameter(workflowMessage, ADDITIONAL_INFO_VALUES);
        logger.debug(String.format("The additional vale list: %s", additionalInfoValueList));

        NotificationBody notificationBody = new NotificationBody(identifier, status, operation, titleDetailsHref,
                titleViewLink);

        // Read on every call, but it can be null when the status is not failed and a timestamp was
        // supplied. Validation only requires it for the other cases, and it is used only on those
        // paths.
        Long workOrderId = Util.getLongValue(workflowMessage, WORK_ORDER_ID);
        if (StringUtils.isBlank(timestamp)) {
            // get timestamp of the work order
            WorkOrderDetails workOrderDetails = getWorkOrderDetails(workOrderId);
            // The end time is preferred and the error time is the fallback. For a work order that
            // is gone, the end is "" and the timestamp ends up empty.
            timestamp = workOrderDetails.getEnd() != null ? workOrderDetails.getEnd() : workOrderDetails.getErrorTime();
        }
        notificationBody.setTimestamp(convertTimestampFormat(timestamp));

        // add failure reason and work order reference only for failed title
        if (STATUS_FAILED.equalsIgnoreCase(status)) {
            String failureReason = Util.getStringValueTrimmed(workflowMessage, FAILURE_REASON);
            logger.debug(String.format("Failure reason: %s", failureReason));
            notificationBody.setFailureReason(failureReason);

            String workOrderHref = String.format(WORK_ORDER_HREF_FORMAT, host, workOrderId);
            logger.debug(String.format("Work order reference: %s", workOrderHref));
            notificationBody.setWorkOrderHref(workOrderHref);
        }

        // make additionalInfoFields and additionalInfoValues as one map
        if (!additionalInfoFieldList.isEmpty() && additionalInfoFieldList.size() == additionalInfoValueList.size()) {
            Map<String, String> additionalInfoMap = new HashMap<>();
            for (int i = 0; i < additionalInfoFieldList.size(); i++) {
                additionalInfoMap.put(additionalInfoFieldList.get(i), additionalInfoValueList.get(i));
            }
            notificationBody.setAdditionalInfo(additionalInfoMap);
        }

        return JsonObjectMapper.toJsonString(notificationBody);
    }

    /**
     * Convert the timestamp from "yyyy-MM-dd HH:mm:ss:SSS" to "yyyy-MM-dd'T'HH:mm:ss.SSS"
     * in the configured time zone (UTC by default).
     * 
     * @param inputTime, the string of the timestamp needed be converted
     * @return the converted timestamp string, or empty if the input is blank
     * @throws ParseException
     * @throws ObjectLoadingException 
     */
    private String convertTimestampFormat(String inputTime) throws ParseException, ObjectLoadingException {
        if (StringUtils.isBlank(inputTime)) {
            return "";
        }
        // The input pattern has no time zone, so it is parsed in the JVM default zone. The output
        // is written in the configured zone, which shifts the clock time by the offset between the
        // two zones. Input that does not match the pattern throws ParseException.
        SimpleDateFormat inputFormat = new SimpleDateFormat(WORK_ORDER_TIME_FORMAT);
        SimpleDateFormat outputFormat = new SimpleDateFormat(NOTIFICATION_TIME_FORMAT);
        String outputTimeZone = NotificationProperties.getStringPropertyWithDefaultValue(resource,
                "notification.timezone", TIMEZONE_UTC);
        outputFormat.setTimeZone(TimeZone.getTimeZone(outputTimeZone));
        return outputFormat.format(inputFormat.parse(inputTime));
    }

    /**
     * Get CMS host with the below priority.
     * 1. From the notification properties
     * 2. By resolving the host name "app".
     * @return the CMS host name
     * @throws ObjectLoadingException 
     * @throws UnknownHostException 
     */
    private String getHost() throws ObjectLoadingException, UnknownHostException {
        String hostFromProperties = NotificationProperties.getStringProperty(resource, "notification.cms.host");
        // A blank property value triggers name resolution. If "app" cannot be resolved,
        // UnknownHostException is thrown before the blank check below is reached.
        String host = StringUtils.isNotBlank(hostFromProperties) ? hostFromProperties : getHostForApp();
        if (StringUtils.isBlank(host)) {
            throw new NotificationException("ERROR: failed to get CMS host.");
        }
        logger.debug(String.format("CMS host: %s", host));
        return host;
    }

    /**
     * Resolve the address of the host named "app".
     * @return the host address
     */
    private String getHostForApp() throws UnknownHostException {
        // Returns the textual IP address, so the generated links contain an address rather than a
        // host name.
        return InetAddress.getByName(HOST_NAME_WATCHPOINT_APP).getHostAddress();
    }

    /**
     * Using commmon http client to get rest API result.
     * @param workOrderId
     * @return
     * @throws InterruptedException 
     * @throws JsonProcessingException 
     * @throws ObjectLoadingException 
     */
    private WorkOrderDetails getWorkOrderDetails(Long workOrderId)
            throws InterruptedException, JsonProcessingException, ObjectLoadingException {
        CommonHttpClient client = new CommonHttpClient.CommonHttpClientBuilder().sslMode(SSLMode.CERT).build();
        // A non-numeric property value makes parseInt throw NumberFormatException.
        Integer retryMax = Integer
                .parseInt(NotificationProperties.getStringPropertyWithDefaultValue(resource,
                        "workorder.details.retry.max", DEFAULT_RETRY_COUNT));
        Integer retryInterval = Integer
                .parseInt(NotificationProperties.getStringPropertyWithDefaultValue(resource,
                        "workorder.details.retry.interval.seconds", DEFAULT_RETRY_INTERVAL_IN_SECONDS));
        logger.debug(String.format("Get retry max: %s, and retry count: %s", retryMax, retryInterval));
        // This client-level policy only retries on IOException. The loop below is a separate poll
        // that repeats on the status code and the body content.
        setRetryPolicy(client, retryMax, retryInterval);
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        String url = String.format(WORK_ORDER_DETAIL_FORMAT, workOrderId);
        logger.debug(String.format("Get work order details via url: %s, headers: %s", url, headers));
        ResponseEntity response = new ResponseEntity();
        int currentRetryTimes = 0;
        int responseStatus = 0;
        // Runs up to retryMax + 1 times and sleeps after every attempt that does not succeed,
        // including the last. With the defaults of 3 and 5 this is 4 requests and 20 seconds of
        // sleep in the worst case.
        while(currentRetryTimes <= retryMax) {
            response = client.sendHttpRequest(url, null, HttpMethod.GET, headers);
            String responseBody = response.getBody();
            responseStatus = response.getStatusCode();
            logger.info(String.format("Get work order details: %s, status code: %s", responseBody, responseStatus));
            // Succeeds only on a 200 whose body has an end or error time. Without one, the work
            // order is treated as unfinished and polled again. On success the body is parsed a
            // second time here.
            if (Response.Status.OK.getStatusCode() == responseStatus && !workOrderDetailsNotValid(responseBody)) {
                return mapper.readValue(responseBody, WorkOrderDetails.class);
            }
            currentRetryTimes++;
            Thread.sleep(retryInterval * 1000L);
        }
        //Set the workorder timestamp as empty, we allow empty timestamp if workorder is gone.
        if(Response.Status.NOT_FOUND.getStatusCode() == responseStatus) {
            WorkOrderDetails workOrderDetails = new WorkOrderDetails();
            workOrderDetails.setEnd("");
            return workOrderDetails;
        }
        //Still in progress or failed, this is an error situation.
        String errorMessage = String.format("Response status code is %s, error message: %s",
                response.getStatusCode(), response.getBody());
        logger.error(errorMessage);
        throw new IllegalStateException(errorMessage);
    }

    private void setRetryPolicy(CommonHttpClient client, Integer retryMax, Integer retryInterval) {
        final SimpleRetryPolicy retryPolicy = new SimpleRetryPolicy();
        // Uses the same limit and interval that the polling loop uses.
        retryPolicy.setMaxAttempts(retryMax);
        retryPolicy.setRetryInterval(retryInterval);
        retryPolicy.setRetryOnExceptions(new Class[] { IOException.class });
        client.setRetryPolicy(retryPolicy);
    }

    /**
     * Returns true for a blank body, a null parse result, or a body with neither end nor error
     * time. A body that cannot be parsed throws JsonProcessingException out of getWorkOrderDetails
     * instead of being retried.
     */
    private boolean workOrderDetailsNotValid(String responseBody) throws JsonProcessingException {
        if (StringUtils.isBlank(responseBody)) {
            return true;
        }
        WorkOrderDetails workOrderDetails = mapper.readValue(responseBody, WorkOrderDetails.class);
        if (workOrderDetails == null) {
            return true;
        }
        return workOrderDetails.getEnd() == null && workOrderDetails.getErrorTime() == null;
    }

    /**
     * Use commmon http client to send notification.
     * 
     * @param body request payload of notification
     * @return
     * @throws ObjectLoadingException 
     */
    private ResponseEntity sendPostRequest(final String body) throws ObjectLoadingException {
        // A new client is built for each notification, so the retry policy set below reflects the
        // current property values.
        CommonHttpClient client = new CommonHttpClient.CommonHttpClientBuilder().sslMode(SSLMode.CERT).build();
        int retryMax = Integer.parseInt(NotificationProperties.getStringPropertyWithDefaultValue(resource,
                "notification.policy.retry.max", DEFAULT_RETRY_COUNT));
        int retryInterval = Integer.parseInt(NotificationProperties.getStringPropertyWithDefaultValue(resource,
                "notification.policy.retry.interval.seconds", DEFAULT_RETRY_INTERVAL_IN_SECONDS));

        setRetryPolicy(client, retryMax, retryInterval);
        Map<String, String> header = assembleHeader();

        String notificationURI = NotificationProperties.getStringProperty(resource, "ecms.api.notification");
        // Only an HTTPDevice destination supplies a URL. Any other destination type yields "" and
        // is rejected below.
        String url = getDestination() instanceof HTTPDevice ? ((HTTPDevice) getDestination()).getUrl() : "";
        if ("".equals(url)) {
            throw new IllegalArgumentException("Destination is empty, please check the connection string of Resource.");
        }
        // The configured path is appended as-is with no separator added, so a base ending in /api
        // and a path /notify join to /api/notify.
        url = url + (StringUtils.isBlank(notificationURI) ? "" : notificationURI);
        logger.debug(String.format("Send out notification url: %s", url));

        return client.sendHttpRequest(url, body, HttpMethod.POST, header);
    }

    private Map<String, String> assembleHeader() throws ObjectLoadingException {
        Map<String, String> header = new HashMap<>();
        // Set before the property headers are merged, so a same-named entry from the properties
        // replaces it.
        header.put("Content-Type", "application/json");

        // get other headers from the notification properties
        Map<String, String> propertyMap = NotificationProperties
                .getStringPropertyByPrefix(resource, "notification.header.keyvalue");
        if (!propertyMap.isEmpty())
            header.putAll(propertyMap);

        return header;
    }

    /**
     * Make sure the required fields are not empty.
     * 
     * @param workflowMessage instance of WF message
     */
    private void validateRequiredInputFields(WorkflowMessage workflowMessage) {
        // These four fields are always required. The two checks below add the fields that only
        // some messages need.
        Util.validateRequired(workflowMessage, new String[] { IDENTIFIER, TITLE_ID, OPERATION, STATUS });
        // "failed" in any case makes failureReason and workOrderId mandatory.
        if (STATUS_FAILED.equalsIgnoreCase(Util.getStringValueTrimmed(workflowMessage, STATUS))) {
            Util.validateRequired(workflowMessage, new String[] { FAILURE_REASON, WORK_ORDER_ID });
        }
        // A blank timestamp is looked up by the work order.
        if (StringUtils.isBlank(Util.getStringValueTrimmed(workflowMessage, TIMESTAMP))) {
            Util.validateRequired(workflowMessage, new String[] { WORK_ORDER_ID });
        }
    }

}
