package com.mirovio.cms.service.api.kube.utils;

import com.mirovio.cms.service.api.kube.helper.ClusterInfo;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.util.Config;
import io.kubernetes.client.util.Namespaces;

import java.io.IOException;

/**
 * Clients for the clusters, and the namespace this pod runs in.
 */
public class KubeClientUtil {

    private KubeClientUtil() {
        // No need to construct for this class
    }

    /**
     * The local cluster's client comes from KUBECONFIG, ~/.kube/config or the pod's service account; another
     * cluster's from its kubeconfig file.
     */
    public static ApiClient getClient(ClusterInfo clusterInfo) throws IOException {
        return clusterInfo.isLocal() ? Config.defaultClient() : Config.fromConfig(clusterInfo.getKubeConfig());
    }

    /** Read from the pod's service account namespace file. */
    public static String getNamespace() throws IOException {
        return Namespaces.getPodNamespace();
    }
}
