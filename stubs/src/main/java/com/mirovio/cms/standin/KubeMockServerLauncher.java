// Stand-in for the Kubernetes API server: starts fabric8's mock server in CRUD mode on a loopback port and writes a
// kubeconfig that points at it. Arguments: port (0 takes a free one) and the kubeconfig file to write.
package com.mirovio.cms.standin;

import io.fabric8.kubernetes.client.server.mock.KubernetesCrudDispatcher;
import io.fabric8.kubernetes.client.server.mock.KubernetesMockServer;
import io.fabric8.mockwebserver.Context;
import io.fabric8.mockwebserver.MockWebServer;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

public final class KubeMockServerLauncher {

    private KubeMockServerLauncher() {
    }

    public static void main(String[] args) throws IOException {
        KubernetesMockServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Kubernetes API stand-in on " + server.url("/") + ", kubeconfig " + args[1]);
    }

    public static KubernetesMockServer start(int port, Path kubeconfig) throws IOException {
        // CRUD mode keeps objects in memory. Unlike a real API server, it does not validate them
        // against the schema, and it is reached over plain http.
        KubernetesMockServer server = new KubernetesMockServer(new Context(), new MockWebServer(), new HashMap<>(),
                new KubernetesCrudDispatcher(), false);
        server.init(InetAddress.getLoopbackAddress(), port);
        if (kubeconfig.getParent() != null) {
            Files.createDirectories(kubeconfig.getParent());
        }
        Files.writeString(kubeconfig, String.join("\n",
                "apiVersion: v1",
                "kind: Config",
                "clusters:",
                "- name: mock",
                "  cluster:",
                "    server: http://" + server.getHostName() + ":" + server.getPort(),
                "contexts:",
                "- name: mock",
                "  context:",
                "    cluster: mock",
                "    user: mock",
                "current-context: mock",
                "users:",
                "- name: mock",
                "  user:",
                "    token: mock",
                ""));
        return server;
    }
}
