/*
 * Exercises BackupHandler's CronJob and ConfigMap updates across two fabric8 mock API servers.
 * layOut saves whatever sits at three fixed paths and writes a cluster list and a namespace file.
 * It then starts one mock per kubeconfig and builds a KubeCronJobService per cluster for setup and
 * checks. putBack stops the servers and restores or deletes those files. The servers keep state
 * across test methods, so each test uses its own cronjob name.
 */
package com.mirovio.cms.service.api.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mirovio.cms.service.api.kube.helper.ClusterInfo;
import com.mirovio.cms.service.api.kube.helper.CtClusterInfoHelper;
import com.mirovio.cms.service.api.kube.service.impl.KubeConfigMapService;
import com.mirovio.cms.service.api.kube.service.impl.KubeCronJobService;
import com.mirovio.cms.standin.KubeMockServerLauncher;

import io.fabric8.kubernetes.client.server.mock.KubernetesMockServer;
import io.kubernetes.client.util.Config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Two clusters, each its own stand-in API server: the local one (KUBECONFIG) and "ct1". The fixed paths that the
 * code reads are written here and put back afterwards.
 */
class BackupHandlerTest {

    /**
     * The paths the code under test reads: the cluster list, ct1's kubeconfig, and the pod
     * namespace file that KubeClientUtil.getNamespace reads.
     */
    private static final Path CT_INFO = Path.of("/opt/tandbergtv/cms/conf/ct/cms-ct-info.json");
    private static final Path CT1_KUBECONFIG = Path.of("/opt/ssl/client/ct/ct1.cms_common_kubeconfig");
    private static final Path NAMESPACE = Path.of("/var/run/secrets/kubernetes.io/serviceaccount/namespace");
    /**
     * Lists the local "main" first and the remote "ct1" second; the first test relies on that
     * order.
     */
    private static final String CLUSTERS = "{\"ct-info\":[{\"name\":\"main\",\"type\":\"local\"},{\"name\":\"ct1\",\"type\":\"remote\"}]}";
    /**
     * The content each path had before the run. Null marks a file that did not exist, so putBack
     * deletes it instead of writing it.
     */
    private static final Map<Path, byte[]> saved = new HashMap<>();

    private static KubernetesMockServer local;
    private static KubernetesMockServer ct1;
    private static KubeCronJobService localCronJobs;
    private static KubeCronJobService ct1CronJobs;

    @BeforeAll
    static void layOut() throws Exception {
        for (Path path : List.of(CT_INFO, CT1_KUBECONFIG, NAMESPACE)) {
            saved.put(path, Files.exists(path) ? Files.readAllBytes(path) : null);
        }
        write(CT_INFO, CLUSTERS);
        write(NAMESPACE, "cms");
        // The local mock writes its kubeconfig where KUBECONFIG points, so Config.defaultClient
        // here and inside the handler both reach it. Port 0 takes a free port. KUBECONFIG must be
        // set, since Path.of(null) throws.
        local = KubeMockServerLauncher.start(0, Path.of(System.getenv("KUBECONFIG")));
        // Writing to the fixed ct1 path lets the remote cluster entry reach this second server.
        ct1 = KubeMockServerLauncher.start(0, CT1_KUBECONFIG);
        localCronJobs = new KubeCronJobService(Config.defaultClient());
        ct1CronJobs = new KubeCronJobService(Config.fromConfig(CT1_KUBECONFIG.toString()));
    }

    @AfterAll
    static void putBack() throws Exception {
        local.destroy();
        ct1.destroy();
        for (Map.Entry<Path, byte[]> entry : saved.entrySet()) {
            if (entry.getValue() == null) {
                Files.deleteIfExists(entry.getKey());
            } else {
                Files.write(entry.getKey(), entry.getValue());
            }
        }
    }

    private static void write(Path path, String content) throws Exception {
        Files.createDirectories(path.getParent());
        Files.writeString(path, content);
    }

    private static void createCronJob(String name, String schedule, boolean suspend) throws Exception {
        // A minimal CronJob with the schedule quoted so it stays a string. The same object is
        // created on both clusters, so each has something to update.
        String yaml = String.join("\n", "apiVersion: batch/v1", "kind: CronJob", "metadata:", "  name: " + name,
                "  namespace: cms", "spec:", "  schedule: \"" + schedule + "\"", "  suspend: " + suspend,
                "  jobTemplate:", "    spec:", "      template:", "        spec:", "          containers: []");
        localCronJobs.create(yaml);
        ct1CronJobs.create(yaml);
    }

    /**
     * read returns null for a missing cronjob, so this throws NullPointerException in that case
     * rather than failing an assertion.
     */
    private static String schedule(KubeCronJobService cronJobs, String name) throws Exception {
        return cronJobs.read(name, "cms").getSpec().getSchedule();
    }

    @Test
    void clustersComeFromTheCtInfoWithADefaultLocalOne() throws Exception {
        List<ClusterInfo> clusters = CtClusterInfoHelper.getCtClustersInfo();
        assertEquals(List.of("main", "ct1"), clusters.stream().map(ClusterInfo::getName).toList());
        // The remote entry's kubeconfig resolves to the ct1 path, though the cluster list never
        // names a file.
        assertEquals(CT1_KUBECONFIG.toString(), clusters.get(1).getKubeConfig());
        try {
            // With only a remote entry listed, a local cluster named "default" is added as the
            // second element.
            write(CT_INFO, "{\"ct-info\":[{\"name\":\"ct1\",\"type\":\"remote\"}]}");
            ClusterInfo added = CtClusterInfoHelper.getCtClustersInfo().get(1);
            assertEquals("default", added.getName());
            assertEquals(true, added.isLocal());
        } finally {
            // Restored in finally, so later tests still see both clusters if an assertion fails.
            write(CT_INFO, CLUSTERS);
        }
    }

    @Test
    void scheduleChangesOnEveryClusterAndAnUnchangedOneSendsNoPatch() throws Exception {
        createCronJob("report", "0 1 * * *", false);
        BackupHandler.updateCronjobsSchedule("report", "0 3 * * *");
        assertEquals("0 3 * * *", schedule(localCronJobs, "report"));
        assertEquals("0 3 * * *", schedule(ct1CronJobs, "report"));

        // The second, identical update must cost exactly one request on the local server, the
        // read. This shows the schedule is compared and no patch is sent when it matches.
        int requests = local.getRequestCount();
        BackupHandler.updateCronjobsSchedule("report", "0 3 * * *");
        assertEquals(requests + 1, local.getRequestCount());
    }

    @Test
    void fullBackupScheduleChangesOnTheLocalClusterOnly() throws Exception {
        createCronJob("cms-pg-main-fullbackup", "0 1 * * *", false);
        BackupHandler.updateCronjobsSchedule("cms-pg-main-fullbackup", "0 4 * * *");
        assertEquals("0 4 * * *", schedule(localCronJobs, "cms-pg-main-fullbackup"));
        // ct1 keeps 0 1 * * *, so for this cronjob name only the local cluster is changed.
        assertEquals("0 1 * * *", schedule(ct1CronJobs, "cms-pg-main-fullbackup"));
    }

    @Test
    void enablingASuspendedCronjobClearsSuspend() throws Exception {
        createCronJob("cleanup", "0 2 * * *", true);
        // The status is passed as the string "true", and enabling sets suspend to false on both
        // clusters.
        BackupHandler.changeCronjobsEnableStatus("cleanup", "true");
        assertEquals(false, localCronJobs.read("cleanup", "cms").getSpec().getSuspend());
        assertEquals(false, ct1CronJobs.read("cleanup", "cms").getSpec().getSuspend());
    }

    @Test
    void configMapValueIsReplacedAndAMissingKeyLeavesItAlone() throws Exception {
        KubeConfigMapService configMaps = new KubeConfigMapService(Config.defaultClient());
        String yaml = String.join("\n", "apiVersion: v1", "kind: ConfigMap", "metadata:", "  name: backup",
                "  namespace: cms", "data:", "  settings.yaml: |", "    retention: 7", "    mode: 'full'");
        configMaps.create(yaml);
        // Created on ct1 as well, so the ConfigMap exists on both clusters; only the local copy is
        // checked.
        new KubeConfigMapService(Config.fromConfig(CT1_KUBECONFIG.toString())).create(yaml);

        // Inside settings.yaml only the retention line changes, from 7 to 14, and the mode line
        // keeps its quoted 'full'.
        BackupHandler.updateConfigMapDataWithKey("backup", "settings.yaml", "retention", "14");
        assertEquals("retention: 14\nmode: 'full'", configMaps.read("backup", "cms").getData().get("settings.yaml"));

        // "copies" is not in the data, so nothing is added and the text stays as it was.
        BackupHandler.updateConfigMapDataWithKey("backup", "settings.yaml", "copies", "2");
        assertEquals("retention: 14\nmode: 'full'", configMaps.read("backup", "cms").getData().get("settings.yaml"));
    }
}
