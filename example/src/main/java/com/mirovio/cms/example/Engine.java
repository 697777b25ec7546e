// Plays the workflow engine's part for the hosted code, and no more: it loads a class by name as the engine does,
// hands it what the engine hands it, and prints what comes back. It also starts the stand-in servers.
package com.mirovio.cms.example;

import com.mirovio.cms.service.api.backup.BackupHandler;
import com.mirovio.cms.service.api.kube.helper.CtClusterInfoHelper;
import com.mirovio.cms.service.api.kube.service.impl.KubeServiceService;
import com.mirovio.cms.standin.KubeMockServerLauncher;
import com.mirovio.cms.standin.StandInHttpServer;
import com.tandbergtv.workflow.adaptor.conf.IDispatcherConfiguration;
import com.tandbergtv.workflow.adaptor.dispatcher.AbstractDispatcher;
import com.tandbergtv.workflow.adaptor.rest.ApiProcessor;
import com.tandbergtv.workflow.adaptor.rest.ApiProcessorHelper;
import com.tandbergtv.workflow.comm.HTTPDevice;
import com.tandbergtv.workflow.comm.IDestination;
import com.tandbergtv.workflow.message.WorkflowMessage;
import com.tandbergtv.workflow.resourcemanager.entities.Resource;
import com.tandbergtv.workflow.resourcemanager.mgmt.heartbeat.AbstractHeartBeatStrategy;

import io.kubernetes.client.util.Config;
import io.kubernetes.client.util.Yaml;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Engine {

    /**
     * Printed to standard error for an unknown mode, and used as the message of
     * IllegalArgumentException for an unknown kube or service subcommand.
     */
    private static final String USAGE = String.join("\n",
            "usage: example/run server [port]",
            "       example/run api <processor class> [key=value ...]   (request body on standard input)",
            "       example/run heartbeat <strategy class> <resource name> <heartbeat connection string>",
            "       example/run dispatch <dispatcher class> <resource name> <destination URL> [key=value ...]",
            "       example/run kube-mock <port> <kubeconfig file to write>",
            "       example/run kube clusters",
            "       example/run kube schedule <cronjob> <schedule>",
            "       example/run kube enable <cronjob> <true|false>",
            "       example/run kube configmap <configMap> <data key> <value key> <new value>",
            "       example/run kube service create|replace <yaml file>",
            "       example/run kube service read|delete <name> <namespace>",
            "       example/run kube service patch <name> <namespace> <JSON patch op> ...");

    private Engine() {
    }

    public static void main(String[] args) throws Exception {
        // Drops the mode word. With no arguments, Math.min keeps the range at 0..0 and rest is
        // empty, where copyOfRange(args, 1, 0) would throw. For example, kube clusters gives rest
        // = [clusters].
        String[] rest = Arrays.copyOfRange(args, Math.min(1, args.length), args.length);
        // With no arguments the mode is empty; that falls to default, which prints usage and exits
        // with status 2.
        switch (args.length == 0 ? "" : args[0]) {
        case "server":
            StandInHttpServer.main(rest);
            break;
        case "api":
            api(rest);
            break;
        case "heartbeat":
            heartbeat(rest);
            break;
        case "dispatch":
            dispatch(rest);
            break;
        case "kube-mock":
            KubeMockServerLauncher.main(rest);
            break;
        case "kube":
            kube(rest);
            break;
        default:
            System.err.println(USAGE);
            System.exit(2);
        }
    }

    /** An API request: the processor gets the extension parameters and the body, as the engine's REST API does. */
    private static void api(String[] args) throws Exception {
        // The class must implement ApiProcessor, or the cast throws ClassCastException.
        ApiProcessor processor = (ApiProcessor) load(args[0]);
        // All of standard input becomes the body, so the command waits until input ends.
        String body = new String(System.in.readAllBytes(), StandardCharsets.UTF_8);
        try {
            System.out.println("Result: " + processor.process(keyValues(args, 1), body));
        } finally {
            // Runs in finally, so work orders are still listed when process throws.
            System.out.println("Work orders started:");
            ApiProcessorHelper.getWorkOrders().forEach(workOrder -> System.out.println("  " + workOrder));
        }
    }

    /** One heartbeat of a resource, as the engine's resource manager runs it. */
    private static void heartbeat(String[] args) throws Exception {
        AbstractHeartBeatStrategy strategy = (AbstractHeartBeatStrategy) load(args[0]);
        strategy.setResource(new Resource(args[1], args[2]));
        // Registered before beat, so the outcome of this single beat is printed.
        strategy.addListener((event, success) -> System.out.println(
                (success ? "Heartbeat succeeded: " : "Heartbeat failed: ") + event));
        strategy.beat();
    }

    /** One message to a dispatcher whose destination is the named resource at a URL. */
    private static void dispatch(String[] args) throws Exception {
        // Found by its (configuration, destination) constructor. The configuration is null and the
        // destination is an HTTP device built from the resource name and URL.
        AbstractDispatcher dispatcher = (AbstractDispatcher) Class.forName(args[0])
                .getConstructor(IDispatcherConfiguration.class, IDestination.class)
                .newInstance(null, new HTTPDevice(args[1], args[2]));
        WorkflowMessage message = new WorkflowMessage();
        // Message values keep command-line order because keyValues fills a LinkedHashMap.
        keyValues(args, 3).forEach(message::putValue);
        System.out.println("Reply: " + dispatcher.dispatch(message));
    }

    /** The Kubernetes helpers of 004_api, called as the library's callers call them. */
    private static void kube(String[] args) throws Exception {
        // clusters and service print their own output and return. The three BackupHandler updates
        // fall through to the Done line, which echoes the arguments.
        switch (args[0]) {
        case "clusters":
            CtClusterInfoHelper.getCtClustersInfo().forEach(cluster -> System.out.println("Cluster: " + cluster));
            return;
        case "schedule":
            BackupHandler.updateCronjobsSchedule(args[1], args[2]);
            break;
        case "enable":
            BackupHandler.changeCronjobsEnableStatus(args[1], args[2]);
            break;
        case "configmap":
            BackupHandler.updateConfigMapDataWithKey(args[1], args[2], args[3], args[4]);
            break;
        case "service":
            service(args);
            return;
        default:
            throw new IllegalArgumentException(USAGE);
        }
        System.out.println("Done: " + String.join(" ", args));
    }

    /** KubeServiceService on the local cluster; prints the service that comes back. */
    private static void service(String[] args) throws Exception {
        // Always the local cluster's client; the service commands have no way to pick ct1.
        KubeServiceService services = new KubeServiceService(Config.defaultClient());
        Object result;
        switch (args[1]) {
        case "create":
            // create and replace take a YAML file path; the name and namespace come from inside
            // the file.
            result = services.create(Files.readString(Path.of(args[2])));
            break;
        case "replace":
            result = services.replace(Files.readString(Path.of(args[2])));
            break;
        case "read":
            result = services.read(args[2], args[3]);
            break;
        case "patch":
            // args still begins with "service", so index 4 is the first patch operation. For
            // example, service patch web cms op1 op2 gives [op1, op2].
            result = services.patch(args[2], args[3], Arrays.asList(args).subList(4, args.length));
            break;
        case "delete":
            // delete returns nothing, so a plain string becomes the result and is printed as it
            // is.
            services.delete(args[2], args[3]);
            result = "Deleted";
            break;
        default:
            throw new IllegalArgumentException(USAGE);
        }
        // Null, as read gives for a missing service, prints Not found. Strings print as they are,
        // and Kubernetes objects are dumped as YAML.
        System.out.println(result == null ? "Not found" : result instanceof String ? result : Yaml.dump(result));
    }

    private static Object load(String className) throws ReflectiveOperationException {
        // getDeclaredConstructor finds a no-argument constructor of any visibility, but
        // newInstance throws IllegalAccessException if it is not accessible.
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    /**
     * Splits each argument at its first '=', so values may contain '=': q=a=b gives key q and
     * value a=b. An argument without '=' makes indexOf return -1, and substring(0, -1) throws
     * StringIndexOutOfBoundsException.
     */
    private static Map<String, String> keyValues(String[] args, int from) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String arg : Arrays.copyOfRange(args, from, args.length)) {
            int equals = arg.indexOf('=');
            values.put(arg.substring(0, equals), arg.substring(equals + 1));
        }
        return values;
    }
}
