/*
 * Wraps HTTP calls to the resource service. Each instance fixes a base URL and resource name, then
 * builds a retrying HTTP client whose token endpoint is derived from the base URL. Resource URLs
 * take the form base/serviceId/id for get, update-from-file and delete, while checkAlive probes
 * the base URL itself. Retry count and interval are read per resource name from properties with
 * defaults, and the fields are final, so an instance is not changed after construction.
 */
package com.mirovio.cms.esni.client;

import com.ericsson.cms.prepack.common.util.RemoteContentNASFileUtil;
import com.mirovio.cms.device.utilities.AdapterUtil;
import com.mirovio.cms.device.utilities.CommonHttpClientConstant;
import com.mirovio.cms.esni.utils.EsniProperties;
import com.mirovio.neptune.common.http.CommonHttpClient;
import com.mirovio.neptune.common.http.ResponseEntity;
import com.mirovio.neptune.common.http.retry.SimpleRetryPolicy;
import com.mirovio.neptune.common.http.util.HttpMethod;
import com.mirovio.neptune.common.log.TitleWoContextLogger;

import java.net.MalformedURLException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class EsniClient {

    private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(EsniClient.class));
    private static final String TOKEN_PATH = "/o/token";
    private static final String DEFAULT_RESOURCE_NAME = "Prisma";

    private final String requestUrl;
    private final String resourceName;
    private final CommonHttpClient commonHttpClient;

    public EsniClient(String requestUrl, String resourceName) throws MalformedURLException {
        this.requestUrl = requestUrl;
        // A blank or null name falls back to the default, so property lookups and the HTTP client
        // always receive a non-blank name.
        if (StringUtils.isBlank(resourceName)) {
            resourceName = DEFAULT_RESOURCE_NAME;
        }
        this.resourceName = resourceName;
        // The interval property is in seconds and is multiplied by 1000 before reaching the
        // policy, so a configured 5 is passed as 5000.
        SimpleRetryPolicy retryPolicy = new SimpleRetryPolicy(
                EsniProperties.getIntegerPropertyWithDefaultValue(resourceName, EsniProperties.CLIENT_RETRY_MAX,
                        CommonHttpClientConstant.DEFAULT_RETRY_MAX),
                EsniProperties
                        .getIntegerPropertyWithDefaultValue(resourceName, EsniProperties.CLIENT_RETRY_INTERVAL_SECONDS,
                                CommonHttpClientConstant.DEFAULT_RETRY_INTERVAL_SECONDS)
                        * 1000);
        // The token URL is whatever AdapterUtil.getEndpoint returns for requestUrl, with
        // "/o/token" appended.
        this.commonHttpClient = AdapterUtil.getCommonHttpClient(AdapterUtil.getEndpoint(requestUrl).concat(TOKEN_PATH),
                resourceName, retryPolicy);
    }

    public ResponseEntity updateResourceByFile(String serviceId, String filePath, String id) {
        // Parts are joined as-is without encoding: with base B, serviceId s1 and id 42 the target
        // is B/s1/42.
        String url = requestUrl.concat("/").concat(serviceId).concat("/").concat(id);
        logger.debug(String.format("update resource with %s", url));
        // The whole file is read into a string and sent as the PUT body.
        String fileContent = RemoteContentNASFileUtil.getFileContent(filePath);
        return commonHttpClient.sendHttpRequest(url, fileContent,
                HttpMethod.PUT, AdapterUtil.getRequestHeader("application/json", "application/xml"));
    }

    public ResponseEntity getResourceById(String serviceId, String id) {
        String url = requestUrl.concat("/").concat(serviceId).concat("/").concat(id);
        logger.debug(String.format("get resource with %s", url));
        // GET sends no body.
        return commonHttpClient.sendHttpRequest(url, null, HttpMethod.GET,
                AdapterUtil.getRequestHeader("application/xml", "application/xml"));
    }

    public ResponseEntity deleteResourceById(String serviceId, String id) {
        String url = requestUrl.concat("/").concat(serviceId).concat("/").concat(id);
        logger.debug(String.format("delete resource with %s", url));
        return commonHttpClient.sendHttpRequest(url, null, HttpMethod.DELETE,
                AdapterUtil.getRequestHeader("application/json", "application/xml"));
    }

    public boolean checkAlive() {
        logger.debug(String.format("Running heart beat for %s with %s", resourceName, requestUrl));
        // The probe sends a GET to the base URL with an empty body and no headers, and any
        // non-success status means not alive; exceptions from the request reach the caller, which
        // in EsniHBS become failure events.
        ResponseEntity responseEntity = commonHttpClient.sendHttpRequest(requestUrl, "", HttpMethod.GET, null);
        return AdapterUtil.isSuccessResponse(responseEntity.getStatusCode());
    }
}
