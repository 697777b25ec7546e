/*
 * Creates, replaces, reads, deletes and patches ConfigMaps through the Kubernetes client's
 * CoreV1Api, bound to the ApiClient passed at construction. Create and replace first parse the
 * YAML body into a V1ConfigMap and take the name and namespace from its metadata, refusing a body
 * that lacks either. Read, delete and patch take the name and namespace as arguments. API failures
 * become KubeOperationException carrying the server's Status message when parseErrorMessage finds
 * one, except that read turns a 404 into null.
 */
package com.mirovio.cms.service.api.kube.service.impl;

import com.mirovio.cms.service.api.kube.exception.KubeOperationException;
import com.mirovio.cms.service.api.kube.service.IKubeService;

import io.kubernetes.client.custom.V1Patch;
import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.models.V1ConfigMap;
import io.kubernetes.client.openapi.models.V1DeleteOptions;
import io.kubernetes.client.util.Yaml;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * ConfigMap operations over CoreV1Api. Every ApiException is wrapped in a KubeOperationException
 * that names the namespace and the configMap.
 */
public class KubeConfigMapService implements IKubeService<V1ConfigMap> {

    private CoreV1Api coreV1Api;

    public KubeConfigMapService(ApiClient apiClient) {
        this.coreV1Api = new CoreV1Api(apiClient);
    }

    @Override
    public V1ConfigMap create(String yamlBody) throws KubeOperationException {
        // Parsing and validating first means a bad body never reaches the API server and
        // getMetadata below is never null.
        V1ConfigMap configMap = yamlFormatAndRequiredValidate(yamlBody);
        String name = configMap.getMetadata().getName();
        String namespace = configMap.getMetadata().getNamespace();
        try {
            // The four nulls leave the call's optional parameters unset.
            return coreV1Api.createNamespacedConfigMap(namespace, configMap, null, null, null, null);
        } catch (ApiException e) {
            throw new KubeOperationException(String.format("Create configMap [%s]:[%s] fail, reason:%s", namespace, name, parseErrorMessage(e)), e);
        }
    }

    @Override
    public V1ConfigMap replace(String yamlBody) throws KubeOperationException {
        V1ConfigMap configMap = yamlFormatAndRequiredValidate(yamlBody);
        String name = configMap.getMetadata().getName();
        String namespace = configMap.getMetadata().getNamespace();
        try {
            // The body's own name and namespace select the ConfigMap to replace.
            return coreV1Api.replaceNamespacedConfigMap(name, namespace, configMap, null, null, null, null);
        } catch (ApiException e) {
            throw new KubeOperationException(String.format("Replace configMap [%s]:[%s] fail, reason:%s", namespace, name, parseErrorMessage(e)), e);
        }
    }

    @Override
    public V1ConfigMap read(String name, String namespace) throws KubeOperationException {
        try {
            return coreV1Api.readNamespacedConfigMap(name, namespace, null);
        } catch (ApiException e) {
            // Only a 404 means the ConfigMap is absent; any other status, for example 403, is
            // still thrown.
            if (e.getCode() != 404) { //API not found exception should be ignored
                throw new KubeOperationException(String.format("Read configMap [%s]:[%s] fail, reason:%s", namespace, name, parseErrorMessage(e)), e);
            }
            return null;
        }
    }

    @Override
    public void delete(String name, String namespace) throws KubeOperationException {
        try {
            // An empty V1DeleteOptions is sent as the body; a ConfigMap that is already gone is
            // not special-cased here, so its error status throws.
            coreV1Api.deleteNamespacedConfigMap(name, namespace, null, null, null, null, null, new V1DeleteOptions());
        } catch (ApiException e) {
            throw new KubeOperationException(String.format("Delete configMap [%s]:[%s] fail, reason:%s", namespace, name, parseErrorMessage(e)), e);
        }
    }

    @Override
    public V1ConfigMap patch(String name, String namespace, List patcherList) throws KubeOperationException {
        // Each list entry must be one JSON Patch operation; for example, entries A and B are sent
        // as "[A,B]".
        V1Patch body = new V1Patch(convertPatcherToJson(patcherList));
        try {
            return coreV1Api.patchNamespacedConfigMap(name, namespace, body, null, null, null, null, null);
        } catch (ApiException e) {
            throw new KubeOperationException(String.format("Patch configMap [%s]:[%s] fail, reason:%s", namespace, name, parseErrorMessage(e)), e);
        }
    }

    private V1ConfigMap yamlFormatAndRequiredValidate(String yamlBody) throws KubeOperationException {
        V1ConfigMap configMap;
        try {
            // Any failure while loading is wrapped, not only a syntax error, and the message
            // includes the whole YAML body.
            configMap = Yaml.loadAs(yamlBody, V1ConfigMap.class);
        } catch (Exception e) {
            throw new KubeOperationException(String.format("Operate ConfigMap fail, incorrect format: %s", yamlBody), e);
        }

        // A body that loads as null, or that lacks metadata, a name or a namespace, fails here;
        // isEmpty still lets through a name made only of spaces.
        if (configMap == null || configMap.getMetadata() == null || StringUtils.isEmpty(configMap.getMetadata().getName())
                || StringUtils.isEmpty(configMap.getMetadata().getNamespace())) {
            throw new KubeOperationException("Operate ConfigMap fail, name and namespace are required.");
        }
        return configMap;
    }
}
