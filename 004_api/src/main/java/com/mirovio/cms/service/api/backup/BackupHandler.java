/*
 * Pushes one change out to every cluster returned by CtClusterInfoHelper.getCtClustersInfo: a new
 * CronJob schedule, a new CronJob suspend flag, or one numeric setting inside a ConfigMap text
 * entry. Each public entry point loops over the clusters and calls a per-cluster worker. The
 * worker reads the current object, returns early when nothing would change, and otherwise sends a
 * single JSON Patch replace operation. A failing worker sleeps and calls itself again with a
 * higher counter, so a cluster's failure is logged rather than thrown and the loop goes on to the
 * next cluster. An interruption during the sleep, or an error while loading the cluster list, does
 * reach the caller.
 */
package com.mirovio.cms.service.api.backup;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.mirovio.cms.service.api.kube.helper.ClusterInfo;
import com.mirovio.cms.service.api.kube.helper.CtClusterInfoHelper;
import com.mirovio.cms.service.api.kube.service.impl.KubeConfigMapService;
import com.mirovio.cms.service.api.kube.service.impl.KubeCronJobService;
import com.mirovio.cms.service.api.kube.utils.KubeClientUtil;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.models.V1ConfigMap;
import io.kubernetes.client.openapi.models.V1CronJob;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class BackupHandler {

    private static final Logger logger = Logger.getLogger(BackupHandler.class);

    /**
     * Used with find(), so any name containing cms-pg, then any characters, then -fullbackup
     * qualifies, such as cms-pg-main-fullbackup.
     */
    private static final String DB_FULL_BACKUP_CRONJOB_PATTERN = "cms-pg.*-fullbackup";
    /**
     * Counts retries after the first attempt, so with a counter starting at 0 a worker makes at
     * most four attempts, three seconds apart.
     */
    private static final int MAX_RETRY_TIMES = 3;
    private static final int RETRY_INTERVAL = 3; // default time unit is second

    private BackupHandler() {
        throw new IllegalStateException("Utility class");
    }

    public static void updateCronjobsSchedule(String cronjobName, String schedule) throws IOException, InterruptedException {
        List<ClusterInfo> clusterInfos = CtClusterInfoHelper.getCtClustersInfo();
        // Clusters are handled one after another, so with all retries failing each cluster adds 9
        // seconds of sleep before the next one starts.
        for (ClusterInfo clusterInfo : clusterInfos) {
              // DB cronjob only be updated with the local case.
              if (Pattern.compile(DB_FULL_BACKUP_CRONJOB_PATTERN).matcher(cronjobName).find() && !clusterInfo.isLocal()) {
                  continue;
              }
              
              // A name matching DB_FULL_BACKUP_CRONJOB_PATTERN reaches this call only for the
              // local cluster; every other name reaches it for each cluster.
              updateCronjobScheduleWithRetry(clusterInfo, cronjobName, schedule, 0);
        }
    }

    public static void changeCronjobsEnableStatus(String cronjobName, String enableStatus) throws IOException, InterruptedException {
        List<ClusterInfo> clusterInfos = CtClusterInfoHelper.getCtClustersInfo();
        for (ClusterInfo clusterInfo : clusterInfos) {
            updateCronjobEnableStatusWithRetry(clusterInfo, cronjobName, enableStatus, 0);
        }
    }

    public static void updateConfigMapDataWithKey(String configMapName, String dataKey, String valueKey, String newValue) throws IOException, InterruptedException {
        List<ClusterInfo> clusterInfos = CtClusterInfoHelper.getCtClustersInfo();
        for (ClusterInfo clusterInfo : clusterInfos) {
            updateConfigMapDataWithRetry(clusterInfo, configMapName, dataKey, valueKey, newValue, 0);
        }
    }

    public static void updateCronjobScheduleWithRetry(ClusterInfo clusterInfo, String cronjobName, String schedule, int retryTimes) throws InterruptedException {
        try {
            ApiClient client = KubeClientUtil.getClient(clusterInfo);
            String namespace = KubeClientUtil.getNamespace();
            KubeCronJobService kubeCronJobService = new KubeCronJobService(client);
            V1CronJob cronjob = kubeCronJobService.read(cronjobName, namespace);
            // A CronJob without a spec, or a null schedule argument, throws here and goes through
            // the same retry path as an API failure.
            if (schedule.equals(Objects.requireNonNull(cronjob.getSpec()).getSchedule())) {
                logger.info(String.format("Cronjob schedule not change, skip to update the cronjob [%s] for cluster [%s].", cronjobName, clusterInfo.getName()));
                return;
            }
            List<String> patcherList = new ArrayList<>();
            patcherList.add(String.format("{\"op\": \"replace\", \"path\": \"/spec/schedule\", \"value\":\"%s\"}", schedule));
            kubeCronJobService.patch(cronjobName, namespace, patcherList);
        } catch (Exception e) {
            // The counter travels through the recursion: after the fourth failed attempt it is 4,
            // the error is logged with that last exception, and the method returns normally.
            retryTimes++;
            if (retryTimes <= MAX_RETRY_TIMES) {
                TimeUnit.SECONDS.sleep(RETRY_INTERVAL);
                logger.warn(String.format("Start to retry the [%s] time to update the cronjob [%s] for cluster [%s].", retryTimes, cronjobName, clusterInfo.getName()));
                updateCronjobScheduleWithRetry(clusterInfo, cronjobName, schedule, retryTimes);
            } else {
                logger.error(String.format("Already retry 3 times, still failed to update the cronjob [%s] for cluster [%s].", cronjobName, clusterInfo.getName()), e);
            }
        }
    }

    private static void updateConfigMapDataWithRetry(ClusterInfo clusterInfo, String configMapName, String dataKey, String valueKey, String newValue, Integer retryTimes) throws InterruptedException {
        try {
            KubeConfigMapService kubeConfigMapService = new KubeConfigMapService(KubeClientUtil.getClient(clusterInfo));
            String namespace = KubeClientUtil.getNamespace();
            V1ConfigMap configMap = kubeConfigMapService.read(configMapName, namespace);
            // A null data map or a missing dataKey throws here and is retried like a failed API
            // call.
            String originalConfigData = Objects.requireNonNull(configMap.getData().get(dataKey));
            String updatedValue = updateDataIfExists(configMapName, valueKey, newValue, originalConfigData, clusterInfo.getName());
            // Null means the setting is absent or already has the requested value; both end
            // without a patch and without a retry.
            if (updatedValue == null) {
                return;
            }

            // updatedValue is already JSON-escaped by updateDataIfExists, so newlines and quotes
            // in the ConfigMap text stay valid inside the quoted value; dataKey becomes the last
            // JSON Pointer segment as-is.
            List<String> patcherList = Arrays.asList(String.format("{\"op\": \"replace\", \"path\": \"/data/%s\", \"value\":\"%s\"}", dataKey, updatedValue));
            kubeConfigMapService.patch(configMapName, namespace, patcherList);
        } catch (Exception e) {
            retryTimes++;
            if (retryTimes <= MAX_RETRY_TIMES) {
                TimeUnit.SECONDS.sleep(RETRY_INTERVAL);
                logger.warn(String.format("Start to retry the [%s] time to update the configMap [%s] for cluster [%s].", retryTimes, configMapName, clusterInfo.getName()));
                updateConfigMapDataWithRetry(clusterInfo, configMapName, dataKey, valueKey, newValue, retryTimes);
            } else {
                logger.error(String.format("Already retry 3 times, still failed to update the configMap [%s] for cluster [%s].", configMapName, clusterInfo.getName()), e);
            }
        }
    }

    private static void updateCronjobEnableStatusWithRetry(ClusterInfo clusterInfo, String cronjobName, String enableStatus, int retryTimes) throws InterruptedException {
        try {
            ApiClient client = KubeClientUtil.getClient(clusterInfo);
            KubeCronJobService kubeCronJobService = new KubeCronJobService(client);
            String namespace = KubeClientUtil.getNamespace();
            V1CronJob cronjob = kubeCronJobService.read(cronjobName, namespace);
            // enableStatus is the wanted enabled state and suspend is its opposite, so a patch is
            // needed only when the two strings are equal. Example: "true" with suspend false
            // skips; "true" with suspend true patches suspend to false. The comparison is
            // case-sensitive, so only lowercase true or false can ever lead to a patch.
            if (!enableStatus.equals(Objects.requireNonNull(Objects.requireNonNull(cronjob.getSpec()).getSuspend()).toString())) {
                logger.info(String.format("Cronjob enable status not change, skip to update the cronjob [%s] for cluster [%s].", cronjobName, clusterInfo.getName()));
                return;
            }
            // The negated flag is written as a bare JSON boolean, not a quoted string.
            List<String> patcherList = Arrays.asList(String.format("{\"op\": \"replace\", \"path\": \"/spec/suspend\", \"value\": %s}", !Boolean.parseBoolean(enableStatus)));
            kubeCronJobService.patch(cronjobName, namespace, patcherList);
        } catch (Exception e) {
            retryTimes++;
            if (retryTimes <= MAX_RETRY_TIMES) {
                TimeUnit.SECONDS.sleep(RETRY_INTERVAL);
                logger.warn(String.format("Start to retry the [%s] time to update the cronjob [%s] enable status for cluster [%s].", retryTimes, cronjobName, clusterInfo.getName()));
                updateCronjobEnableStatusWithRetry(clusterInfo, cronjobName, enableStatus, retryTimes);
            } else {
                logger.error(String.format("Already retry 3 times, still failed to update the cronjob [%s] enable status for cluster [%s].", cronjobName, clusterInfo.getName()), e);
            }
        }
    }

    /**
     * Returns the whole originalData text with the setting rewritten and JSON-escaped, or null.
     * Example: key retention, value 14, data "a: 1\nretention: 7\n". The first match is
     * "retention: 7". Removing "retention:" and trimming leaves "7", which differs from "14".
     * Every occurrence of "retention: 7" then becomes "retention: 14", and the newlines come back
     * escaped.
     */
    private static String updateDataIfExists(String configMapName, String key, String value, String originalData, String clusterName) {
        // The key goes into the regex unchanged, so characters such as . or + keep their regex
        // meaning; only the first match is used.
        Matcher matcher = Pattern.compile(getMatchPatternByKey(key)).matcher(originalData);
        if (!matcher.find()) {
            logger.error(String.format("Setting field [%s] can not be found in kube configMap [%s] in cluster [%s].", key, configMapName, clusterName));
            return null;
        }

        String originalValue = matcher.group().replace(getReplacePatternByKey(key), "").trim();
        if (!originalValue.equals(value)) {
            logger.info(String.format("The value of [%s] will be updated from [%s] to [%s]", key, originalValue, value));
            return new String(JsonStringEncoder.getInstance().quoteAsString(originalData.replace(matcher.group(), getReplaceToPatternByKey(key, value))));
        } else {
            logger.warn(String.format("The value of setting field [%s] have no change in kube configMap [%s] in cluster [%s]. Skip it.", key, configMapName, clusterName));
            return null;
        }
    }

    /**
     * Matches the key, a colon, any whitespace including newlines, then zero or more digits.
     */
    private static String getMatchPatternByKey(String key) {
        return new StringBuffer().append("(").append(key).append(":)\\s*\\d*").toString();
    }

    private static String getReplacePatternByKey(String key) {
        return new StringBuffer().append(key).append(":").toString();
    }

    /**
     * Always writes exactly one space after the colon, whatever spacing the original had.
     */
    private static String getReplaceToPatternByKey(String key, String value) {
        return new StringBuffer().append(key).append(": ").append(value).toString();
    }
}
