/*
 * Runs KubeServiceService against one fabric8 mock server shared by the whole class, with its
 * kubeconfig written to a temporary folder. One test walks a Service through create, replace, JSON
 * Patch and delete. The other two check that a server error and bad YAML both surface as
 * KubeOperationException.
 */
package com.mirovio.cms.service.api.kube.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mirovio.cms.service.api.kube.exception.KubeOperationException;
import com.mirovio.cms.standin.KubeMockServerLauncher;

import io.fabric8.kubernetes.client.server.mock.KubernetesMockServer;
import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.util.Config;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KubeServiceServiceTest {

    private static KubernetesMockServer server;
    private static KubeServiceService services;

    @BeforeAll
    static void startServer(@TempDir Path folder) throws Exception {
        Path kubeconfig = folder.resolve("kubeconfig");
        server = KubeMockServerLauncher.start(0, kubeconfig);
        ApiClient client = Config.fromConfig(kubeconfig.toString());
        // A five-second read timeout makes a hung request fail the test instead of blocking it.
        client.setReadTimeout(5000);
        services = new KubeServiceService(client);
    }

    @AfterAll
    static void stopServer() {
        server.destroy();
    }

    /**
     * The name and port vary per call, so tests sharing the one server don't collide.
     */
    private static String service(String name, int port) {
        return String.join("\n", "apiVersion: v1", "kind: Service", "metadata:", "  name: " + name,
                "  namespace: cms", "spec:", "  ports:", "  - port: " + port);
    }

    @Test
    void createsReplacesPatchesAndDeletesAService() throws Exception {
        services.create(service("web", 8080));
        services.replace(service("web", 8081));
        assertEquals(8081, services.read("web", "cms").getSpec().getPorts().get(0).getPort());

        // One JSON Patch operation per list element; this one turns the first port, 8081, into
        // 9090.
        services.patch("web", "cms", List.of("{\"op\": \"replace\", \"path\": \"/spec/ports/0/port\", \"value\": 9090}"));
        assertEquals(9090, services.read("web", "cms").getSpec().getPorts().get(0).getPort());

        services.delete("web", "cms");
        // After the delete, read's 404 handling gives null rather than an exception.
        assertNull(services.read("web", "cms"));
    }

    @Test
    void failureCarriesTheServersReason() throws Exception {
        // The first create succeeds, so the second meets a conflict. The server's "already exists"
        // text must follow the namespace-and-name prefix in the message.
        services.create(service("twice", 8080));
        KubeOperationException e = assertThrows(KubeOperationException.class,
                () -> services.create(service("twice", 8080)));
        assertTrue(e.getMessage().startsWith("Create service [cms]:[twice] fail, reason:"), e.getMessage());
        assertTrue(e.getMessage().contains("already exists"), e.getMessage());
    }

    @Test
    void yamlWithoutNamespaceOrNotYamlIsRefused() {
        // Missing namespace fails the required-field check, while the unclosed flow sequence fails
        // YAML parsing.
        assertThrows(KubeOperationException.class,
                () -> services.create("apiVersion: v1\nkind: Service\nmetadata:\n  name: web\n"));
        assertThrows(KubeOperationException.class, () -> services.create("{not: [yaml"));
    }
}
