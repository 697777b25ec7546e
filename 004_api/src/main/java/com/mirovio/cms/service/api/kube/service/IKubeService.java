package com.mirovio.cms.service.api.kube.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mirovio.cms.service.api.kube.exception.KubeOperationException;

import io.kubernetes.client.openapi.ApiException;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Operations on one kind of Kubernetes object in a namespace.
 */
public interface IKubeService<T> {

    T create(String yamlBody) throws KubeOperationException;

    T replace(String yamlBody) throws KubeOperationException;

    /** Null when the object does not exist. */
    T read(String name, String namespace) throws KubeOperationException;

    void delete(String name, String namespace) throws KubeOperationException;

    /** Applies the JSON patch operations, each one JSON object, together. */
    T patch(String name, String namespace, List<String> patcherList) throws KubeOperationException;

    /** The operations as one JSON array. */
    default String convertPatcherToJson(List<String> patcherList) {
        return "[" + String.join(",", patcherList) + "]";
    }

    /** The message of the Status in the response body, else the exception's own message. */
    default String parseErrorMessage(ApiException e) {
        if (StringUtils.isNotBlank(e.getResponseBody())) {
            try {
                String message = new ObjectMapper().readTree(e.getResponseBody()).path("message").asText();
                if (StringUtils.isNotBlank(message)) {
                    return message;
                }
            } catch (IOException notJson) {
                // fall back to the exception's message
            }
        }
        return e.getMessage();
    }
}
