/*
 * Cluster types by their text; ClusterInfo.isLocal matches its type against LOCAL's value.
 */
package com.mirovio.cms.service.api.kube.helper;

/**
 * Types of cluster in cms-ct-info.json.
 */
public enum ClusterType {
    LOCAL("local");

    private final String val;

    ClusterType(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
