package com.mirovio.cms.service.api.kube.exception;

/**
 * A Kubernetes operation that failed or was refused.
 */
public class KubeOperationException extends Exception {

    public KubeOperationException(String message) {
        super(message);
    }

    public KubeOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
