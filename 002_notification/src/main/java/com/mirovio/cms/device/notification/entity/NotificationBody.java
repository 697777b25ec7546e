/*
 * Holds the JSON body of one title notification. Jackson reads the private fields directly, since
 * there are no getters, and leaves out every field that is still null. The five constructor values
 * are fixed. Timestamp, failure reason, work order link and additional info are set afterwards,
 * and any of them left unset is absent from the JSON rather than sent as null.
 */
package com.mirovio.cms.device.notification.entity;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;

/**
 * The JSON sent to ECMS about one title operation; values left unset are not sent.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class NotificationBody {

    private final String identifier;
    private final String status;
    private final String operation;
    private final String titleDetailsHref;
    private final String titleViewLink;
    private String timestamp;
    private String failureReason;
    private String workOrderHref;
    /**
     * Serialised as a nested object of its entries; an empty map is still sent, since only null is
     * left out.
     */
    private Map<String, String> additionalInfo;

    public NotificationBody(String identifier, String status, String operation, String titleDetailsHref,
            String titleViewLink) {
        this.identifier = identifier;
        this.status = status;
        this.operation = operation;
        this.titleDetailsHref = titleDetailsHref;
        this.titleViewLink = titleViewLink;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    public void setWorkOrderHref(String workOrderHref) {
        this.workOrderHref = workOrderHref;
    }

    public void setAdditionalInfo(Map<String, String> additionalInfo) {
        this.additionalInfo = additionalInfo;
    }
}
