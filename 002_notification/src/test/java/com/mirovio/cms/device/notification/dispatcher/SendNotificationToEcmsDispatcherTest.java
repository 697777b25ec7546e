/*
 * Tests SendNotificationToEcmsDispatcher by dispatching workflow messages to a local
 * StandInHttpServer and reading back, from its /notifications path, the JSON the dispatcher
 * posted. It checks how message values become body fields: links built from the title and work
 * order ids, a reformatted timestamp, failure fields only for a failed status, additional info
 * paired from two comma lists, and a timestamp fetched from the work order when none is given. It
 * also checks that an error status or an empty URL throws NotificationException and a missing
 * required value throws IllegalArgumentException.
 */
package com.mirovio.cms.device.notification.dispatcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mirovio.cms.device.notification.exception.NotificationException;
import com.mirovio.cms.standin.StandInHttpServer;
import com.mirovio.neptune.common.http.CommonHttpClient;
import com.mirovio.neptune.common.http.util.HttpMethod;
import com.sun.net.httpserver.HttpServer;
import com.tandbergtv.workflow.comm.HTTPDevice;
import com.tandbergtv.workflow.message.WorkflowMessage;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SendNotificationToEcmsDispatcherTest {

    private static final CommonHttpClient client = new CommonHttpClient.CommonHttpClientBuilder().build();
    private static StandInHttpServer server;
    private static String base;

    @BeforeAll
    static void startServer() throws Exception {
        // Fixes the default time zone for the whole class, so any timestamp handling that depends
        // on it gives the same text on every machine.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        server = new StandInHttpServer(0);
        server.start();
        base = "http://localhost:" + server.getPort();
        // Points CommonHttpClient's base URL at the local server, so requests relative to it, such
        // as the work order lookup, reach that server.
        System.setProperty(CommonHttpClient.BASE_URL_PROPERTY, base);
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    /**
     * Every message gets identifier, titleId and operation; keyValues are key and value pairs, so
     * an odd count throws ArrayIndexOutOfBoundsException at the last key.
     */
    private static WorkflowMessage message(String status, String... keyValues) {
        WorkflowMessage message = new WorkflowMessage();
        message.putValue("identifier", "T-1");
        message.putValue("titleId", "42");
        message.putValue("operation", "publish");
        message.putValue("status", status);
        for (int i = 0; i < keyValues.length; i += 2) {
            message.putValue(keyValues[i], keyValues[i + 1]);
        }
        return message;
    }

    private static WorkflowMessage send(String url, WorkflowMessage message) {
        // The configuration is null; the device's URL is where the dispatcher posts.
        return new SendNotificationToEcmsDispatcher(null, new HTTPDevice("ecms", url)).dispatch(message);
    }

    /** Sends the message to the stand-in server and returns the JSON it received. */
    private static JsonNode notify(WorkflowMessage message) throws Exception {
        assertEquals(WorkflowMessage.Type.ACK, send(base, message).getType());
        // Reads back what the server recorded for the notification just posted.
        String received = client.sendHttpRequest(base + "/notifications", null, HttpMethod.GET, null).getBody();
        return new ObjectMapper().readTree(received);
    }

    @Test
    void failedTitleIsPostedWithReasonLinksAndAdditionalInfo() throws Exception {
        JsonNode body = notify(message("failed", "failureReason", "boom", "workOrderId", "7",
                "timestamp", "2026-12-17 10:20:30:400", "additionalInfoFields", "a, b", "additionalInfoValues", "1,2"));

        assertEquals("T-1", body.get("identifier").asText());
        assertEquals("https://cms.test:8443/services/titles/42", body.get("titleDetailsHref").asText());
        // The space between date and time becomes "T" and the colon before the milliseconds
        // becomes a dot.
        assertEquals("2026-12-17T10:20:30.400", body.get("timestamp").asText());
        assertEquals("boom", body.get("failureReason").asText());
        assertEquals("https://cms.test:8443/v1/workflow/processes/7", body.get("workOrderHref").asText());
        // The field list "a, b" is split on commas and trimmed, so "b" pairs with the second value
        // "2".
        assertEquals("2", body.get("additionalInfo").get("b").asText());
    }

    @Test
    void otherStatusAddsNoFailureAndUnmatchedInfoIsLeftOut() throws Exception {
        JsonNode body = notify(message("done", "timestamp", "2026-12-17 10:20:30:400",
                "additionalInfoFields", "a,b", "additionalInfoValues", "1"));

        assertFalse(body.has("failureReason"));
        assertFalse(body.has("workOrderHref"));
        // Two field names but only one value, so no additionalInfo is sent at all; with neither a
        // failed status nor a workOrderId, failureReason and workOrderHref are absent too.
        assertFalse(body.has("additionalInfo"));
    }

    @Test
    void blankTimestampIsTakenFromTheWorkOrder() throws Exception {
        // Stores work order 7 on the server with a PUT, so the dispatcher's lookup finds its
        // errorTime.
        client.sendHttpRequest(base + "/v1/workflow/processes/7",
                "{\"id\":7,\"errorTime\":\"2026-12-17 08:00:00:000\",\"state\":\"failed\"}", HttpMethod.PUT, null);
        // No timestamp is given, so the work order's errorTime is used, reformatted the same way.
        assertEquals("2026-12-17T08:00:00.000", notify(message("done", "workOrderId", "7")).get("timestamp").asText());
        // A work order that is gone leaves the timestamp empty.
        assertEquals("", notify(message("done", "workOrderId", "8")).get("timestamp").asText());
    }

    @Test
    void errorStatusOrMissingUrlFails() throws Exception {
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        try {
            String url = "http://localhost:" + failing.getAddress().getPort();
            WorkflowMessage message = message("done", "timestamp", "2026-12-17 10:20:30:400");
            // A 500 reply throws instead of producing a nack message.
            assertThrows(NotificationException.class, () -> send(url, message));
            // An empty destination URL fails the same way.
            assertThrows(NotificationException.class, () -> send("", message));
        } finally {
            failing.stop(0);
        }
    }

    @Test
    void missingRequiredFieldIsRefused() {
        WorkflowMessage noIdentifier = message("done");
        // A blank identifier counts as missing.
        noIdentifier.putValue("identifier", " ");
        assertThrows(IllegalArgumentException.class, () -> send(base, noIdentifier));
        // A failed status without a failureReason is refused, even when a workOrderId is present.
        assertThrows(IllegalArgumentException.class, () -> send(base, message("failed", "workOrderId", "7")));
    }
}
