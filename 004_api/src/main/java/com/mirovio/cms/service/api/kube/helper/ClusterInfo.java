package com.mirovio.cms.service.api.kube.helper;

/**
 * One cluster to operate on: its name, type and, when not local, the path of its kubeconfig.
 */
public class ClusterInfo {

    private final String name;
    private final String type;
    private final String kubeConfig;

    public ClusterInfo(String name, String type, String kubeConfig) {
        this.name = name;
        this.type = type;
        this.kubeConfig = kubeConfig;
    }

    public String getName() {
        return name;
    }

    public String getKubeConfig() {
        return kubeConfig;
    }

    public boolean isLocal() {
        return ClusterType.LOCAL.getVal().equals(type);
    }

    @Override
    public String toString() {
        return name + " (" + type + (kubeConfig == null ? "" : ", " + kubeConfig) + ")";
    }
}
