package com.mirovio.cms.device.utilities;

import com.mirovio.neptune.common.http.CommonHttpClient;
import com.mirovio.neptune.common.http.SSLMode;
import com.mirovio.neptune.common.http.retry.SimpleRetryPolicy;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class AdapterUtil {

    private AdapterUtil() {
        // No need to construct for this class
    }

    /** True for a 2xx status. */
    public static boolean isSuccessResponse(int statusCode) {
        return statusCode >= 200 && statusCode < 300;
    }

    /** The scheme, host and port of the URL, e.g. "https://esni:8443" for "https://esni:8443/esni/s1". */
    public static String getEndpoint(String url) throws MalformedURLException {
        URL parsed = new URL(url);
        return parsed.getProtocol() + "://" + parsed.getHost() + (parsed.getPort() == -1 ? "" : ":" + parsed.getPort());
    }

    public static Map<String, String> getRequestHeader(String accept, String contentType) {
        Map<String, String> header = new HashMap<>();
        header.put("Accept", accept);
        header.put("Content-Type", contentType);
        return header;
    }

    /** A client that takes a bearer token from tokenUrl for resourceName and retries with the policy. */
    public static CommonHttpClient getCommonHttpClient(String tokenUrl, String resourceName,
            SimpleRetryPolicy retryPolicy) {
        CommonHttpClient client = new CommonHttpClient.CommonHttpClientBuilder().sslMode(SSLMode.CERT)
                .oauth(tokenUrl, resourceName).build();
        client.setRetryPolicy(retryPolicy);
        return client;
    }
}
