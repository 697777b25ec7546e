// Plays the workflow engine's part for the hosted code, and no more: it loads a class by name as the engine does,
// hands it what the engine hands it, and prints what comes back. It also starts the stand-in servers.
package com.mirovio.cms.example;

import com.mirovio.cms.standin.StandInHttpServer;
import com.tandbergtv.workflow.adaptor.rest.ApiProcessor;
import com.tandbergtv.workflow.adaptor.rest.ApiProcessorHelper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Engine {

    private static final String USAGE = String.join("\n",
            "usage: example/run server [port]",
            "       example/run api <processor class> [key=value ...]   (request body on standard input)");

    private Engine() {
    }

    public static void main(String[] args) throws Exception {
        String[] rest = Arrays.copyOfRange(args, Math.min(1, args.length), args.length);
        switch (args.length == 0 ? "" : args[0]) {
        case "server":
            StandInHttpServer.main(rest);
            break;
        case "api":
            api(rest);
            break;
        default:
            System.err.println(USAGE);
            System.exit(2);
        }
    }

    /** An API request: the processor gets the extension parameters and the body, as the engine's REST API does. */
    private static void api(String[] args) throws Exception {
        ApiProcessor processor = (ApiProcessor) load(args[0]);
        String body = new String(System.in.readAllBytes(), StandardCharsets.UTF_8);
        try {
            System.out.println("Result: " + processor.process(keyValues(args, 1), body));
        } finally {
            System.out.println("Work orders started:");
            ApiProcessorHelper.getWorkOrders().forEach(workOrder -> System.out.println("  " + workOrder));
        }
    }

    private static Object load(String className) throws ReflectiveOperationException {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    private static Map<String, String> keyValues(String[] args, int from) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String arg : Arrays.copyOfRange(args, from, args.length)) {
            int equals = arg.indexOf('=');
            values.put(arg.substring(0, equals), arg.substring(equals + 1));
        }
        return values;
    }
}
