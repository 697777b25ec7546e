/*
 * Wraps CoreV1Api calls for Kubernetes Service objects behind the create, replace, read, delete
 * and patch operations of IKubeService. Create and replace parse a YAML document into a V1Service
 * and take the name and namespace from its metadata. Read, delete and patch take them as
 * arguments. Each ApiException is rethrown as a KubeOperationException carrying the namespace, the
 * name and a parsed reason, except a 404 on read, which yields null.
 */
package com.mirovio.cms.service.api.kube.service.impl;

import com.mirovio.cms.service.api.kube.exception.KubeOperationException;
import com.mirovio.cms.service.api.kube.service.IKubeService;

import io.kubernetes.client.custom.V1Patch;
import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.models.V1DeleteOptions;
import io.kubernetes.client.openapi.models.V1Service;
import io.kubernetes.client.util.Yaml;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class KubeServiceService implements IKubeService<V1Service> {

    private CoreV1Api coreV1Api;

    public KubeServiceService(ApiClient apiClient) {
        this.coreV1Api = new CoreV1Api(apiClient);
    }

    public KubeServiceService(CoreV1Api coreV1Api) {
        this.coreV1Api = coreV1Api;
    }

    @Override
    public V1Service create(String yamlBody) throws KubeOperationException {
        // The target namespace comes from the YAML body itself, not from a separate argument.
        V1Service service = yamlFormatAndRequiredValidate(yamlBody);
        String name = service.getMetadata().getName();
        String namespace = service.getMetadata().getNamespace();
        V1Service result;
        try {
            result = coreV1Api.createNamespacedService(namespace, service, null, null, null, null);
        } catch (ApiException e) {
            throw new KubeOperationException(String.format("Create service [%s]:[%s] fail, reason:%s", namespace, name, parseErrorMessage(e)), e);
        }
        return result;
    }

    @Override
    public V1Service replace(String yamlBody) throws KubeOperationException {
        V1Service service = yamlFormatAndRequiredValidate(yamlBody);
        String name = service.getMetadata().getName();
        String namespace = service.getMetadata().getNamespace();
        V1Service result;
        try {
            result = coreV1Api.replaceNamespacedService(name, namespace, service, null, null, null, null);
        } catch (ApiException e) {
            throw new KubeOperationException(String.format("Replace service [%s]:[%s] fail, reason:%s", namespace, name, parseErrorMessage(e)), e);
        }
        return result;
    }

    @Override
    public V1Service read(String name, String namespace) throws KubeOperationException {
        V1Service result = null;
        try {
            result = coreV1Api.readNamespacedService(name, namespace, null);
        } catch (ApiException e) {
            // A 404 means the Service does not exist; read then returns null, so callers must
            // check for null before using the result.
            if (e.getCode() != 404) { //API not found exception should be ignored
                throw new KubeOperationException(String.format("Read service [%s]:[%s] fail, reason:%s", namespace, name, parseErrorMessage(e)), e);
            }
        }
        return result;
    }

    @Override
    public void delete(String name, String namespace) throws KubeOperationException {
        try {
            // An empty V1DeleteOptions body is sent, leaving grace period and propagation policy
            // to the server's defaults.
            coreV1Api.deleteNamespacedService(name, namespace, null, null, null, null,
                    null, new V1DeleteOptions());
        } catch (ApiException e) {
            throw new KubeOperationException(String.format("Delete service [%s]:[%s] fail, reason:%s", namespace, name, parseErrorMessage(e)), e);
        }
    }

    @Override
    public V1Service patch(String name, String namespace, List patcherList) throws KubeOperationException {
        // patcherList holds JSON Patch operation strings, like the replace operations built in
        // BackupHandler; convertPatcherToJson turns them into one body, which is sent in a single
        // call.
        V1Patch body = new V1Patch(convertPatcherToJson(patcherList));
        V1Service result;
        try {
            result = coreV1Api.patchNamespacedService(name, namespace, body, null, null, null, null, null);
        } catch (ApiException e) {
            throw new KubeOperationException(String.format("Patch service [%s]:[%s] fail, reason:%s", namespace, name, parseErrorMessage(e)), e);
        }
        return result;
    }

    /**
     * Any parse error, a document that yields null, or a missing name or namespace raises
     * KubeOperationException before any API call is made.
     */
    private V1Service yamlFormatAndRequiredValidate(String yamlBody) throws KubeOperationException {
        V1Service service;
        try {
            service = Yaml.loadAs(yamlBody, V1Service.class);
        } catch (Exception e) {
            throw new KubeOperationException(String.format("Operate CronJob fail, incorrect format: %s", yamlBody), e);
        }

        // StringUtils.isEmpty treats null and the empty string alike, but a name made only of
        // spaces passes.
        if (service == null || service.getMetadata() == null || StringUtils.isEmpty(service.getMetadata().getName())
                || StringUtils.isEmpty(service.getMetadata().getNamespace())) {
            throw new KubeOperationException("Operate Service fail, name and namespace are required.");
        }
        return service;
    }
}
