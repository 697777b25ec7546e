/*
 * Tests the update-from-file, get-by-id and delete-by-id dispatchers and the EsniHBS heartbeat
 * against two local servers. One is a StandInHttpServer that keeps resources. The other is a
 * failing HttpServer that hands out a token at /o/token and answers every other request with the
 * static errorStatus and errorBody. Dispatchers are built by reflection with a null configuration,
 * and each reply's type or nack text is checked. Because the error settings are shared, each test
 * sets them before using failingUrl. Get and delete ack a 404, while other errors nack with the
 * message taken from an XML or JSON body.
 */
package com.mirovio.cms.esni.adaptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mirovio.cms.esni.EsniHBS;
import com.mirovio.cms.standin.StandInHttpServer;
import com.sun.net.httpserver.HttpServer;
import com.tandbergtv.workflow.adaptor.conf.IDispatcherConfiguration;
import com.tandbergtv.workflow.adaptor.dispatcher.AbstractDispatcher;
import com.tandbergtv.workflow.comm.HTTPDevice;
import com.tandbergtv.workflow.comm.IDestination;
import com.tandbergtv.workflow.message.WorkflowMessage;
import com.tandbergtv.workflow.resourcemanager.entities.Resource;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EsniDispatchersTest {

    private static StandInHttpServer server;
    private static String esniUrl;
    /** Issues tokens, then answers every request with errorStatus and errorBody. */
    private static HttpServer failing;
    private static String failingUrl;
    /**
     * Volatile because the server's handler thread reads these fields while the test thread writes
     * them.
     */
    private static volatile int errorStatus;
    private static volatile String errorBody;

    @TempDir
    Path folder;

    @BeforeAll
    static void startServers() throws Exception {
        server = new StandInHttpServer(0);
        server.start();
        esniUrl = "http://localhost:" + server.getPort() + "/esni";
        failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", exchange -> {
            // The token path always returns 200, so a client that first asks for a token gets one,
            // and its next request meets the configured error.
            boolean token = "/o/token".equals(exchange.getRequestURI().getPath());
            byte[] body = (token ? "{\"access_token\":\"t\"}" : errorBody).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(token ? 200 : errorStatus, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        failing.start();
        failingUrl = "http://localhost:" + failing.getAddress().getPort() + "/esni";
    }

    @AfterAll
    static void stopServers() {
        server.stop();
        failing.stop(0);
    }

    /**
     * keyValues are key and value pairs. The dispatcher class must have a public
     * (IDispatcherConfiguration, IDestination) constructor, or getConstructor throws
     * NoSuchMethodException.
     */
    private static WorkflowMessage send(Class<? extends AbstractDispatcher> type, String url, String... keyValues)
            throws Exception {
        WorkflowMessage message = new WorkflowMessage();
        for (int i = 0; i < keyValues.length; i += 2) {
            message.putValue(keyValues[i], keyValues[i + 1]);
        }
        HTTPDevice destination = new HTTPDevice("esni", url);
        return type.getConstructor(IDispatcherConfiguration.class, IDestination.class).newInstance(null, destination)
                .dispatch(message);
    }

    private Path file(String content) throws Exception {
        // Each call overwrites the same resource.xml in this test's temporary folder.
        return Files.writeString(folder.resolve("resource.xml"), content);
    }

    @Test
    void updateFromFileThenGetReturnsTheContent() throws Exception {
        Path resource = file("<resource id=\"r1\"/>");
        assertEquals(WorkflowMessage.Type.ACK, send(UpdateResourceByFileDispatcher.class, esniUrl,
                "serviceId", "s1", "id", "r1", "resourceFilePath", resource.toString()).getType());

        WorkflowMessage reply = send(GetResourceByIdDispatcher.class, esniUrl, "serviceId", "s1", "id", "r1");
        assertEquals(WorkflowMessage.Type.ACK, reply.getType());
        // The get reply carries the stored file content unchanged under "resource".
        assertEquals("<resource id=\"r1\"/>", reply.getValue("resource"));
    }

    @Test
    void deleteThenGetFindsNothingAndAMissingResourceIsAcked() throws Exception {
        send(UpdateResourceByFileDispatcher.class, esniUrl, "serviceId", "s1", "id", "r2", "resourceFilePath",
                file("<resource/>").toString());
        assertEquals(WorkflowMessage.Type.ACK,
                send(DeleteResourceByIdDispatcher.class, esniUrl, "serviceId", "s1", "id", "r2").getType());

        WorkflowMessage reply = send(GetResourceByIdDispatcher.class, esniUrl, "serviceId", "s1", "id", "r2");
        assertEquals(WorkflowMessage.Type.ACK, reply.getType());
        // After the delete, get still acks but with no resource value, and a second delete of the
        // gone resource also acks.
        assertNull(reply.getValue("resource"));
        assertEquals(WorkflowMessage.Type.ACK,
                send(DeleteResourceByIdDispatcher.class, esniUrl, "serviceId", "s1", "id", "r2").getType());

        // A 404 with an empty body from the failing server is acked by both get and delete.
        errorStatus = 404;
        errorBody = "";
        assertEquals(WorkflowMessage.Type.ACK,
                send(GetResourceByIdDispatcher.class, failingUrl, "serviceId", "s1", "id", "r2").getType());
        assertEquals(WorkflowMessage.Type.ACK,
                send(DeleteResourceByIdDispatcher.class, failingUrl, "serviceId", "s1", "id", "r2").getType());
    }

    @Test
    void getNacksWithTheMessageOfAnXmlOrJsonErrorBody() throws Exception {
        errorStatus = 500;
        errorBody = "<error><message>bad id</message></error>";
        // The nack text is the fixed prefix followed by the error element's message.
        assertEquals("Failed to get resource: bad id",
                send(GetResourceByIdDispatcher.class, failingUrl, "serviceId", "s1", "id", "r3").getNackText());
        // A JSON body with a message field gives the same form of text.
        errorBody = "{\"message\":\"busy\"}";
        assertEquals("Failed to get resource: busy",
                send(GetResourceByIdDispatcher.class, failingUrl, "serviceId", "s1", "id", "r3").getNackText());
    }

    @Test
    void updateAndDeleteNackOnAnErrorBodyOrAMissingFile() throws Exception {
        errorStatus = 500;
        errorBody = "{\"message\":\"disk full\"}";
        assertEquals("Failed to update resource: disk full", send(UpdateResourceByFileDispatcher.class, failingUrl,
                "serviceId", "s1", "id", "r4", "resourceFilePath", file("<resource/>").toString()).getNackText());
        assertEquals("Failed to delete resource: disk full",
                send(DeleteResourceByIdDispatcher.class, failingUrl, "serviceId", "s1", "id", "r4").getNackText());
        // A file path that does not exist nacks instead of throwing, even against the working
        // server.
        assertEquals(WorkflowMessage.Type.NACK, send(UpdateResourceByFileDispatcher.class, esniUrl, "serviceId", "s1",
                "id", "r4", "resourceFilePath", folder.resolve("none.xml").toString()).getType());
    }

    @Test
    void missingRequiredFieldIsRefused() {
        // With no id given, the dispatch is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> send(GetResourceByIdDispatcher.class, esniUrl, "serviceId", "s1"));
    }

    @Test
    void heartbeatSucceedsWithATokenAndFailsOnAnErrorStatus() {
        // The working server's root answers, so the heartbeat reports true exactly once;
        // "/esni/missing" gets an error status and a single false.
        assertEquals(List.of(true), beat(esniUrl.replace("/esni", "/")));
        assertEquals(List.of(false), beat(esniUrl + "/missing"));
    }

    private static List<Boolean> beat(String heartbeatUrl) {
        EsniHBS strategy = new EsniHBS();
        strategy.setResource(new Resource("esni", heartbeatUrl));
        List<Boolean> outcomes = new ArrayList<>();
        strategy.addListener((event, success) -> outcomes.add(success));
        strategy.beat();
        return outcomes;
    }
}
