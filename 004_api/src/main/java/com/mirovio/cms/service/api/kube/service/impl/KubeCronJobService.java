/*
 * Creates, replaces, reads, deletes and patches Kubernetes CronJobs through the batch/v1 API.
 * create and replace first parse the YAML into a V1CronJob and require a metadata name and
 * namespace, which then address the request. read, delete and patch take the name and namespace
 * directly. Error text comes from parseErrorMessage, and the patch body from convertPatcherToJson.
 * read is the one place where a failure can end without an exception: a 404 there gives null.
 */
package com.mirovio.cms.service.api.kube.service.impl;

import com.mirovio.cms.service.api.kube.exception.KubeOperationException;
import com.mirovio.cms.service.api.kube.service.IKubeService;

import io.kubernetes.client.custom.V1Patch;
import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.apis.BatchV1Api;
import io.kubernetes.client.openapi.models.V1CronJob;
import io.kubernetes.client.openapi.models.V1DeleteOptions;
import io.kubernetes.client.util.Yaml;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * CronJob operations over BatchV1Api. Every ApiException is wrapped in a KubeOperationException
 * that names the namespace and the cronjob.
 */
public class KubeCronJobService implements IKubeService<V1CronJob> {

    /**
     * Built once from the given ApiClient, so every operation goes to the cluster and credentials
     * that client carries.
     */
    private BatchV1Api batchV1Api;

    public KubeCronJobService(ApiClient apiClient) {
        this.batchV1Api = new BatchV1Api(apiClient);
    }

    @Override
    public V1CronJob create(String yamlBody) throws KubeOperationException {
        // Parsing runs before the try, so format errors and missing-field errors surface with
        // their own messages rather than as API failures.
        V1CronJob cronJob = yamlFormatAndRequiredValidate(yamlBody);
        String name = cronJob.getMetadata().getName();
        String namespace = cronJob.getMetadata().getNamespace();
        try {
            // The trailing nulls leave the optional query parameters unset, so the server applies
            // its defaults.
            return batchV1Api.createNamespacedCronJob(namespace, cronJob, null, null, null, null);
        } catch (ApiException e) {
            throw new KubeOperationException(String.format("Create cronjob [%s]:[%s] fail, reason:%s", namespace, name, parseErrorMessage(e)), e);
        }
    }

    @Override
    public V1CronJob replace(String yamlBody) throws KubeOperationException {
        V1CronJob cronJob = yamlFormatAndRequiredValidate(yamlBody);
        String name = cronJob.getMetadata().getName();
        String namespace = cronJob.getMetadata().getNamespace();
        try {
            // Unlike create, the name is passed as well. The object built from the YAML is sent
            // whole, so fields left out of the YAML are not taken from the stored cronjob.
            return batchV1Api.replaceNamespacedCronJob(name, namespace, cronJob, null, null, null, null);
        } catch (ApiException e) {
            throw new KubeOperationException(String.format("Replace cronjob [%s]:[%s] fail, reason:%s", namespace, name, parseErrorMessage(e)), e);
        }
    }

    @Override
    public V1CronJob read(String name, String namespace) throws KubeOperationException {
        try {
            return batchV1Api.readNamespacedCronJob(name, namespace, null);
        } catch (ApiException e) {
            // Only a 404 is swallowed, so callers can test for existence by checking for null. For
            // example, reading a cronjob that was never created returns null, while a 403 still
            // throws.
            if (e.getCode() != 404) { //API not found exception should be ignored
                throw new KubeOperationException(String.format("Read cronjob [%s]:[%s] fail, reason:%s", namespace, name, parseErrorMessage(e)), e);
            }
            return null;
        }
    }

    @Override
    public void delete(String name, String namespace) throws KubeOperationException {
        try {
            // An empty V1DeleteOptions body leaves grace period and propagation to the server's
            // defaults. Deleting an absent cronjob throws, because 404 gets no special case here
            // as it does in read.
            batchV1Api.deleteNamespacedCronJob(name, namespace, null, null, null, null, null, new V1DeleteOptions());
        } catch (ApiException e) {
            throw new KubeOperationException(String.format("Delete cronjob [%s]:[%s] fail, reason:%s", namespace, name, parseErrorMessage(e)), e);
        }
    }

    @Override
    public V1CronJob patch(String name, String namespace, List patcherList) throws KubeOperationException {
        // The conversion happens outside the try, so only the API call's failure is wrapped with
        // the cronjob's name. Each list element is one JSON Patch operation.
        V1Patch body = new V1Patch(convertPatcherToJson(patcherList));
        try {
            return batchV1Api.patchNamespacedCronJob(name, namespace, body, null, null, null, null, null);
        } catch (ApiException e) {
            throw new KubeOperationException(String.format("Patch cronjob [%s]:[%s] fail, reason:%s", namespace, name, parseErrorMessage(e)), e);
        }
    }

    private V1CronJob yamlFormatAndRequiredValidate(String yamlBody) throws KubeOperationException {
        V1CronJob cronJob;
        try {
            // Any parse or mapping failure is caught broadly, including text that is not YAML at
            // all, and the whole input is quoted in the message.
            cronJob = Yaml.loadAs(yamlBody, V1CronJob.class);
        } catch (Exception e) {
            throw new KubeOperationException(String.format("Operate CronJob fail, incorrect format: %s", yamlBody), e);
        }

        // A document that loads to nothing gives null, hence the first check. Both fields are
        // needed because they address the request. For example, YAML with only metadata.name fails
        // here, before any request is sent.
        if (cronJob == null || cronJob.getMetadata() == null || StringUtils.isEmpty(cronJob.getMetadata().getName())
                || StringUtils.isEmpty(cronJob.getMetadata().getNamespace())) {
            throw new KubeOperationException("Operate CronJob fail, name and namespace are required.");
        }
        return cronJob;
    }
}
