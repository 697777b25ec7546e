/*
 * Builds the list of clusters to act on from the JSON file at CMS_CT_INFO_PATH. Each element of
 * its ct-info array becomes a ClusterInfo, in file order. When no element has the local type, an
 * entry named default with that type is appended, so the result always holds at least one
 * local-type entry.
 */
package com.mirovio.cms.service.api.kube.helper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class CtClusterInfoHelper {
    private static final String EXTERNAL_KUBECONFIG_FILENAME_SUFFIX = ".cms_common_kubeconfig";
    private static final String EXTERNAL_CT_SSL_PATH = "/opt/ssl/client/ct";
    private static final String CMS_CT_INFO_PATH = "/opt/tandbergtv/cms/conf/ct/cms-ct-info.json";

    public static List<ClusterInfo> getCtClustersInfo() throws IOException {
        List<ClusterInfo> clusterInfos = new ArrayList<>();
        boolean haveLocal = false;
        ObjectMapper mapper = new ObjectMapper();
        JsonNode node = mapper.readTree(readFileToString(CMS_CT_INFO_PATH));
        // A missing ct-info field, or an element without name or type, ends in a
        // NullPointerException; a non-array ct-info value gives a ClassCastException.
        ArrayNode arrayNode = (ArrayNode) node.get("ct-info");
        for (int i = 0; i < arrayNode.size(); i++) {
            JsonNode ctInfo = arrayNode.get(i);
            String ctName = ctInfo.get("name").asText();
            String ctType = ctInfo.get("type").asText();
            if (ClusterType.LOCAL.getVal().equals(ctType)) {
                clusterInfos.add(new ClusterInfo(ctName, ctType, null));
                haveLocal = true;
            } else {
                // A non-local cluster's kubeconfig path is built from its name; with / as
                // separator, name east gives /opt/ssl/client/ct/east.cms_common_kubeconfig.
                String kubeConfig = EXTERNAL_CT_SSL_PATH + File.separator + ctName + EXTERNAL_KUBECONFIG_FILENAME_SUFFIX;
                clusterInfos.add(new ClusterInfo(ctName, ctType, kubeConfig));
            }
        }
        if (!haveLocal) {
            clusterInfos.add(new ClusterInfo("default", ClusterType.LOCAL.getVal(), null));
        }

        return clusterInfos;
    }

    private static String readFileToString(String path) throws IOException {
        try (FileInputStream fileInputStream = new FileInputStream(new File(path))) {
            // IOUtils.toString without a charset decodes with the platform default charset.
            return IOUtils.toString(fileInputStream);
        } catch (FileNotFoundException e) {
            // Rethrown with the path in the message; the original exception is not attached as the
            // cause.
            throw new FileNotFoundException(String.format("File [%s] not found.", path));
        }
    }
}
